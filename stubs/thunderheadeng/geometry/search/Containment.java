/* Stand-in for the framework's spatial search result (thunderheadeng.geometry.search): how a
 * searched object lies against a test region. */
package thunderheadeng.geometry.search;

public enum Containment
	{
	OUTSIDE (false),
	INTERSECTS (true),
	INSIDE (true);

	/** True when the object touches the region at all. */
	public final boolean positive;
	/** True when the object lies wholly outside the region. */
	public final boolean negative;

	private Containment (boolean positive)
		{
		this.positive = positive;
		this.negative = !positive;
		}
	}
