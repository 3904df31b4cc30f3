/* Stand-in for the framework's selectable action (thunderheadeng.gui): an Action with a selected
 * state shared by the check/radio items and toggle buttons made from it. */
package thunderheadeng.gui;

import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import javax.swing.AbstractAction;
import javax.swing.Icon;

public abstract class SelectableAction extends AbstractAction implements ItemListener
	{
	private static final long serialVersionUID = 1L;

	protected SelectableAction (String name)
		{
		super (name);
		putValue (SELECTED_KEY, false);
		}

	protected SelectableAction (String name, Icon icon)
		{
		super (name, icon);
		putValue (SELECTED_KEY, false);
		}

	public boolean isSelected ()
		{
		return Boolean.TRUE.equals (getValue (SELECTED_KEY));
		}

	public void setSelected (boolean selected)
		{
		putValue (SELECTED_KEY, selected);
		}

	@Override
	public void itemStateChanged (ItemEvent e)
		{
		setSelected (e.getStateChange() == ItemEvent.SELECTED);
		}
	}
