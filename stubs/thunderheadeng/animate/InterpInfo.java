/* Stand-in for the framework's animation playback (thunderheadeng.animate): the two frames around
 * an animation time and where the time lies between them (0 at frame1, 1 at frame2). */
package thunderheadeng.animate;

public record InterpInfo<F>(F frame1, F frame2, double interpT)
	{
	}
