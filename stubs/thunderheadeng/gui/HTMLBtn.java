/* Stand-in for the framework's link button (thunderheadeng.gui): a flat button whose text is shown as
 * an underlined HTML link. */
package thunderheadeng.gui;

import java.awt.Cursor;

import javax.swing.JButton;

public class HTMLBtn extends JButton
	{
	private static final long serialVersionUID = 1L;

	public HTMLBtn (String text)
		{
		super (text);
		setBorderPainted (false);
		setContentAreaFilled (false);
		setFocusPainted (false);
		setCursor (Cursor.getPredefinedCursor (Cursor.HAND_CURSOR));
		}

	/** Takes all action listeners off the button. */
	public void clearListeners ()
		{
		for (java.awt.event.ActionListener l : getActionListeners())
			removeActionListener (l);
		}

	@Override
	public void setText (String text)
		{
		if (text == null || text.isEmpty() || text.startsWith ("<html>"))
			super.setText (text);
		else
			super.setText ("<html><u>" + text + "</u></html>");
		}
	}
