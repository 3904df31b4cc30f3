/* Stand-in for the framework's infinite urn (thunderheadeng.util.stat): items drawn with replacement
   by fixed weights. */
package thunderheadeng.util.stat;

import java.io.Serializable;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import thunderheadeng.util.LinkedIdentityHashMap;

/**
 * Copies the weights into a LinkedIdentityHashMap when given that or an IdentityHashMap, else into
 * a LinkedHashMap.
 */
public class InfiniteUrn<T> implements IUrn<T>, Serializable
	{
	private static final long serialVersionUID = 1L;

	private final Map<T,Double> d_weights;

	public InfiniteUrn (Map<T,Double> weights)
		{
		d_weights = (weights instanceof IdentityHashMap || weights instanceof LinkedIdentityHashMap)
			? new LinkedIdentityHashMap<> (weights) : new LinkedHashMap<> (weights);
		}

	@Override
	public Map<T,Double> getWeights()
		{
		return Collections.unmodifiableMap (d_weights);
		}

	@Override
	public boolean equals (Object o)
		{
		return o instanceof InfiniteUrn<?> u && u.d_weights.equals (d_weights);
		}

	@Override
	public int hashCode()
		{
		return d_weights.hashCode();
		}

	@Override
	public String toString()
		{
		return "InfiniteUrn" + d_weights;
		}
	}
