/* Stand-in for the 3D scene framework's background image dialog (thunderheadeng.scene3d.gui): picks an image file and sets where
   it sits in the model (anchor point, model length between its reference points A and B, rotation) and its opacity, with a
   preview. Model lengths are meters, angles radians. */
package thunderheadeng.scene3d.gui;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Graphics;
import java.awt.GridLayout;
import java.awt.Window;
import java.io.File;
import java.io.IOException;
import java.util.Map;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JSlider;
import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;
import javax.vecmath.Point3d;

import org.jscience.physics.units.SI;
import org.jscience.physics.units.Unit;

import thunderheadeng.geometry.objs.BGImageXform;
import thunderheadeng.image.Image;
import thunderheadeng.scene3d.IntermediateGraphicsXfer;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.IPropertySet;
import thunderheadeng.util.Pair;

public class BGImageDlg extends JDialog
	{
	private static final long serialVersionUID = 1L;

	public enum Colors { AXIS, AXIS_BOX, AXIS_TEXT, BACKGROUND, ORIGIN }

	/** Picks and loads image files for the dialog. */
	public interface IImageLoader
		{
		File choose (Component parent, File currFile);
		Pair<Image, BGImageXform> load (File file) throws IOException;
		}

	/** The image with its placement and opacity. */
	public static class ImageInfo
		{
		public final Image image;
		public final BGImageXform xform;
		public final float opacity;

		public ImageInfo (Image image, BGImageXform xform, float opacity)
			{
			this.image = image;
			this.xform = xform;
			this.opacity = opacity;
			}
		}

	@SuppressWarnings ("rawtypes")
	private final Unit d_unit;
	private final IImageLoader d_loader;
	private final IntermediateGraphicsXfer<String> d_igx;
	private final Color[] d_colors = new Color[Colors.values().length];
	private final JLabel d_file = new JLabel();
	private final JSpinner[] d_anchor = new JSpinner[3];
	private final JSpinner d_dist = number (1);
	private final JSpinner d_angle = number (0);
	private final JSlider d_opacity = new JSlider (0, 100, 100);
	private Image d_image;
	/** Scale shown for the loaded placement; kept as "not set" (NaN) unless edited. */
	private double d_loadedDist;
	private BGImageXform d_xform;
	private ImageInfo d_result;

	@SuppressWarnings ("rawtypes")
	private BGImageDlg (Window parent, Object colorSrc, Map<Colors, IPropertySet.Prop<Color>> colorMap, IImageLoader loader, Unit lengthUnit,
		IntermediateGraphicsXfer<String> igx, ImageInfo existing)
		{
		super (parent, "Background Image", ModalityType.APPLICATION_MODAL);
		d_unit = lengthUnit != null ? lengthUnit : SI.METER;
		d_loader = loader;
		d_igx = igx;
		Color[] defaults = { Color.RED, Color.GRAY, Color.BLACK, Color.WHITE, Color.BLUE };
		for (Colors c : Colors.values())
			{
			IPropertySet.Prop<Color> p = colorMap != null ? colorMap.get (c) : null;
			Color v = p != null && colorSrc instanceof IPropertySet ps ? ps.get (p) : null;
			d_colors[c.ordinal()] = v != null ? v : defaults[c.ordinal()];
			}

		JPanel form = new JPanel (new GridLayout (0, 2, 6, 4));
		JButton browse = new JButton ("Browse...");
		browse.addActionListener (e -> browse());
		form.add (browse);
		form.add (d_file);
		String[] axes = { "X", "Y", "Z" };
		for (int m = 0; m < 3; m++)
			{
			d_anchor[m] = number (0);
			form.add (new JLabel ("Anchor " + axes[m] + " (" + d_unit + "):"));
			form.add (d_anchor[m]);
			}
		form.add (new JLabel ("Length from reference point A to B (" + d_unit + "):"));
		form.add (d_dist);
		form.add (new JLabel ("Rotation (degrees):"));
		form.add (d_angle);
		form.add (new JLabel ("Opacity (%):"));
		form.add (d_opacity);
		d_opacity.addChangeListener (e -> repaint());

		JPanel preview = new JPanel()
			{
			private static final long serialVersionUID = 1L;

			@Override
			protected void paintComponent (Graphics g)
				{
				int w = getWidth(), h = getHeight();
				g.setColor (d_colors[Colors.BACKGROUND.ordinal()]);
				g.fillRect (0, 0, w, h);
				java.awt.image.BufferedImage img = d_image != null ? d_image.getBufferedImage() : null;
				if (img != null)
					{
					double k = Math.min ((w - 20.0) / img.getWidth(), (h - 20.0) / img.getHeight());
					int iw = (int) (img.getWidth() * k), ih = (int) (img.getHeight() * k);
					java.awt.Graphics2D g2 = (java.awt.Graphics2D) g.create();
					g2.setComposite (java.awt.AlphaComposite.getInstance (java.awt.AlphaComposite.SRC_OVER, d_opacity.getValue() / 100f));
					g2.drawImage (img, (w - iw) / 2, (h - ih) / 2, iw, ih, null);
					g2.dispose();
					}
				g.setColor (d_colors[Colors.AXIS_BOX.ordinal()]);
				g.drawRect (8, 8, w - 17, h - 17);
				g.setColor (d_colors[Colors.AXIS.ordinal()]);
				g.drawLine (w / 2, h / 2, w - 12, h / 2);
				g.drawLine (w / 2, h / 2, w / 2, 12);
				g.setColor (d_colors[Colors.ORIGIN.ordinal()]);
				g.fillOval (w / 2 - 3, h / 2 - 3, 7, 7);
				g.setColor (d_colors[Colors.AXIS_TEXT.ordinal()]);
				g.drawString (d_image != null ? new File (d_image.getFilename()).getName() + "  " + d_opacity.getValue() + "%" : "(no image)", 14, h - 14);
				}
			};
		preview.setPreferredSize (new Dimension (320, 160));
		preview.setBorder (BorderFactory.createEtchedBorder());

		JButton ok = new JButton ("OK"), cancel = new JButton ("Cancel");
		ok.addActionListener (e -> accept());
		cancel.addActionListener (e -> dispose());
		JPanel buttons = new JPanel (new FlowLayout (FlowLayout.RIGHT));
		buttons.add (ok);
		buttons.add (cancel);

		JPanel content = new JPanel (new BorderLayout (6, 6));
		content.setBorder (BorderFactory.createEmptyBorder (8, 8, 8, 8));
		content.add (preview, BorderLayout.NORTH);
		content.add (form, BorderLayout.CENTER);
		content.add (buttons, BorderLayout.SOUTH);
		setContentPane (content);
		getRootPane().setDefaultButton (ok);

		if (existing != null)
			{
			setImage (existing.image, existing.xform);
			d_opacity.setValue (Math.round (existing.opacity * 100));
			}
		else
			setImage (null, null);
		pack();
		setLocationRelativeTo (parent);
		}

	private static JSpinner number (double v) { return new JSpinner (new SpinnerNumberModel (v, -1e9, 1e9, 0.1)); }

	private static double get (JSpinner s) { return ((Number) s.getValue()).doubleValue(); }

	@SuppressWarnings ("unchecked")
	private double toUnit (double meters) { return new UnitDouble (meters, SI.METER).getValue (d_unit); }

	private double toMeters (double v) { return new UnitDouble (v, d_unit).getValue (SI.METER); }

	private void setImage (Image image, BGImageXform xform)
		{
		d_image = image;
		d_xform = xform;
		d_file.setText (image != null ? image.getFilename() : "");
		Point3d a = xform != null && xform.anchorModel != null ? xform.anchorModel : new Point3d();
		d_anchor[0].setValue (toUnit (a.x));
		d_anchor[1].setValue (toUnit (a.y));
		d_anchor[2].setValue (toUnit (a.z));
		d_loadedDist = xform != null && !Double.isNaN (xform.distABModel) ? toUnit (xform.distABModel) : 1.0;
		d_dist.setValue (d_loadedDist);
		d_angle.setValue (xform != null ? Math.toDegrees (xform.abAngle) : 0.0);
		repaint();
		}

	@SuppressWarnings ("unchecked")
	private void browse()
		{
		File curr = d_image != null ? new File (d_image.getFilename()) : null;
		File f = d_loader.choose (this, curr);
		if (f == null)
			return;
		try
			{
			String key = f.getAbsolutePath();
			Object cached = d_igx != null ? d_igx.get (key) : null;
			Pair<Image, BGImageXform> loaded = cached != null ? (Pair<Image, BGImageXform>) cached : d_loader.load (f);
			if (d_igx != null)
				d_igx.put (key, loaded);
			setImage (loaded.v1, loaded.v2);
			}
		catch (IOException ex)
			{
			JOptionPane.showMessageDialog (this, ex.getMessage(), "Background Image", JOptionPane.ERROR_MESSAGE);
			}
		}

	private void accept()
		{
		if (d_image == null)
			{
			JOptionPane.showMessageDialog (this, "Choose an image file.", "Background Image", JOptionPane.WARNING_MESSAGE);
			return;
			}
		Point3d anchor = new Point3d (toMeters (get (d_anchor[0])), toMeters (get (d_anchor[1])), toMeters (get (d_anchor[2])));
		double dist = get (d_dist) != d_loadedDist || (d_xform != null && !Double.isNaN (d_xform.distABModel)) ? toMeters (get (d_dist)) : Double.NaN;
		BGImageXform x = d_xform != null
			? new BGImageXform (d_xform.anchorImage, anchor, d_xform.aImage, d_xform.bImage, dist, Math.toRadians (get (d_angle)))
			: new BGImageXform (null, anchor, null, null, dist, Math.toRadians (get (d_angle)));
		d_result = new ImageInfo (d_image, x, d_opacity.getValue() / 100f);
		dispose();
		}

	/** Shows the dialog; the edited image, or null when cancelled. */
	@SuppressWarnings ("rawtypes")
	public static ImageInfo editImage (Window parent, Component renderComp, Object colorSrc, Map<Colors, IPropertySet.Prop<Color>> colorMap,
		IImageLoader loader, Unit lengthUnit, IntermediateGraphicsXfer<String> igx, ImageInfo existing)
		{
		BGImageDlg dlg = new BGImageDlg (parent, colorSrc, colorMap, loader, lengthUnit, igx, existing);
		dlg.setVisible (true);
		if (renderComp != null)
			renderComp.repaint();
		return dlg.d_result;
		}
	}
