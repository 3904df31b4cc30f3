/* Stand-in for the framework's file-extension filter (thunderheadeng.io): accepts directories and
 * files with one of the given extensions (case ignored); usable by file choosers and listFiles. */
package thunderheadeng.io;

import java.io.File;
import java.util.Locale;

import javax.swing.filechooser.FileFilter;

public class ExampleFileFilter extends FileFilter implements java.io.FileFilter
	{
	private final String[] d_exts;

	/** @param extensions without the dot, e.g. "xml" */
	public ExampleFileFilter (String... extensions)
		{
		d_exts = new String[extensions.length];
		for (int i = 0; i < extensions.length; ++i)
			d_exts[i] = extensions[i].toLowerCase (Locale.ROOT);
		}

	@Override
	public boolean accept (File f)
		{
		if (f.isDirectory())
			return true;
		String ext = FilenameManager.splitFilename (f.getName())[1].toLowerCase (Locale.ROOT);
		for (String e : d_exts)
			if (e.equals (ext))
				return true;
		return false;
		}

	@Override
	public String getDescription()
		{
		return "*." + String.join (", *.", d_exts);
		}
	}
