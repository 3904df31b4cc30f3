/* Stand-in for the framework's 2D graph (thunderheadeng.gui): draws series as lines and/or markers on
 * linear axes with ticks, titles, a legend and text annotations at data points; ranges are set or
 * fitted to the data; pickPoint finds the data point nearest the mouse. */
package thunderheadeng.gui;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Stroke;
import java.awt.geom.AffineTransform;
import java.awt.geom.Path2D;
import java.awt.geom.Point2D;
import java.util.ArrayList;
import java.util.List;
import java.util.function.IntToDoubleFunction;

import javax.swing.JComponent;
import javax.swing.UIManager;

public class Graph extends JComponent
	{
	private static final long serialVersionUID = 1L;
	private static final float[][] DASHES = { null, { 8, 5 }, { 2, 4 }, { 8, 4, 2, 4 }, { 16, 6 } };

	/** A text shown at a data point. */
	public static class Annotation
		{
		public final String text;
		public final Point2D pos;
		public final Color color;

		public Annotation (String text, Point2D pos, Color color)
			{
			this.text = text;
			this.pos = pos;
			this.color = color;
			}
		}

	/** Where pickPoint found a point: the series and the point's index. */
	public static class PickPointVal
		{
		public ISeries series;
		public int i;
		}

	private final List<ISeries> d_series = new ArrayList<>();
	private final List<Annotation> d_annotations = new ArrayList<>();
	private String d_title = "", d_xTitle = "", d_yTitle = "";
	private boolean d_legend = true, d_autoX = true, d_autoY = true;
	private double d_x0 = 0, d_x1 = 1, d_y0 = 0, d_y1 = 1;
	private Rectangle d_plot = new Rectangle();

	public Graph ()
		{
		setOpaque (true);
		setPreferredSize (new java.awt.Dimension (500, 350));
		}

	public void reset ()
		{
		d_series.clear();
		d_annotations.clear();
		repaint();
		}

	public void addSeries (ISeries s)
		{
		if (!d_series.contains (s))
			d_series.add (s);
		}

	public void removeSeries (ISeries s)
		{
		d_series.remove (s);
		}

	public boolean addAnnotation (Annotation a)
		{
		return d_annotations.add (a);
		}

	public boolean removeAnnotation (Annotation a)
		{
		return d_annotations.remove (a);
		}

	public void setLegendVisible (boolean visible) { d_legend = visible; }
	public void setTitle (String t) { d_title = t == null ? "" : t; }
	public void setXTitle (String t) { d_xTitle = t == null ? "" : t; }
	public void setYTitle (String t) { d_yTitle = t == null ? "" : t; }
	public void setAutoRangeX (boolean auto) { d_autoX = auto; }
	public void setAutoRangeY (boolean auto) { d_autoY = auto; }

	public void setRangeX (double min, double max)
		{
		d_x0 = min;
		d_x1 = max > min ? max : min + 1;
		}

	public void setRangeY (double min, double max)
		{
		d_y0 = min;
		d_y1 = max > min ? max : min + 1;
		}

	private void autoRange ()
		{
		double[] b = { Double.MAX_VALUE, -Double.MAX_VALUE, Double.MAX_VALUE, -Double.MAX_VALUE };
		for (ISeries s : d_series)
			ISeries.addBounds (s, b);
		if (b[0] > b[1])
			return;
		if (d_autoX)
			setRangeX (b[0], b[1]);
		if (d_autoY)
			setRangeY (b[2], b[3]);
		}

	private double px (double x) { return d_plot.x + (x - d_x0) / (d_x1 - d_x0) * d_plot.width; }
	private double py (double y) { return d_plot.y + d_plot.height - (y - d_y0) / (d_y1 - d_y0) * d_plot.height; }

	/** Finds the point nearest (x, y) within tol pixels. */
	public boolean pickPoint (int x, int y, int tol, PickPointVal out)
		{
		double best = (double) tol * tol;
		boolean found = false;
		for (ISeries s : d_series)
			{
			IntToDoubleFunction fx = s.getX(), fy = s.getY();
			for (int i : s.getIndices().toArray())
				{
				double dx = px (fx.applyAsDouble (i)) - x, dy = py (fy.applyAsDouble (i)) - y;
				double d = dx * dx + dy * dy;
				if (d <= best)
					{
					best = d;
					out.series = s;
					out.i = i;
					found = true;
					}
				}
			}
		return found;
		}

	/** A step of 1, 2 or 5 times a power of ten giving about n ticks over the span. */
	private static double tickStep (double span, int n)
		{
		double raw = span / Math.max (1, n);
		double mag = Math.pow (10, Math.floor (Math.log10 (raw)));
		double f = raw / mag;
		return (f < 1.5 ? 1 : f < 3.5 ? 2 : f < 7.5 ? 5 : 10) * mag;
		}

	private static String fmt (double v, double step)
		{
		return guiValueField.formatNumber (Math.abs (v) < step * 1e-9 ? 0 : v);
		}

	@Override
	protected void paintComponent (Graphics g0)
		{
		Graphics2D g = (Graphics2D) g0.create();
		g.setRenderingHint (RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		Color bg = UIManager.getColor ("Panel.background"), fg = UIManager.getColor ("Label.foreground");
		g.setColor (bg != null ? bg : Color.WHITE);
		g.fillRect (0, 0, getWidth(), getHeight());
		if (d_autoX || d_autoY)
			autoRange();
		FontMetrics fm = g.getFontMetrics();
		int lh = fm.getHeight();
		Font titleFont = g.getFont().deriveFont (Font.BOLD, g.getFont().getSize2D() + 2);
		int left = 60 + (d_yTitle.isEmpty() ? 0 : lh), top = 12 + (d_title.isEmpty() ? 0 : lh + 6);
		int bottom = 12 + lh * (d_xTitle.isEmpty() ? 1 : 2) + 6;
		d_plot = new Rectangle (left, top, Math.max (10, getWidth() - left - 16), Math.max (10, getHeight() - top - bottom));
		g.setColor (fg != null ? fg : Color.BLACK);
		Color gridColor = new Color (g.getColor().getRed(), g.getColor().getGreen(), g.getColor().getBlue(), 40);
		// ticks and grid
		double sx = tickStep (d_x1 - d_x0, d_plot.width / 80), sy = tickStep (d_y1 - d_y0, d_plot.height / 40);
		for (double t = Math.ceil (d_x0 / sx) * sx; t <= d_x1 + sx * 1e-9; t += sx)
			{
			int x = (int) Math.round (px (t));
			g.setColor (gridColor);
			g.drawLine (x, d_plot.y, x, d_plot.y + d_plot.height);
			g.setColor (fg != null ? fg : Color.BLACK);
			String s = fmt (t, sx);
			g.drawString (s, x - fm.stringWidth (s) / 2, d_plot.y + d_plot.height + lh);
			}
		for (double t = Math.ceil (d_y0 / sy) * sy; t <= d_y1 + sy * 1e-9; t += sy)
			{
			int y = (int) Math.round (py (t));
			g.setColor (gridColor);
			g.drawLine (d_plot.x, y, d_plot.x + d_plot.width, y);
			g.setColor (fg != null ? fg : Color.BLACK);
			String s = fmt (t, sy);
			g.drawString (s, d_plot.x - 6 - fm.stringWidth (s), y + fm.getAscent() / 2 - 1);
			}
		g.draw (d_plot);
		// titles
		Font f = g.getFont();
		g.setFont (titleFont);
		g.drawString (d_title, (getWidth() - g.getFontMetrics().stringWidth (d_title)) / 2, 12 + g.getFontMetrics().getAscent());
		g.setFont (f);
		g.drawString (d_xTitle, d_plot.x + (d_plot.width - fm.stringWidth (d_xTitle)) / 2, d_plot.y + d_plot.height + 2 * lh + 4);
		AffineTransform at = g.getTransform();
		g.rotate (-Math.PI / 2);
		g.drawString (d_yTitle, -(d_plot.y + (d_plot.height + fm.stringWidth (d_yTitle)) / 2), 8 + fm.getAscent());
		g.setTransform (at);
		// series
		Graphics2D clip = (Graphics2D) g.create();
		clip.clip (d_plot);
		for (ISeries s : d_series)
			paintSeries (clip, s);
		clip.dispose();
		if (d_legend && !d_series.isEmpty())
			paintLegend (g, fm);
		for (Annotation a : d_annotations)
			{
			int x = (int) Math.round (px (a.pos.getX())), y = (int) Math.round (py (a.pos.getY()));
			int w = fm.stringWidth (a.text) + 6;
			int bx = Math.min (x + 8, getWidth() - w - 2), by = Math.max (y - lh - 8, 2);
			g.setColor (new Color (255, 255, 225));
			g.fillRect (bx, by, w, lh);
			g.setColor (a.color != null ? a.color : Color.BLACK);
			g.drawRect (bx, by, w, lh);
			g.fillOval (x - 3, y - 3, 6, 6);
			g.setColor (Color.BLACK);
			g.drawString (a.text, bx + 3, by + fm.getAscent());
			}
		g.dispose();
		}

	private static Stroke stroke (ISeries s)
		{
		int style = s.getLineStyle();
		float w = Math.max (1, s.getLineWidth());
		return style > 0 && style < DASHES.length
			? new BasicStroke (w, BasicStroke.CAP_BUTT, BasicStroke.JOIN_ROUND, 10, DASHES[style], 0)
			: new BasicStroke (w, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND);
		}

	private void paintSeries (Graphics2D g, ISeries s)
		{
		IntToDoubleFunction fx = s.getX(), fy = s.getY();
		int[] ixes = s.getIndices().toArray();
		g.setColor (s.getColor());
		if (s.getLineStyle() >= 0 && s.getLineStyle() < DASHES.length)
			{
			Path2D.Double path = new Path2D.Double();
			boolean started = false;
			for (int i : ixes)
				{
				double x = fx.applyAsDouble (i), y = fy.applyAsDouble (i);
				if (!Double.isFinite (x) || !Double.isFinite (y))
					{
					started = false;
					continue;
					}
				if (started)
					path.lineTo (px (x), py (y));
				else
					path.moveTo (px (x), py (y));
				started = true;
				}
			g.setStroke (stroke (s));
			g.draw (path);
			}
		g.setStroke (new BasicStroke (1));
		for (int i : ixes)
			{
			double x = fx.applyAsDouble (i), y = fy.applyAsDouble (i);
			if (Double.isFinite (x) && Double.isFinite (y))
				paintMark (g, s.getMarkStyle(), (int) Math.round (px (x)), (int) Math.round (py (y)));
			}
		}

	private static void paintMark (Graphics2D g, int style, int x, int y)
		{
		int r = 3;
		switch (style)
			{
			case 6 -> g.drawOval (x - r, y - r, 2 * r, 2 * r);
			case 7 -> g.drawRect (x - r, y - r, 2 * r, 2 * r);
			case 8 -> g.drawPolygon (new int[] { x - r, x + r, x }, new int[] { y + r, y + r, y - r }, 3);
			case 9 -> g.drawPolygon (new int[] { x - r, x, x + r, x }, new int[] { y, y - r, y, y + r }, 4);
			case 10 -> { g.drawLine (x - r, y - r, x + r, y + r); g.drawLine (x - r, y + r, x + r, y - r); }
			case 11 -> { g.drawLine (x - r, y, x + r, y); g.drawLine (x, y - r, x, y + r); }
			case 12 -> g.fillOval (x - r, y - r, 2 * r + 1, 2 * r + 1);
			case 13 -> g.fillRect (x - r, y - r, 2 * r + 1, 2 * r + 1);
			default -> { }
			}
		}

	private void paintLegend (Graphics2D g, FontMetrics fm)
		{
		int lh = fm.getHeight(), w = 0;
		for (ISeries s : d_series)
			w = Math.max (w, fm.stringWidth (s.getName()));
		int n = Math.min (d_series.size(), Math.max (1, (d_plot.height - 12) / lh));
		int bw = w + 40, bh = n * lh + 6;
		int bx = d_plot.x + d_plot.width - bw - 6, by = d_plot.y + 6;
		Color bg = UIManager.getColor ("Panel.background");
		g.setColor (bg != null ? bg : Color.WHITE);
		g.fillRect (bx, by, bw, bh);
		g.setColor (Color.GRAY);
		g.drawRect (bx, by, bw, bh);
		for (int k = 0; k < n; k++)
			{
			ISeries s = d_series.get (k);
			int y = by + 3 + k * lh + lh / 2;
			g.setColor (s.getColor());
			if (s.getLineStyle() >= 0 && s.getLineStyle() < DASHES.length)
				{
				g.setStroke (stroke (s));
				g.drawLine (bx + 4, y, bx + 26, y);
				g.setStroke (new BasicStroke (1));
				}
			paintMark (g, s.getMarkStyle(), bx + 15, y);
			Color fg = UIManager.getColor ("Label.foreground");
			g.setColor (fg != null ? fg : Color.BLACK);
			g.drawString (s.getName(), bx + 32, y + fm.getAscent() / 2 - 1);
			}
		}
	}
