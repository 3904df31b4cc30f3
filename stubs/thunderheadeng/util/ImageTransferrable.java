/* Stand-in for the framework's image transferable (thunderheadeng.util): puts an image on the
   clipboard. */
package thunderheadeng.util;

import java.awt.Image;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;

public class ImageTransferrable implements Transferable
	{
	private final Image d_image;

	public ImageTransferrable (Image image)
		{
		d_image = image;
		}

	@Override
	public DataFlavor[] getTransferDataFlavors()
		{
		return new DataFlavor[] { DataFlavor.imageFlavor };
		}

	@Override
	public boolean isDataFlavorSupported (DataFlavor flavor)
		{
		return DataFlavor.imageFlavor.equals (flavor);
		}

	@Override
	public Object getTransferData (DataFlavor flavor) throws UnsupportedFlavorException
		{
		if (!isDataFlavorSupported (flavor))
			throw new UnsupportedFlavorException (flavor);
		return d_image;
		}
	}
