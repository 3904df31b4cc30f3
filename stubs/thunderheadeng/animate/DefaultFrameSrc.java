/* Stand-in for the framework's animation playback (thunderheadeng.animate): frames kept sorted by
 * time. */
package thunderheadeng.animate;

import java.util.Map;
import java.util.TreeMap;
import java.util.function.BiFunction;

import thunderheadeng.util.Pair;

public class DefaultFrameSrc<F> implements IFrameSrc<F>
	{
	private final TreeMap<Double, F> d_frames = new TreeMap<>();

	/** Sets the frame at time to fn(time, frame there now or null), like Map.compute. */
	public F computeFrame (double time, BiFunction<Double, ? super F, ? extends F> fn)
		{
		return d_frames.compute (time, fn);
		}

	@Override
	public InterpInfo<F> getFrames (double time)
		{
		Map.Entry<Double, F> lo = d_frames.floorEntry (time), hi = d_frames.ceilingEntry (time);
		if (lo == null && hi == null)
			return new InterpInfo<> (null, null, 0);
		if (lo == null)
			return new InterpInfo<> (hi.getValue(), hi.getValue(), 0);
		if (hi == null || hi.getKey().equals (lo.getKey()))
			return new InterpInfo<> (lo.getValue(), lo.getValue(), 0);
		return new InterpInfo<> (lo.getValue(), hi.getValue(), (time - lo.getKey()) / (hi.getKey() - lo.getKey()));
		}

	@Override
	public Pair<Double, Double> getTimeRange()
		{
		if (d_frames.isEmpty())
			return new Pair<> (Double.POSITIVE_INFINITY, Double.NEGATIVE_INFINITY);
		return new Pair<> (d_frames.firstKey(), d_frames.lastKey());
		}
	}
