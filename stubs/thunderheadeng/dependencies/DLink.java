/* Stand-in for the framework's dependency tracking (thunderheadeng.dependencies): the kind of a
 * reference from one object to another. */
package thunderheadeng.dependencies;

public enum DLink
	{
	/** The source needs the target: when the target goes, the source goes too unless the reference is replaced. */
	STRONG,
	/** The source can do without the target: when the target goes, the reference is replaced (by null if nothing else). */
	WEAK,
	/** The source lies inside the target (e.g. a point in a room) and goes with it. */
	CONTAINED_BY
	}
