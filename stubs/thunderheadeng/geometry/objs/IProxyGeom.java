/* Stand-in for the framework's wrapping geometry (thunderheadeng.geometry.objs): geometry that
 * stands for a base geometry. */
package thunderheadeng.geometry.objs;

public interface IProxyGeom extends IGeom
	{
	IGeom getBase ();
	}
