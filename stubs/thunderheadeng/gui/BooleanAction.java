/* Stand-in for the framework's on/off action (thunderheadeng.gui): a selectable action that toggles
 * its state when performed; subclasses read isSelected() after calling super. */
package thunderheadeng.gui;

import java.awt.event.ActionEvent;

import javax.swing.AbstractButton;

public class BooleanAction extends SelectableAction
	{
	private static final long serialVersionUID = 1L;

	public BooleanAction (String name, boolean selected)
		{
		super (name);
		setSelected (selected);
		}

	@Override
	public void actionPerformed (ActionEvent evt)
		{
		if (evt != null && evt.getSource() instanceof AbstractButton b)
			setSelected (b.isSelected());
		else
			setSelected (!isSelected());
		}
	}
