/* Stand-in for the framework's cyclic surrogate interface (thunderheadeng.util): value comparison of
   object graphs that may refer back to themselves; comparedSet holds the pairs already under
   comparison. */
package thunderheadeng.util;

import java.util.HashSet;

public interface ICyclicSurrogate extends ISurrogate
	{
	boolean cyclicEquals (Object other, HashSet<UnorderedPair<Object,Object>> comparedSet);
	}
