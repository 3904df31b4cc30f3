/* Stand-in for the framework's geometry primitive (thunderheadeng.geometry.objs): a single face,
 * curve or point, itself a one-primitive geometry. */
package thunderheadeng.geometry.objs;

public interface IPrimitive extends IGeom
	{
	/** 1 face, 2 curve, 4 point. */
	byte getPrimType ();
	}
