/* Stand-in for the framework's enable-linking helper (thunderheadeng.gui): components follow the
 * selected state of a check box or radio button (enabled while it is selected, or while it is not
 * when inverted); link2 also follows the button's own enabled state, so links can be chained. */
package thunderheadeng.gui;

import java.awt.Component;

import javax.swing.AbstractButton;

public final class LinkStatus
	{
	private LinkStatus () {}

	public static void link (AbstractButton src, Component... targets)
		{
		link (src, false, false, targets);
		}

	public static void link (AbstractButton src, boolean invert, Component... targets)
		{
		link (src, invert, false, targets);
		}

	public static void link2 (AbstractButton src, Component... targets)
		{
		link (src, false, true, targets);
		}

	private static void link (AbstractButton src, boolean invert, boolean followEnabled, Component... targets)
		{
		Runnable update = () ->
			{
			boolean on = (src.isSelected() != invert) && (!followEnabled || src.isEnabled());
			for (Component c : targets)
				c.setEnabled (on);
			};
		src.addItemListener (e -> update.run());
		if (followEnabled)
			src.addPropertyChangeListener ("enabled", e -> update.run());
		update.run();
		}
	}
