/* Stand-in for the framework's finite urn (thunderheadeng.util.stat): items with counts; an urn made
   with no items is empty. */
package thunderheadeng.util.stat;

import java.io.Serializable;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

public class Urn<T> implements IUrn<T>, Serializable
	{
	private static final long serialVersionUID = 1L;

	private final LinkedHashMap<T,Integer> d_counts = new LinkedHashMap<>();

	public Urn()
		{
		}

	@Override
	public Map<T,Double> getWeights()
		{
		double total = 0;
		for (int n : d_counts.values())
			total += n;
		Map<T,Double> result = new LinkedHashMap<>();
		for (Map.Entry<T,Integer> e : d_counts.entrySet())
			result.put (e.getKey(), e.getValue() / total);
		return Collections.unmodifiableMap (result);
		}

	@Override
	public String toString()
		{
		return "Urn" + d_counts;
		}
	}
