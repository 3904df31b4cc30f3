/* Stand-in for the framework's legacy class map (thunderheadeng.io): while a saved model is read,
 * maps class names that older file versions wrote to the classes that now read them. */
package thunderheadeng.io;

import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

public class LegacyDictionary
	{
	private final int d_fileVersion;
	/** class name -> (first file version that no longer uses the entry -> class) */
	private final Map<String, TreeMap<Integer, Class<?>>> d_classes = new HashMap<>();

	/** @param fileVersion the version of the file being read */
	public LegacyDictionary (int fileVersion)
		{
		d_fileVersion = fileVersion;
		}

	/** Files older than version that name legacyName are read with cls. */
	public void addLegClass (int version, String legacyName, Class<?> cls)
		{
		d_classes.computeIfAbsent (legacyName, n -> new TreeMap<>()).put (version, cls);
		}

	/**
	 * The class to read name with, or null when the name needs no mapping. Of several entries for
	 * one name, the one with the lowest version above the file's wins.
	 */
	public Class<?> resolveClass (String name)
		{
		TreeMap<Integer, Class<?>> byVersion = d_classes.get (name);
		Map.Entry<Integer, Class<?>> e = byVersion == null ? null : byVersion.higherEntry (d_fileVersion);
		return e == null ? null : e.getValue();
		}
	}
