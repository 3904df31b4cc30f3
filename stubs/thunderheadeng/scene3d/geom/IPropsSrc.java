/* Stand-in for the 3D scene framework's per-primitive display props source (thunderheadeng.scene3d.geom). */
package thunderheadeng.scene3d.geom;

public interface IPropsSrc
	{
	/** Props of the primitive at the given index. */
	IPrimProps get (int offset);

	/** Number of primitives from offset on (at most maxCount) that share the props at offset. */
	int getUniformCount (int offset, int maxCount);
	}
