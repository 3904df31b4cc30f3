/* Stand-in for the 3D scene framework's material database as the material dialog uses it (thunderheadeng.scene3d.gui.materialdlg). */
package thunderheadeng.scene3d.gui.materialdlg;

import java.util.Collection;

import javafx.stage.FileChooser;

public interface IMaterialDB
	{
	/** Every material of the given type in the database. */
	<T> Collection<T> flatten (Class<T> type);

	/** Filters for image files a material can be imported from. */
	default FileChooser.ExtensionFilter[] getFileFilters()
		{
		return new FileChooser.ExtensionFilter[] {
			new FileChooser.ExtensionFilter ("Images", "*.png", "*.jpg", "*.jpeg", "*.bmp", "*.gif", "*.tif", "*.tiff", "*.tga"),
			new FileChooser.ExtensionFilter ("All Files", "*.*") };
		}
	}
