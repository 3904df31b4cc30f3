/* Stand-in for the framework's dialog (thunderheadeng.gui): a JDialog with a content pane and a row
 * of buttons chosen by bit mask (1 OK, 2 Yes, 4 No, 8 Cancel, 16 Close). OK validates the content
 * first; the id of the button that closed the dialog is its status (0 for the close box). Buttons 2
 * and 4 only set the status, so callers decide what they do. */
package thunderheadeng.gui;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.Window;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.KeyStroke;

public class guiDialog extends JDialog
	{
	private static final long serialVersionUID = 1L;
	public static final int OK = 1, YES = 2, NO = 4, CANCEL = 8, CLOSE = 16;
	private static final String[] LABELS = { "OK", "Yes", "No", "Cancel", "Close" };

	private final guiPanel d_pane = new guiPanel (new BorderLayout());
	private final JPanel d_actions = new JPanel (new FlowLayout (FlowLayout.RIGHT, 6, 0));
	private final Map<Integer,JButton> d_buttons = new LinkedHashMap<>();
	private final List<AbstractDlgListener> d_listeners = new ArrayList<>();
	private int d_status;
	private boolean d_sized;
	private boolean d_minSize;

	public guiDialog (Window owner, String title, int buttons)
		{
		super (owner, title, ModalityType.MODELESS);
		setDefaultCloseOperation (DO_NOTHING_ON_CLOSE);
		JPanel root = new JPanel (new BorderLayout (0, 8));
		root.setBorder (BorderFactory.createEmptyBorder (8, 8, 8, 8));
		root.add (d_pane, BorderLayout.CENTER);
		root.add (d_actions, BorderLayout.SOUTH);
		setContentPane (root);
		for (int i = 0; i < LABELS.length; i++)
			{
			int id = 1 << i;
			if ((buttons & id) == 0)
				continue;
			JButton b = new JButton (LABELS[i]);
			b.addActionListener (e -> buttonPressed (id));
			d_buttons.put (id, b);
			d_actions.add (b);
			}
		if (d_buttons.containsKey (OK))
			getRootPane().setDefaultButton (d_buttons.get (OK));
		getRootPane().registerKeyboardAction (e -> buttonPressed (d_buttons.containsKey (CANCEL) ? CANCEL : 0),
			KeyStroke.getKeyStroke (KeyEvent.VK_ESCAPE, 0), JComponent.WHEN_IN_FOCUSED_WINDOW);
		addWindowListener (new WindowAdapter()
			{
			@Override
			public void windowClosing (WindowEvent e)
				{
				buttonPressed (0);
				}
			});
		}

	private void buttonPressed (int id)
		{
		if (id == OK && !validateData (true, true))
			return;
		d_status = id;
		if (id == YES || id == NO)
			return;
		for (AbstractDlgListener l : List.copyOf (d_listeners))
			{
			if (id == OK)
				l.okPressed();
			else if (id == CANCEL)
				l.cancelPressed();
			else
				l.closePressed();
			}
		setVisible (false);
		dispose();
		}

	public guiPanel getDialogPane ()
		{
		return d_pane;
		}

	/** Makes comp the whole content of the dialog. */
	public void setDialogComponent (JComponent comp)
		{
		d_pane.removeAll();
		d_pane.setLayout (new BorderLayout());
		d_pane.add (comp, BorderLayout.CENTER);
		}

	public JPanel getActionPanel ()
		{
		return d_actions;
		}

	/** The button with the given id, or null when the dialog has none. */
	public JButton getButton (int id)
		{
		return d_buttons.get (id);
		}

	/** Replaces the row of buttons by comps, in that order. */
	public void setButtons (JComponent[] comps)
		{
		d_actions.removeAll();
		for (JComponent c : comps)
			d_actions.add (c);
		d_actions.revalidate();
		}

	public void addDlgListener (AbstractDlgListener l)
		{
		d_listeners.add (l);
		}

	public int getStatus ()
		{
		return d_status;
		}

	public boolean validateData (boolean showWarn, boolean allowModify)
		{
		return d_pane.validateData (showWarn, allowModify);
		}

	public boolean isModified ()
		{
		return d_pane.isModified();
		}

	public void setModified (boolean modified)
		{
		d_pane.setModified (modified);
		}

	public void showMessageBox (String msg)
		{
		guiUtil.showMessage (d_pane, msg);
		}

	public void requestFocusHack ()
		{
		guiUtil.requestFocusLater (this);
		}

	private void prepare ()
		{
		d_status = 0;
		if (!d_sized)
			{
			pack();
			if (d_minSize)
				setMinimumSize (getSize());
			setLocationRelativeTo (getOwner());
			d_sized = true;
			}
		}

	/** When enabled, the dialog cannot be made smaller than its first size. */
	public void setMinimumSizeEnabled (boolean enabled)
		{
		d_minSize = enabled;
		}

	/** Shows the dialog and waits until it closes; returns its status. */
	public int doModal ()
		{
		prepare();
		setModalityType (ModalityType.APPLICATION_MODAL);
		setVisible (true);
		return d_status;
		}

	/** Shows the dialog without blocking. */
	public void doModeless ()
		{
		prepare();
		setModalityType (ModalityType.MODELESS);
		setVisible (true);
		}
	}
