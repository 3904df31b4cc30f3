/* Stand-in for the framework's menu (thunderheadeng.gui): a JMenu whose label marks its mnemonic
 * with '&' ("&File"). */
package thunderheadeng.gui;

import javax.swing.JMenu;

public class guiMenu extends JMenu
	{
	private static final long serialVersionUID = 1L;

	public guiMenu (String label)
		{
		int ix = label.indexOf ('&');
		if (ix >= 0 && ix + 1 < label.length())
			{
			setText (label.substring (0, ix) + label.substring (ix + 1));
			setMnemonic (Character.toUpperCase (label.charAt (ix + 1)));
			setDisplayedMnemonicIndex (ix);
			}
		else
			setText (label.replace ("&", ""));
		}
	}
