/* Stand-in for the framework's PDF page converter (thunderheadeng.image). Files that are not PDF
 * documents are left to ImageManager (null is returned). Drawing a PDF page needs a PDF renderer
 * library, which this build does not have: a PDF file is refused with an IOException. */
package thunderheadeng.image;

import java.awt.Window;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import thunderheadeng.util.CancelledException;

public final class PDFConverter
	{
	private PDFConverter()
		{
		}

	/** The chosen page of a PDF file as an image; null when file is not a PDF document. */
	public static IImage convertPDFtoImage (File file, Window parent) throws IOException, CancelledException
		{
		byte[] head = new byte[5];
		try (InputStream in = new FileInputStream (file))
			{
			if (in.readNBytes (head, 0, 5) < 5 || !new String (head, StandardCharsets.US_ASCII).equals ("%PDF-"))
				return null;
			}
		throw new IOException ("PDF pages cannot be read: no PDF renderer is available. Save the page as a PNG or JPEG image and load that.");
		}
	}
