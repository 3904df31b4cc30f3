/* Stand-in for the framework's triangle face (thunderheadeng.geometry.objs). */
package thunderheadeng.geometry.objs;

import javax.vecmath.Point3d;

import thunderheadeng.geometry.objs.transform.TransformInfo;

public class Triangle extends APolygon
	{
	private static final long serialVersionUID = 1L;

	public final Point3d p1, p2, p3;

	public Triangle (Point3d p1, Point3d p2, Point3d p3)
		{
		this.p1 = new Point3d (p1);
		this.p2 = new Point3d (p2);
		this.p3 = new Point3d (p3);
		}

	@Override
	public Point3d[][] getLoops ()
		{
		return new Point3d[][] { { p1, p2, p3 } };
		}

	@Override
	public Triangle transform (TransformInfo ti, int options)
		{
		if (ti.isIdentity ())
			return this;
		Point3d[] p = xform (ti.getMatrix (), new Point3d[] { p1, p2, p3 });
		return new Triangle (p[0], p[1], p[2]);
		}
	}
