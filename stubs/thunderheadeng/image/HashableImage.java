/* Stand-in for the framework's images (thunderheadeng.image): wraps an image so that it compares
 * and hashes by size and pixels, e.g. to find an identical picture already on disk. */
package thunderheadeng.image;

import java.util.Arrays;

public class HashableImage
	{
	private final IImage d_img;
	private int[] d_pixels;

	public HashableImage (IImage img)
		{
		d_img = img;
		}

	private int[] pixels()
		{
		if (d_pixels == null)
			d_pixels = pixels (d_img);
		return d_pixels;
		}

	private static int[] pixels (IImage img)
		{
		return img.getBufferedImage().getRGB (0, 0, img.getWidth(), img.getHeight(), null, 0, img.getWidth());
		}

	/** Equal to a HashableImage or an IImage of the same size and pixels (as ARGB). */
	@Override
	public boolean equals (Object o)
		{
		IImage other = o instanceof HashableImage h ? h.d_img : o instanceof IImage i ? i : null;
		if (other == null || !other.isValid() || !d_img.isValid())
			return false;
		if (other == d_img)
			return true;
		if (other.getWidth() != d_img.getWidth() || other.getHeight() != d_img.getHeight())
			return false;
		return Arrays.equals (pixels(), o instanceof HashableImage h ? h.pixels() : pixels (other));
		}

	@Override
	public int hashCode()
		{
		return d_img.isValid() ? Arrays.hashCode (pixels()) : 0;
		}
	}
