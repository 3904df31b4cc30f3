/* Stand-in for the framework's dialog banner (thunderheadeng.license3): a strip with an icon, a
 * title and a subtitle on a background shading from the given colour to white. */
package thunderheadeng.license3;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;

import javax.swing.Icon;
import javax.swing.JComponent;

public class TopBanner extends JComponent
	{
	private static final long serialVersionUID = 1L;
	private static final int PAD = 10;

	private final String d_title, d_subtitle;
	private final Color d_color;
	private final Icon d_icon;

	public TopBanner (String title, String subtitle, Color color, Icon icon)
		{
		d_title = title;
		d_subtitle = subtitle;
		d_color = color;
		d_icon = icon;
		}

	@Override
	public Dimension getPreferredSize()
		{
		int iconH = d_icon == null ? 0 : d_icon.getIconHeight();
		return new Dimension (400, Math.max (iconH, 40) + 2 * PAD);
		}

	@Override
	protected void paintComponent (Graphics g0)
		{
		Graphics2D g = (Graphics2D) g0.create();
		g.setRenderingHint (RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
		g.setPaint (new GradientPaint (0, 0, d_color, getWidth(), 0, Color.WHITE));
		g.fillRect (0, 0, getWidth(), getHeight());
		int x = PAD;
		if (d_icon != null)
			{
			d_icon.paintIcon (this, g, x, (getHeight() - d_icon.getIconHeight()) / 2);
			x += d_icon.getIconWidth() + PAD;
			}
		Font base = getFont() != null ? getFont() : new Font (Font.SANS_SERIF, Font.PLAIN, 12);
		Font titleFont = base.deriveFont (Font.BOLD, base.getSize2D() * 1.4f);
		g.setColor (Color.BLACK);
		g.setFont (titleFont);
		boolean sub = d_subtitle != null && !d_subtitle.isEmpty();
		int titleY = sub ? getHeight() / 2 - 2 : (getHeight() + g.getFontMetrics().getAscent()) / 2 - 2;
		g.drawString (d_title, x, titleY);
		if (sub)
			{
			g.setFont (base);
			g.drawString (d_subtitle, x, titleY + g.getFontMetrics().getHeight() + 2);
			}
		g.dispose();
		}
	}
