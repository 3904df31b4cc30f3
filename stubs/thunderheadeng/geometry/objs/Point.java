/* Stand-in for the framework's point primitive (thunderheadeng.geometry.objs). Its default handle
 * moves it freely; subclasses keep their kind through newPoint. */
package thunderheadeng.geometry.objs;

import java.util.function.Consumer;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import thunderheadeng.geometry.AABox;
import thunderheadeng.geometry.Util3D;
import thunderheadeng.geometry.manip.IHandle;
import thunderheadeng.geometry.manip.IManipulatable;
import thunderheadeng.geometry.objs.node.GeomNodeUtil;
import thunderheadeng.geometry.objs.node.IGeomNode;
import thunderheadeng.geometry.objs.transform.TransformInfo;
import thunderheadeng.geometry.search.ITest;
import thunderheadeng.scene3d.navtools.SnapMode;
import thunderheadeng.scene3d.picking.IIsectFilter;
import thunderheadeng.scene3d.picking.ISnapConstraint;
import thunderheadeng.scene3d.picking.IsectInfo;
import thunderheadeng.util.Pair;

public class Point extends APrimitive implements IManipulatable
	{
	private static final long serialVersionUID = 1L;

	public final Point3d loc;

	public Point (Point3d loc)
		{
		this.loc = new Point3d (loc);
		}

	/** A point of the same kind at loc. */
	public Point newPoint (Point3d loc)
		{
		return new Point (loc);
		}

	@Override
	public byte getPrimType ()
		{
		return 4;
		}

	@Override
	protected Point3d[] corners ()
		{
		return new Point3d[] { loc };
		}

	@Override
	public IGeom transform (TransformInfo ti, int options)
		{
		return ti.isIdentity () ? this : newPoint (Util3D.xform (ti.getMatrix (), loc));
		}

	@Override
	protected void pickPrim (IIsectCollector isects, Object source, int primIx, Point3d rayBegin, Vector3d rayDirN, double maxDist,
		ITest<AABox> tester)
		{
		if (tester == null || tester.test (new AABox (loc)).positive)
			isects.addNonFace (source, new Point3d (loc), (byte) 4, primIx);
		}

	@Override
	public void generateManipHandles (Consumer<? super IHandle> handles)
		{
		handles.accept (new MoveHandle (this));
		}

	private static class MoveHandle implements IHandle
		{
		private Point d_point;

		MoveHandle (Point p)
			{
			d_point = p;
			}

		@Override
		public IGeomNode getGeom ()
			{
			return GeomNodeUtil.newNode (d_point);
			}

		@Override
		public Pair<SnapMode,IIsectFilter> getPickFilter ()
			{
			return null;
			}

		@Override
		public ISnapConstraint getConstraint (Point3d handleLoc)
			{
			return null;
			}

		@Override
		public void begin (Point3d handleLoc, ISnapConstraint constraint)
			{
			}

		@Override
		public Object modify (IsectInfo constraintInfo, Point3d newLoc)
			{
			d_point = d_point.newPoint (newLoc);
			return d_point;
			}

		@Override
		public Object end ()
			{
			return d_point;
			}
		}
	}
