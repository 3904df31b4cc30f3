/* Stand-in for the framework's tool bar (thunderheadeng.gui): a JToolBar whose action buttons show
 * only their icon when they have one. */
package thunderheadeng.gui;

import javax.swing.Action;
import javax.swing.JButton;
import javax.swing.JToolBar;

public class guiToolBar extends JToolBar
	{
	private static final long serialVersionUID = 1L;

	public guiToolBar ()
		{
		super (HORIZONTAL);
		setRollover (true);
		}

	@Override
	protected JButton createActionComponent (Action a)
		{
		JButton b = super.createActionComponent (a);
		b.setHideActionText (a.getValue (Action.SMALL_ICON) != null || a.getValue (Action.LARGE_ICON_KEY) != null);
		if (b.getHideActionText() && a.getValue (Action.SHORT_DESCRIPTION) == null)
			b.setToolTipText ((String) a.getValue (Action.NAME));
		b.setFocusable (false);
		return b;
		}
	}
