/* Stand-in for the framework's animation playback (thunderheadeng.animate): frames of type F at
 * given times. */
package thunderheadeng.animate;

import thunderheadeng.util.Pair;

public interface IFrameSrc<F>
	{
	/** The frames around time; before the first or after the last frame both are that frame. */
	InterpInfo<F> getFrames (double time);

	/** The first and last frame time (+inf, -inf when there are no frames). */
	Pair<Double, Double> getTimeRange();
	}
