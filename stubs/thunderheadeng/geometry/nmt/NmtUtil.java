/* Stand-in for the framework's topology helpers (thunderheadeng.geometry.nmt): group id sets are
 * sorted int arrays. */
package thunderheadeng.geometry.nmt;

import java.util.Arrays;
import java.util.function.Predicate;
import java.util.stream.IntStream;

public final class NmtUtil
	{
	private NmtUtil ()
		{
		}

	public static boolean findGroup (int[] groups, int id)
		{
		if (groups == null)
			return false;
		for (int g : groups)
			if (g == id)
				return true;
		return false;
		}

	/** Accepts points inside a face or on its boundary. */
	public static Predicate<Model.PointClassify> acceptPointsOnFace ()
		{
		return c -> !c.outside;
		}

	static int[] union (int[] a, int[] b)
		{
		if (a == null || a.length == 0)
			return b == null ? new int[0] : b.clone ();
		if (b == null || b.length == 0 || Arrays.equals (a, b))
			return a.clone ();
		return IntStream.concat (Arrays.stream (a), Arrays.stream (b)).distinct ().sorted ().toArray ();
		}

	static int[] remove (int[] a, int[] ids)
		{
		return Arrays.stream (a).filter (g -> !findGroup (ids, g)).toArray ();
		}
	}
