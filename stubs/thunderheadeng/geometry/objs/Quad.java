/* Stand-in for the framework's four-cornered face (thunderheadeng.geometry.objs). */
package thunderheadeng.geometry.objs;

import javax.vecmath.Point3d;

import thunderheadeng.geometry.objs.transform.TransformInfo;

public class Quad extends APolygon
	{
	private static final long serialVersionUID = 1L;

	public final Point3d p1, p2, p3, p4;

	public Quad (Point3d p1, Point3d p2, Point3d p3, Point3d p4)
		{
		this.p1 = new Point3d (p1);
		this.p2 = new Point3d (p2);
		this.p3 = new Point3d (p3);
		this.p4 = new Point3d (p4);
		}

	@Override
	public Point3d[][] getLoops ()
		{
		return new Point3d[][] { { p1, p2, p3, p4 } };
		}

	@Override
	public Quad transform (TransformInfo ti, int options)
		{
		if (ti.isIdentity ())
			return this;
		Point3d[] p = xform (ti.getMatrix (), new Point3d[] { p1, p2, p3, p4 });
		return new Quad (p[0], p[1], p[2], p[3]);
		}
	}
