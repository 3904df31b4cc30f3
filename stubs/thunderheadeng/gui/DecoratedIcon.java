/* Stand-in for the framework's decorated icon (thunderheadeng.gui): a base icon with a small
 * decorator painted in one corner (0 top-left, 1 top-right, 2 bottom-left, 3 bottom-right). */
package thunderheadeng.gui;

import java.awt.Component;
import java.awt.Graphics;

import javax.swing.Icon;

public class DecoratedIcon implements Icon
	{
	private final Icon d_base;
	private final Icon d_decorator;
	private final int d_corner;

	public DecoratedIcon (Icon base, Icon decorator, int corner)
		{
		d_base = base;
		d_decorator = decorator;
		d_corner = corner;
		}

	@Override
	public void paintIcon (Component c, Graphics g, int x, int y)
		{
		d_base.paintIcon (c, g, x, y);
		if (d_decorator == null)
			return;
		int dx = (d_corner & 1) != 0 ? getIconWidth() - d_decorator.getIconWidth() : 0;
		int dy = (d_corner & 2) != 0 ? getIconHeight() - d_decorator.getIconHeight() : 0;
		d_decorator.paintIcon (c, g, x + dx, y + dy);
		}

	@Override
	public int getIconWidth ()
		{
		return d_base.getIconWidth();
		}

	@Override
	public int getIconHeight ()
		{
		return d_base.getIconHeight();
		}
	}
