/* Stand-in for the framework's manipulation handle (thunderheadeng.geometry.manip): a draggable
 * part of a geometry. modify and end return the changed geometry (an IGeom or IGeomNode). */
package thunderheadeng.geometry.manip;

import javax.vecmath.Point3d;

import thunderheadeng.geometry.objs.node.IGeomNode;
import thunderheadeng.scene3d.navtools.SnapMode;
import thunderheadeng.scene3d.picking.IIsectFilter;
import thunderheadeng.scene3d.picking.ISnapConstraint;
import thunderheadeng.scene3d.picking.IsectInfo;
import thunderheadeng.util.Pair;

public interface IHandle
	{
	/** The handle's own shape, where it is drawn and picked. */
	IGeomNode getGeom ();

	/** How picks snap while dragging, or null for the default. */
	Pair<SnapMode,IIsectFilter> getPickFilter ();

	/** Where the handle may go, or null when it is free. */
	ISnapConstraint getConstraint (Point3d handleLoc);

	void begin (Point3d handleLoc, ISnapConstraint constraint);

	Object modify (IsectInfo constraintInfo, Point3d newLoc) throws ManipException;

	Object end ();
	}
