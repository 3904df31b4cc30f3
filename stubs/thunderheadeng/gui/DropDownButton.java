/* Stand-in for the framework's drop-down tool bar button (thunderheadeng.gui): style bit 1 shows a
 * button for the first action, bit 2 an arrow that pops up a menu of all actions. */
package thunderheadeng.gui;

import java.awt.FlowLayout;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javax.swing.Action;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;

public class DropDownButton extends JPanel
	{
	private static final long serialVersionUID = 1L;
	public static final int MAIN_BUTTON = 1, ARROW = 2;
	private final List<Action> d_actions = new ArrayList<>();
	private final JButton d_main;
	private final JButton d_arrow;

	public DropDownButton (Collection<? extends Action> actions, int style)
		{
		super (new FlowLayout (FlowLayout.LEFT, 0, 0));
		setOpaque (false);
		d_main = (style & MAIN_BUTTON) != 0 ? new JButton() : null;
		d_arrow = (style & ARROW) != 0 ? new JButton (guiUtil.arrowIcon()) : null;
		if (d_main != null)
			{
			d_main.setFocusable (false);
			add (d_main);
			}
		if (d_arrow != null)
			{
			d_arrow.setFocusable (false);
			d_arrow.addActionListener (e -> showMenu());
			add (d_arrow);
			}
		setAvailableActions (actions);
		}

	public void addAction (Action a)
		{
		d_actions.add (a);
		refresh();
		}

	public void setAvailableActions (Collection<? extends Action> actions)
		{
		d_actions.clear();
		d_actions.addAll (actions);
		refresh();
		}

	/** Like setAvailableActions, but leaves the button alone when the actions are the same. */
	public void updateAvailableActions (Collection<? extends Action> actions)
		{
		if (!d_actions.equals (new ArrayList<Action> (actions)))
			setAvailableActions (actions);
		}

	private void refresh ()
		{
		Action first = d_actions.isEmpty() ? null : d_actions.get (0);
		if (d_main != null)
			{
			d_main.setAction (first);
			d_main.setHideActionText (first != null && first.getValue (Action.SMALL_ICON) != null);
			d_main.setEnabled (first != null && first.isEnabled());
			}
		if (d_arrow != null)
			{
			if (d_main == null && first != null)
				{
				Icon icon = (Icon) first.getValue (Action.SMALL_ICON);
				d_arrow.setIcon (icon != null ? new DecoratedIcon (icon, guiUtil.arrowIcon(), 3) : guiUtil.arrowIcon());
				}
			d_arrow.setEnabled (!d_actions.isEmpty());
			}
		revalidate();
		repaint();
		}

	private void showMenu ()
		{
		JPopupMenu menu = new JPopupMenu();
		for (Action a : d_actions)
			menu.add (a);
		menu.show (d_arrow, 0, d_arrow.getHeight());
		}

	@Override
	public void setEnabled (boolean enabled)
		{
		super.setEnabled (enabled);
		if (d_main != null)
			d_main.setEnabled (enabled && !d_actions.isEmpty() && d_actions.get (0).isEnabled());
		if (d_arrow != null)
			d_arrow.setEnabled (enabled && !d_actions.isEmpty());
		}
	}
