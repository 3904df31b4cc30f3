/* Stand-in for the framework's GridBag helper functions (thunderheadeng.gui): adds a component with
 * all its constraints given in one call. */
package thunderheadeng.gui;

import java.awt.Component;
import java.awt.Container;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.Box;

public final class GridBagUtil
	{
	private static final String GLUE_NAME = "GridBagUtil.hglue";

	private GridBagUtil () {}

	public static void add (Container c, Component comp, int gridx, int gridy, int gridw, int gridh,
		int top, int left, int bottom, int right, int fill, double weightx, double weighty, int anchor)
		{
		if (!(c.getLayout() instanceof GridBagLayout))
			c.setLayout (new GridBagLayout());
		c.add (comp, new GridBagConstraints (gridx, gridy, gridw, gridh, weightx, weighty, anchor, fill,
			new Insets (top, left, bottom, right), 0, 0));
		}

	/** Puts one glue column to the right of everything in row 0, taking up spare width. */
	public static void addHorizontalGlue (Container c)
		{
		GridBagLayout gbl = (GridBagLayout) c.getLayout();
		int maxx = -1;
		for (Component comp : c.getComponents())
			{
			if (GLUE_NAME.equals (comp.getName()))
				{
				c.remove (comp);
				continue;
				}
			GridBagConstraints gc = gbl.getConstraints (comp);
			maxx = Math.max (maxx, gc.gridx + Math.max (1, gc.gridwidth) - 1);
			}
		Component glue = Box.createHorizontalGlue();
		glue.setName (GLUE_NAME);
		add (c, glue, maxx + 1, 0, 1, 1, 0, 0, 0, 0, GridBagConstraints.HORIZONTAL, 1.0, 0.0, GridBagConstraints.CENTER);
		}
	}
