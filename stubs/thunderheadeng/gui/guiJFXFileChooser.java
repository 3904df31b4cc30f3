/* Stand-in for the framework's JavaFX file chooser (thunderheadeng.gui): the native-looking JavaFX
 * FileChooser run from Swing; a JFileChooser when JavaFX cannot start. */
package thunderheadeng.gui;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.swing.JFileChooser;
import javax.swing.filechooser.FileFilter;

import javafx.stage.FileChooser;

public class guiJFXFileChooser
	{
	private final String d_initialName;
	private final File d_initialDir;
	private final String d_title;
	private final boolean d_forceExt;
	private final List<FileChooser.ExtensionFilter> d_filters = new ArrayList<>();

	/**
	 * @param initialFile suggested file name (a path also gives the folder), may be null
	 * @param initialDir folder to start in, may be null
	 * @param title dialog title; null for the default
	 * @param allSupported add a filter matching every given extension, selected first
	 * @param allFiles add an "All Files" filter
	 * @param forceExt a saved name without one of the chosen filter's extensions gets its first one
	 */
	public guiJFXFileChooser (String initialFile, String initialDir, String title, boolean allSupported, boolean allFiles, boolean forceExt, FileChooser.ExtensionFilter... filters)
		{
		File init = initialFile != null ? new File (initialFile) : null;
		d_initialName = init != null ? init.getName() : null;
		File dir = init != null && init.getParentFile() != null ? init.getParentFile() : initialDir != null ? new File (initialDir) : null;
		d_initialDir = dir != null && dir.isDirectory() ? dir : null;
		d_title = title;
		d_forceExt = forceExt;
		if (allSupported && filters.length > 1)
			{
			List<String> exts = new ArrayList<>();
			for (FileChooser.ExtensionFilter f : filters)
				exts.addAll (f.getExtensions());
			d_filters.add (new FileChooser.ExtensionFilter ("All Supported Files", exts));
			}
		d_filters.addAll (Arrays.asList (filters));
		if (allFiles)
			d_filters.add (new FileChooser.ExtensionFilter ("All Files", "*.*"));
		}

	public File showOpenDialog ()
		{
		List<File> f = show (0);
		return f == null || f.isEmpty() ? null : f.get (0);
		}

	public List<File> showOpenMultipleDialog ()
		{
		return show (1);
		}

	public File showSaveDialog ()
		{
		List<File> f = show (2);
		return f == null || f.isEmpty() ? null : f.get (0);
		}

	/** @param mode 0 open, 1 open several, 2 save */
	private List<File> show (int mode)
		{
		if (FXDialogs.available())
			return FXDialogs.run (() ->
				{
				FileChooser fc = new FileChooser();
				if (d_title != null)
					fc.setTitle (d_title);
				if (d_initialDir != null)
					fc.setInitialDirectory (d_initialDir);
				if (d_initialName != null)
					fc.setInitialFileName (d_initialName);
				fc.getExtensionFilters().addAll (d_filters);
				if (mode == 1)
					return fc.showOpenMultipleDialog (null);
				File f = mode == 0 ? fc.showOpenDialog (null) : fc.showSaveDialog (null);
				if (f != null && mode == 2)
					f = withExtension (f, fc.getSelectedExtensionFilter());
				return f == null ? null : List.of (f);
				});
		return showSwing (mode);
		}

	private File withExtension (File f, FileChooser.ExtensionFilter filter)
		{
		if (!d_forceExt || filter == null)
			return f;
		String name = f.getName().toLowerCase();
		for (String ext : filter.getExtensions())
			{
			String e = ext.startsWith ("*") ? ext.substring (1).toLowerCase() : ext.toLowerCase();
			if (e.equals (".*") || name.endsWith (e))
				return f;
			}
		String first = filter.getExtensions().get (0);
		return new File (f.getPath() + (first.startsWith ("*") ? first.substring (1) : first));
		}

	private List<File> showSwing (int mode)
		{
		JFileChooser fc = new JFileChooser (d_initialDir);
		if (d_title != null)
			fc.setDialogTitle (d_title);
		if (d_initialName != null)
			fc.setSelectedFile (new File (d_initialDir, d_initialName));
		fc.setAcceptAllFileFilterUsed (false);
		List<FileFilter> swingFilters = new ArrayList<>();
		for (FileChooser.ExtensionFilter f : d_filters)
			{
			FileFilter sf = new FileFilter()
				{
				@Override
				public boolean accept (File file)
					{
					return file.isDirectory() || f.getExtensions().stream().anyMatch (e -> matches (file.getName(), e));
					}

				@Override
				public String getDescription ()
					{
					return f.getDescription();
					}
				};
			swingFilters.add (sf);
			fc.addChoosableFileFilter (sf);
			}
		if (!swingFilters.isEmpty())
			fc.setFileFilter (swingFilters.get (0));
		fc.setMultiSelectionEnabled (mode == 1);
		Application app = Application.getApp();
		java.awt.Component parent = app != null ? app.getActiveFrame() : null;
		int r = mode == 2 ? fc.showSaveDialog (parent) : fc.showOpenDialog (parent);
		if (r != JFileChooser.APPROVE_OPTION)
			return null;
		if (mode == 1)
			return Arrays.asList (fc.getSelectedFiles());
		File f = fc.getSelectedFile();
		int ix = swingFilters.indexOf (fc.getFileFilter());
		if (mode == 2 && ix >= 0)
			f = withExtension (f, d_filters.get (ix));
		return List.of (f);
		}

	private static boolean matches (String name, String pattern)
		{
		String p = pattern.toLowerCase();
		if (p.equals ("*.*") || p.equals ("*"))
			return true;
		return name.toLowerCase().endsWith (p.startsWith ("*") ? p.substring (1) : p);
		}
	}
