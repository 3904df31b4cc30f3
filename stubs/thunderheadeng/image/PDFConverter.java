/* Stand-in for the framework's PDF page converter (thunderheadeng.image): a page of a PDF document
 * drawn as an image by Apache PDFBox. Files that are not PDF documents are left to ImageManager
 * (null is returned). */
package thunderheadeng.image;

import java.awt.Window;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import javax.swing.JOptionPane;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.rendering.PDFRenderer;

import thunderheadeng.util.CancelledException;

public final class PDFConverter
	{
	/** resolution pages are drawn at */
	private static final float DPI = 150f;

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
		try (PDDocument doc = Loader.loadPDF (file))
			{
			int page = 0;
			if (doc.getNumberOfPages() > 1)
				{
				Integer[] pages = new Integer[doc.getNumberOfPages()];
				for (int i = 0; i < pages.length; i++)
					pages[i] = i + 1;
				Object choice = JOptionPane.showInputDialog (parent, "Page:", file.getName(), JOptionPane.QUESTION_MESSAGE, null, pages, pages[0]);
				if (choice == null)
					throw new CancelledException();
				page = (Integer) choice - 1;
				}
			return new Image (new PDFRenderer (doc).renderImageWithDPI (page, DPI), file.getAbsolutePath());
			}
		}
	}
