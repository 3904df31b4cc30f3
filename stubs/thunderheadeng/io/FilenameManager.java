/* Stand-in for the framework's file-name helpers (thunderheadeng.io): splitting names and storing
 * paths relative to a folder. Relative paths are written with '/' so they work on every system. */
package thunderheadeng.io;

import java.io.File;
import java.nio.file.Path;

public final class FilenameManager
	{
	private FilenameManager()
		{
		}

	/** {base, extension} split at the last dot of the name, e.g. "a/walls.vnts" gives {"a/walls", "vnts"}; "" when there is none. */
	public static String[] splitFilename (String filename)
		{
		int sep = Math.max (filename.lastIndexOf ('/'), filename.lastIndexOf ('\\'));
		int dot = filename.lastIndexOf ('.');
		if (dot <= sep + 1)
			return new String[] {filename, ""};
		return new String[] {filename.substring (0, dot), filename.substring (dot + 1)};
		}

	/**
	 * The path of file relative to dir. A file outside dir is given with ".." steps when
	 * allowParent is set, otherwise by its absolute path.
	 */
	public static String getRelativeFilename (File dir, File file, boolean allowParent)
		{
		Path d = dir.getAbsoluteFile().toPath().normalize();
		Path f = file.getAbsoluteFile().toPath().normalize();
		if (!f.startsWith (d) && !(allowParent && f.getRoot().equals (d.getRoot())))
			return f.toString();
		return d.relativize (f).toString().replace (File.separatorChar, '/');
		}

	/**
	 * The file a name stored by getRelativeFilename stands for: an absolute name as it is, a
	 * relative one inside dir. With mustExist, null when that file does not exist.
	 */
	public static File resolveFile (File dir, String filename, boolean mustExist)
		{
		File f = new File (filename.replace ('/', File.separatorChar).replace ('\\', File.separatorChar));
		if (!f.isAbsolute())
			f = dir.toPath().resolve (f.toPath()).normalize().toFile();
		return mustExist && !f.exists() ? null : f;
		}
	}
