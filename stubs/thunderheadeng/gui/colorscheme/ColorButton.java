/* Stand-in for the framework's colour button (thunderheadeng.gui.colorscheme): a button showing a
 * colour swatch; clicking it opens a colour chooser, and a chosen colour marks the button modified
 * and is reported to its observers. No colour (null) stands for mixed values. */
package thunderheadeng.gui.colorscheme;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.util.Observable;
import java.util.Observer;

import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JColorChooser;

import thunderheadeng.Intl;
import thunderheadeng.gui.Modifiable;

public class ColorButton extends JButton implements Modifiable
	{
	private static final long serialVersionUID = 1L;

	private static class Notifier extends Observable
		{
		void fire (Object arg)
			{
			setChanged();
			notifyObservers (arg);
			}
		}

	private final Notifier d_notifier = new Notifier();
	private final boolean d_textWhenNone;
	private Color d_color;
	private String d_noneText = "";
	private boolean d_modified;

	public ColorButton ()
		{
		this (0);
		}

	/** With style 1 the button's text is shown while it has no colour, e.g. "<multiple>". */
	public ColorButton (int style)
		{
		d_textWhenNone = style == 1;
		setIcon (new Swatch());
		setToolTipText (Intl.intl ("Choose a color"));
		addActionListener (e -> choose());
		updateLook();
		}

	private void choose ()
		{
		Color c = JColorChooser.showDialog (this, Intl.intl ("Choose Color"), d_color != null ? d_color : Color.WHITE);
		if (c == null)
			return;
		setColor (c);
		d_modified = true;
		d_notifier.fire (c);
		}

	public Color getColor ()
		{
		return d_color;
		}

	public void setColor (Color color)
		{
		d_color = color;
		updateLook();
		}

	/** The text shown while the button has no colour (style 1 only). */
	@Override
	public void setText (String text)
		{
		d_noneText = text;
		updateLook();
		}

	private void updateLook ()
		{
		super.setText (d_textWhenNone && d_color == null ? d_noneText : "");
		repaint();
		}

	public void addObserver (Observer o)
		{
		d_notifier.addObserver (o);
		}

	public void removeObserver (Observer o)
		{
		d_notifier.deleteObserver (o);
		}

	@Override
	public boolean isModified ()
		{
		return d_modified;
		}

	@Override
	public void setModified (boolean modified)
		{
		d_modified = modified;
		}

	private class Swatch implements Icon
		{
		@Override
		public void paintIcon (Component c, Graphics g, int x, int y)
			{
			if (d_color == null)
				{
				if (d_textWhenNone)
					return;
				g.setColor (c.getForeground());
				g.drawLine (x, y, x + getIconWidth() - 1, y + getIconHeight() - 1);
				}
			else
				{
				g.setColor (d_color);
				g.fillRect (x, y, getIconWidth(), getIconHeight());
				}
			g.setColor (Color.GRAY);
			g.drawRect (x, y, getIconWidth() - 1, getIconHeight() - 1);
			}

		@Override
		public int getIconWidth ()
			{
			return d_color == null && d_textWhenNone ? 0 : 28;
			}

		@Override
		public int getIconHeight ()
			{
			return 12;
			}
		}
	}
