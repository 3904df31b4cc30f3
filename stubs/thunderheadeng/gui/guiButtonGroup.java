/* Stand-in for the framework's button group (thunderheadeng.gui): a ButtonGroup filled from its
 * constructor. */
package thunderheadeng.gui;

import javax.swing.AbstractButton;
import javax.swing.ButtonGroup;

public class guiButtonGroup extends ButtonGroup
	{
	private static final long serialVersionUID = 1L;

	public guiButtonGroup (AbstractButton... buttons)
		{
		for (AbstractButton b : buttons)
			add (b);
		}
	}
