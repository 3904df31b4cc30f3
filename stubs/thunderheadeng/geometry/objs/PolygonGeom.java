/* Stand-in for the framework's general polygon face (thunderheadeng.geometry.objs): an outer
 * loop and any number of holes. */
package thunderheadeng.geometry.objs;

import javax.vecmath.Point3d;

import thunderheadeng.geometry.objs.transform.TransformInfo;

public class PolygonGeom extends APolygon
	{
	private static final long serialVersionUID = 1L;

	private final Point3d[][] d_loops;

	public PolygonGeom (Point3d[][] loops)
		{
		d_loops = new Point3d[loops.length][];
		for (int i = 0; i < loops.length; i++)
			{
			d_loops[i] = new Point3d[loops[i].length];
			for (int j = 0; j < loops[i].length; j++)
				d_loops[i][j] = new Point3d (loops[i][j]);
			}
		}

	@Override
	public Point3d[][] getLoops ()
		{
		return d_loops;
		}

	@Override
	public PolygonGeom transform (TransformInfo ti, int options)
		{
		if (ti.isIdentity ())
			return this;
		Point3d[][] loops = new Point3d[d_loops.length][];
		for (int i = 0; i < loops.length; i++)
			loops[i] = xform (ti.getMatrix (), d_loops[i]);
		return new PolygonGeom (loops);
		}
	}
