/* Stand-in for the framework's JavaFX folder chooser (thunderheadeng.gui): the JavaFX
 * DirectoryChooser run from Swing; a folder-mode JFileChooser when JavaFX cannot start. */
package thunderheadeng.gui;

import java.io.File;

import javax.swing.JFileChooser;

import javafx.stage.DirectoryChooser;

public class guiJFXDirectoryChooser
	{
	private final File d_initialDir;
	private final String d_title;

	public guiJFXDirectoryChooser (String initialDir, String title)
		{
		File dir = initialDir != null ? new File (initialDir) : null;
		d_initialDir = dir != null && dir.isDirectory() ? dir : null;
		d_title = title;
		}

	/** @return the chosen folder, or null when cancelled */
	public File showDirDialog ()
		{
		if (FXDialogs.available())
			return FXDialogs.run (() ->
				{
				DirectoryChooser dc = new DirectoryChooser();
				if (d_title != null)
					dc.setTitle (d_title);
				if (d_initialDir != null)
					dc.setInitialDirectory (d_initialDir);
				return dc.showDialog (null);
				});
		JFileChooser fc = new JFileChooser (d_initialDir);
		fc.setFileSelectionMode (JFileChooser.DIRECTORIES_ONLY);
		if (d_title != null)
			fc.setDialogTitle (d_title);
		Application app = Application.getApp();
		return fc.showOpenDialog (app != null ? app.getActiveFrame() : null) == JFileChooser.APPROVE_OPTION ? fc.getSelectedFile() : null;
		}
	}
