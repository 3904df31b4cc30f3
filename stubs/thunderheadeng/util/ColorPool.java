/* Stand-in for the framework's colour pool (thunderheadeng.util): one shared instance per colour
   value. */
package thunderheadeng.util;

import java.awt.Color;
import java.util.concurrent.ConcurrentHashMap;

public final class ColorPool
	{
	private static final ConcurrentHashMap<Integer,Color> s_pool = new ConcurrentHashMap<>();

	private ColorPool()
		{
		}

	public static Color get (Color c)
		{
		return c == null ? null : s_pool.computeIfAbsent (c.getRGB(), k -> new Color (k, true));
		}
	}
