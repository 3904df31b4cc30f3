/* Stand-in for the framework's label widget (thunderheadeng.gui): a JLabel. */
package thunderheadeng.gui;

import javax.swing.Icon;
import javax.swing.JLabel;

public class guiLabel extends JLabel
	{
	private static final long serialVersionUID = 1L;

	public guiLabel (String text)
		{
		super (text);
		}

	public guiLabel (Icon icon)
		{
		super (icon);
		}
	}
