/* Stand-in for the framework's images (thunderheadeng.image): a raster image and the file it came
 * from. Serialized with its pixels (as PNG), so a saved model keeps its images. */
package thunderheadeng.image;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.Locale;

import javax.imageio.ImageIO;

public class Image implements IImage, Serializable
	{
	private static final long serialVersionUID = 1L;
	/** save option: an existing file may be replaced */
	public static final int SAVE_OVERWRITE = 1;

	private final String d_filename;
	private transient BufferedImage d_img;

	public Image (BufferedImage img, String filename)
		{
		d_img = img;
		d_filename = filename;
		}

	@Override
	public String getFilename()
		{
		return d_filename;
		}

	@Override
	public boolean isValid()
		{
		return d_img.getWidth() > 0 && d_img.getHeight() > 0;
		}

	@Override
	public int getWidth()
		{
		return d_img.getWidth();
		}

	@Override
	public int getHeight()
		{
		return d_img.getHeight();
		}

	@Override
	public BufferedImage getBufferedImage()
		{
		return d_img;
		}

	@Override
	public IImage cacheImage()
		{
		return ImageManager.cache (this);
		}

	@Override
	public boolean save (String path, int options)
		{
		File f = new File (path);
		if (f.exists() && (options & SAVE_OVERWRITE) == 0)
			return false;
		String ext = path.substring (path.lastIndexOf ('.') + 1).toLowerCase (Locale.ROOT);
		BufferedImage img = d_img;
		// formats without alpha need an RGB copy
		if (img.getColorModel().hasAlpha() && !ext.equals ("png") && !ext.equals ("gif") && !ext.startsWith ("tif"))
			{
			img = new BufferedImage (d_img.getWidth(), d_img.getHeight(), BufferedImage.TYPE_INT_RGB);
			img.createGraphics().drawImage (d_img, 0, 0, java.awt.Color.WHITE, null);
			}
		try
			{
			return ImageIO.write (img, ext, f);
			}
		catch (IOException e)
			{
			return false;
			}
		}

	private void writeObject (ObjectOutputStream out) throws IOException
		{
		out.defaultWriteObject();
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		ImageIO.write (d_img, "png", png);
		out.writeObject (png.toByteArray());
		}

	private void readObject (ObjectInputStream in) throws IOException, ClassNotFoundException
		{
		in.defaultReadObject();
		d_img = ImageIO.read (new ByteArrayInputStream ((byte[]) in.readObject()));
		if (d_img == null)
			throw new IOException ("Unreadable image data of " + d_filename);
		}
	}
