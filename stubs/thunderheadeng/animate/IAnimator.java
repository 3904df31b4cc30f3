/* Stand-in for the framework's animation playback (thunderheadeng.animate): something that shows
 * the state of a playback session. */
package thunderheadeng.animate;

import thunderheadeng.util.Pair;

public interface IAnimator
	{
	/** Shows the session's current time; true when it did so. */
	boolean update (IAnimSession session);

	/** The first and last time this animator has frames for (first > last when it has none). */
	Pair<Double, Double> getTimeRange();
	}
