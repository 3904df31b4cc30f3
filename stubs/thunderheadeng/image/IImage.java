/* Stand-in for the framework's images (thunderheadeng.image): a raster image loaded from a file
 * (or, when the file could not be read, a placeholder that keeps its name). */
package thunderheadeng.image;

import java.awt.image.BufferedImage;

public interface IImage
	{
	/** The file the image came from (absolute path). */
	String getFilename();

	/** False when the file could not be read: the image has no pixels. */
	boolean isValid();

	int getWidth();

	int getHeight();

	BufferedImage getBufferedImage();

	/** The instance ImageManager shares for this image's file. */
	IImage cacheImage();

	/** Writes the image to path in the format its extension names; false when that failed. */
	boolean save (String path, int options);
	}
