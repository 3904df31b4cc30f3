/* Stand-in for the framework's file helpers (thunderheadeng.io). */
package thunderheadeng.io;

import java.io.File;

public final class IOUtil
	{
	private IOUtil()
		{
		}

	/** True when folder is a directory holding an entry of every given name. */
	public static boolean testFolderContainsAll (File folder, String... names)
		{
		if (folder == null || !folder.isDirectory())
			return false;
		for (String name : names)
			if (!new File (folder, name).exists())
				return false;
		return true;
		}
	}
