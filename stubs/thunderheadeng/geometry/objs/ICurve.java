/* Stand-in for the framework's curve primitive (thunderheadeng.geometry.objs). */
package thunderheadeng.geometry.objs;

public interface ICurve extends IPrimitive
	{
	/** Line segments (a line mesh) within error of the curve. */
	Mesh getSegments (double error);
	}
