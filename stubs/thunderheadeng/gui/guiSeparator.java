/* Stand-in for the framework's separator (thunderheadeng.gui): a horizontal JSeparator. */
package thunderheadeng.gui;

import javax.swing.JSeparator;

public class guiSeparator extends JSeparator
	{
	private static final long serialVersionUID = 1L;

	public guiSeparator ()
		{
		super (HORIZONTAL);
		}
	}
