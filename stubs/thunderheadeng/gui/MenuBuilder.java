/* Stand-in for the framework's menu builder (thunderheadeng.gui): collects actions and separators and
 * builds a JMenu; selectable actions become check box items. */
package thunderheadeng.gui;

import java.util.ArrayList;
import java.util.List;

import javax.swing.Action;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JMenu;

public class MenuBuilder
	{
	private final List<Action> d_items = new ArrayList<>();

	public void add (Action action)
		{
		d_items.add (action);
		}

	public void addSeparator ()
		{
		d_items.add (null);
		}

	public JMenu buildMenu (String name)
		{
		JMenu menu = new guiMenu (name);
		for (Action a : d_items)
			{
			if (a == null)
				menu.addSeparator();
			else if (a instanceof SelectableAction)
				menu.add (new JCheckBoxMenuItem (a));
			else
				menu.add (a);
			}
		return menu;
		}
	}
