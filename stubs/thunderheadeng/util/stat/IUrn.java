/* Stand-in for the framework's urn interface (thunderheadeng.util.stat): a weighted collection of
   items to draw from. */
package thunderheadeng.util.stat;

import java.util.Map;
import java.util.stream.Stream;

public interface IUrn<T>
	{
	/** Each item with its share of the total weight. */
	Map<T,Double> getWeights();

	default Stream<T> stream()
		{
		return getWeights().keySet().stream();
		}
	}
