/* Stand-in for the framework's extrusion handle (thunderheadeng.geometry.manip): dragging moves
 * along a direction, and the geometry is rebuilt with the distance moved. */
package thunderheadeng.geometry.manip;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import thunderheadeng.geometry.Util3D;
import thunderheadeng.scene3d.navtools.SnapMode;
import thunderheadeng.scene3d.picking.IIsectFilter;
import thunderheadeng.scene3d.picking.ISnapConstraint;
import thunderheadeng.scene3d.picking.IsectInfo;
import thunderheadeng.util.Pair;

public abstract class AExtrudeHandle<T> implements IHandle
	{
	private final T d_geom;
	private T d_current;
	private Point3d d_start;

	protected AExtrudeHandle (T geom)
		{
		d_geom = geom;
		d_current = geom;
		}

	/** The geometry as last modified (the original before any move). */
	public T getManipGeom ()
		{
		return d_current;
		}

	protected abstract Vector3d getExtrudeDir (T geom);

	/** The geometry moved by t along the unit direction. */
	protected abstract T extrude (T geom, Vector3d extrudeDir, double t) throws ManipException;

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
		d_start = handleLoc == null ? null : new Point3d (handleLoc);
		d_current = d_geom;
		}

	@Override
	public Object modify (IsectInfo constraintInfo, Point3d newLoc) throws ManipException
		{
		Vector3d dir = new Vector3d (getExtrudeDir (d_geom));
		if (Util3D.safeNormalize (dir, 0) == 0)
			throw new ManipException ();
		if (d_start == null)
			d_start = new Point3d (newLoc);
		double t = Util3D.vector (d_start, newLoc).dot (dir);
		d_current = extrude (d_geom, dir, t);
		return d_current;
		}

	@Override
	public Object end ()
		{
		return d_current;
		}
	}
