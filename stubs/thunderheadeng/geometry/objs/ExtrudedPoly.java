/* Stand-in for the framework's extruded polygon (thunderheadeng.geometry.objs): a base polygon
 * swept along a vector. Faces: 0 the base, 1 the top, then one side quad per base edge. */
package thunderheadeng.geometry.objs;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import thunderheadeng.geometry.Util3D;
import thunderheadeng.geometry.objs.transform.TransformInfo;
import thunderheadeng.geometry.search.Containment;
import thunderheadeng.geometry.search.IResult;

public class ExtrudedPoly extends AGeom
	{
	private static final long serialVersionUID = 1L;

	public final Point3d[] base;
	public final Vector3d extrusion;

	public ExtrudedPoly (Point3d[] base, Vector3d extrusion)
		{
		this.base = base.clone ();
		this.extrusion = new Vector3d (extrusion);
		}

	@Override
	public boolean isShell ()
		{
		return true;
		}

	@Override
	public void getAll (IResult<? super IPrimitive> result)
		{
		int n = base.length;
		if (n < 3)
			return;
		Point3d[] top = new Point3d[n], rev = new Point3d[n];
		for (int i = 0; i < n; i++)
			{
			top[i] = Util3D.add (base[i], extrusion);
			rev[i] = base[n - 1 - i];
			}
		// the base faces away from the extrusion, the top along it
		boolean along = new PolygonGeom (new Point3d[][] { base }).getPlane (true).getNormal ().dot (extrusion) > 0;
		result.mark (new PolygonGeom (new Point3d[][] { along ? rev : base }), Containment.INSIDE);
		Point3d[] topRev = new Point3d[n];
		for (int i = 0; i < n; i++)
			topRev[i] = top[n - 1 - i];
		result.mark (new PolygonGeom (new Point3d[][] { along ? top : topRev }), Containment.INSIDE);
		for (int i = 0; i < n; i++)
			{
			int j = (i + 1) % n;
			result.mark (along ? new Quad (base[i], base[j], top[j], top[i]) : new Quad (base[j], base[i], top[i], top[j]), Containment.INSIDE);
			}
		}

	@Override
	public IGeom transform (TransformInfo ti, int options)
		{
		if (ti.isIdentity ())
			return this;
		Point3d[] b = new Point3d[base.length];
		for (int i = 0; i < b.length; i++)
			b[i] = Util3D.xform (ti.getMatrix (), base[i]);
		return new ExtrudedPoly (b, Util3D.xform (ti.getMatrix (), extrusion));
		}
	}
