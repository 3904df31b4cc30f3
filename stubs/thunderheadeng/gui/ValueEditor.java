/* Stand-in for the framework's mouse-guide value editor (thunderheadeng.gui): while attached, typing
 * in a component (e.g. the model view) opens a small editor at the mouse pointer for the current
 * kind of value; Enter hands the entered value to the listeners, Escape drops it. */
package thunderheadeng.gui;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Point;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.swing.BorderFactory;
import javax.swing.JFormattedTextField;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JWindow;
import javax.swing.SwingUtilities;

public class ValueEditor
	{
	/** Told of each value entered. */
	public interface IListener
		{
		void valueEntered (Object valueType, Object value);
		}

	/** One kind of value: its label and the field it is typed in. */
	public static class Choice
		{
		public final String label;
		public final JFormattedTextField field;

		public Choice (String label, JFormattedTextField field)
			{
			this.label = label;
			this.field = field;
			}
		}

	private final Component d_comp;
	private final Map<Object,Choice> d_choices = new LinkedHashMap<>();
	private final List<IListener> d_listeners = new ArrayList<>();
	private final KeyListener d_keys;
	private Object d_type;
	private JWindow d_popup;

	public ValueEditor (Component attached)
		{
		d_comp = attached;
		d_keys = new KeyAdapter()
			{
			@Override
			public void keyTyped (KeyEvent e)
				{
				char c = e.getKeyChar();
				if (!Character.isISOControl (c) && (e.getModifiersEx() & (KeyEvent.CTRL_DOWN_MASK | KeyEvent.ALT_DOWN_MASK)) == 0)
					{
					open (String.valueOf (c));
					e.consume();
					}
				}
			};
		}

	public void addListener (IListener l)
		{
		d_listeners.add (l);
		}

	public void addChoice (Object valueType, Choice choice)
		{
		d_choices.put (valueType, choice);
		choice.field.addKeyListener (new KeyAdapter()
			{
			@Override
			public void keyPressed (KeyEvent e)
				{
				if (e.getKeyCode() == KeyEvent.VK_ENTER)
					commit (choice);
				else if (e.getKeyCode() == KeyEvent.VK_ESCAPE)
					close();
				}
			});
		}

	/** Selects the kind of value typed next; an open editor switches to it. */
	public void setValueType (Object valueType)
		{
		boolean wasOpen = d_popup != null;
		String text = wasOpen && d_type != null ? d_choices.get (d_type).field.getText() : null;
		close();
		d_type = valueType;
		if (wasOpen)
			open (text);
		}

	public void attach ()
		{
		d_comp.removeKeyListener (d_keys);
		d_comp.addKeyListener (d_keys);
		}

	public void detach ()
		{
		d_comp.removeKeyListener (d_keys);
		close();
		}

	private void open (String text)
		{
		Choice choice = d_choices.get (d_type);
		if (choice == null || !d_comp.isShowing())
			return;
		if (d_popup == null)
			{
			JPanel p = new JPanel (new BorderLayout (4, 0));
			p.setBorder (BorderFactory.createCompoundBorder (BorderFactory.createEtchedBorder(), BorderFactory.createEmptyBorder (2, 4, 2, 4)));
			p.add (new JLabel (choice.label + ":"), BorderLayout.WEST);
			p.add (choice.field, BorderLayout.CENTER);
			d_popup = new JWindow (SwingUtilities.getWindowAncestor (d_comp));
			d_popup.setFocusableWindowState (true);
			d_popup.getContentPane().add (p);
			d_popup.pack();
			Point mouse = d_comp.getMousePosition();
			Point at = mouse != null ? mouse : new Point (d_comp.getWidth() / 2, d_comp.getHeight() / 2);
			SwingUtilities.convertPointToScreen (at, d_comp);
			d_popup.setLocation (at.x + 16, at.y + 16);
			d_popup.setVisible (true);
			}
		choice.field.setText (text);
		choice.field.requestFocusInWindow();
		}

	private void commit (Choice choice)
		{
		try
			{
			choice.field.commitEdit();
			}
		catch (ParseException e)
			{
			choice.field.selectAll();
			return;
			}
		Object value = choice.field.getValue();
		Object type = d_type;
		close();
		for (IListener l : List.copyOf (d_listeners))
			l.valueEntered (type, value);
		}

	private void close ()
		{
		if (d_popup != null)
			{
			d_popup.dispose();
			d_popup = null;
			d_comp.requestFocusInWindow();
			}
		}
	}
