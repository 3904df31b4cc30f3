/* Stand-in for the 3D scene framework's snap search mode (thunderheadeng.scene3d.navtools). */
package thunderheadeng.scene3d.navtools;

public enum SnapMode
	{
	/** Snap to anything. */
	UNFILTERED,
	/** Only hits the filter accepts. */
	FILTERED_ONE_PASS,
	/** Filtered hits first, then any hit when none passes. */
	FILTERED_TWO_PASS
	}
