/* Stand-in for the framework's image loader (thunderheadeng.image): reads image files (BMP, GIF,
 * JPEG, PNG, TIFF ...) through ImageIO and can share one loaded instance per file. */
package thunderheadeng.image;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.stream.ImageInputStream;

public final class ImageManager
	{
	private static final Logger LOGGER = Logger.getLogger (ImageManager.class.getName());
	/** load option: share the loaded image with later loads of the same file */
	public static final int CACHE = 1;
	/** load option: reuse a shared image only if its file has not changed since */
	public static final int CHECK_MODIFIED = 2;

	private record Cached(Image image, long modified) {}
	private static final Map<String, Cached> s_cache = new HashMap<>();

	private ImageManager()
		{
		}

	/** An image whose file could not be read: no pixels, only the file name. */
	private record MissingImage(String filename) implements IImage, Serializable
		{
		@Override public String getFilename() { return filename; }
		@Override public boolean isValid() { return false; }
		@Override public int getWidth() { return 0; }
		@Override public int getHeight() { return 0; }
		@Override public BufferedImage getBufferedImage() { return null; }
		@Override public IImage cacheImage() { return this; }
		@Override public boolean save (String path, int options) { return false; }
		}

	/** The first image in the file, not shared (see the other getImage). */
	public static IImage getImage (String path)
		{
		return getImage (path, 0, 0);
		}

	/**
	 * Image number index of the file (e.g. a TIFF page). When the file cannot be read, a
	 * placeholder that is not an Image and not valid.
	 * @param options CACHE, CHECK_MODIFIED
	 */
	public static IImage getImage (String path, int options, int index)
		{
		File f = new File (path).getAbsoluteFile();
		String key = f.getPath() + "#" + index;
		if ((options & CACHE) != 0)
			synchronized (s_cache)
				{
				Cached c = s_cache.get (key);
				if (c != null && ((options & CHECK_MODIFIED) == 0 || c.modified() == f.lastModified()))
					return c.image();
				}
		Image img = read (f, index);
		if (img == null)
			return new MissingImage (f.getPath());
		if ((options & CACHE) != 0)
			synchronized (s_cache)
				{
				s_cache.put (key, new Cached (img, f.lastModified()));
				}
		return img;
		}

	/** Shares img for its file: the instance already shared for that file, else img itself. */
	static IImage cache (Image img)
		{
		File f = new File (img.getFilename()).getAbsoluteFile();
		synchronized (s_cache)
			{
			return s_cache.computeIfAbsent (f.getPath() + "#0", k -> new Cached (img, f.lastModified())).image();
			}
		}

	private static Image read (File f, int index)
		{
		try (ImageInputStream in = ImageIO.createImageInputStream (f))
			{
			Iterator<ImageReader> readers = in == null ? null : ImageIO.getImageReaders (in);
			if (readers == null || !readers.hasNext())
				return null;
			ImageReader reader = readers.next();
			try
				{
				reader.setInput (in);
				BufferedImage bi = reader.read (index);
				return new Image (bi, f.getPath());
				}
			finally
				{
				reader.dispose();
				}
			}
		catch (IOException | IndexOutOfBoundsException e)
			{
			LOGGER.log (Level.WARNING, "Cannot read image " + f + ": " + e);
			return null;
			}
		}
	}
