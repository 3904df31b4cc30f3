/* Stand-in for the framework's file-type filters (thunderheadeng.util): extension filters for the
   file choosers. */
package thunderheadeng.util;

import javafx.stage.FileChooser.ExtensionFilter;

public final class FileFilters
	{
	public static final ExtensionFilter EXT_FILTER_BMP = new ExtensionFilter ("Bitmap Image (*.bmp)", "*.bmp");
	public static final ExtensionFilter EXT_FILTER_GIF = new ExtensionFilter ("GIF Image (*.gif)", "*.gif");
	public static final ExtensionFilter EXT_FILTER_JPEG_ALL = new ExtensionFilter ("JPEG Image (*.jpg, *.jpeg)", "*.jpg", "*.jpeg", "*.jpe", "*.jfif");
	public static final ExtensionFilter EXT_FILTER_PNG = new ExtensionFilter ("PNG Image (*.png)", "*.png");
	public static final ExtensionFilter EXT_FILTER_PDF = new ExtensionFilter ("PDF Document (*.pdf)", "*.pdf");
	public static final ExtensionFilter EXT_FILTER_TIFF = new ExtensionFilter ("TIFF Image (*.tif, *.tiff)", "*.tif", "*.tiff");
	public static final ExtensionFilter EXT_FILTER_TARGA = new ExtensionFilter ("Targa Image (*.tga)", "*.tga");
	public static final ExtensionFilter EXT_FILTER_TEXT = new ExtensionFilter ("Text File (*.txt)", "*.txt");
	public static final ExtensionFilter EXT_FILTER_IFC = new ExtensionFilter ("IFC File (*.ifc)", "*.ifc");

	private FileFilters()
		{
		}
	}
