/* Stand-in for the 3D scene framework's cursor tool (thunderheadeng.scene3d.navtools): attached to a component, it turns mouse
   input into a snap point (the objects picked on the cursor ray through the view, or else the ray itself, met with the function's
   snap constraint) and hands the events to its tool function. */
package thunderheadeng.scene3d.navtools;

import java.awt.Component;
import java.awt.Cursor;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import thunderheadeng.geometry.Plane3d;
import thunderheadeng.scene3d.nativebuffered.View;
import thunderheadeng.scene3d.picking.IIsectFilter;
import thunderheadeng.scene3d.picking.ISnapConstraint;
import thunderheadeng.scene3d.picking.IsectInfo;
import thunderheadeng.scene3d.picking.PlanarConstraint;
import thunderheadeng.util.Pair;

public class CursorTool implements MouseListener, MouseMotionListener
	{
	private static volatile int s_dragTolerance = 4;

	private final AToolFunction<? extends CursorTool> d_func;
	private final SnapPoint d_p1 = new SnapPoint();
	private Component d_comp;
	private View d_view;
	private boolean d_active;
	private int d_dragButton = MouseEvent.NOBUTTON;
	private java.awt.Point d_pressAt;
	private java.awt.Point d_mouseAt;

	public CursorTool (AToolFunction<? extends CursorTool> func) { d_func = func; }

	/** Mouse travel in pixels before a press counts as a drag. */
	public static void setDragTolerance (int pixels) { s_dragTolerance = pixels; }
	public static int getDragTolerance() { return s_dragTolerance; }

	@SuppressWarnings ("unchecked")
	private AToolFunction<CursorTool> func() { return (AToolFunction<CursorTool>) d_func; }

	public AToolFunction<? extends CursorTool> getFunction() { return d_func; }
	public SnapPoint getP1() { return d_p1; }
	public View getView() { return d_view; }
	public void setView (View view) { d_view = view; }
	public Component getAttachedComponent() { return d_comp; }
	public boolean isActive() { return d_active; }

	/** Horizontal plane through the origin. */
	public ISnapConstraint getDefaultConstraint() { return new PlanarConstraint (new Plane3d (0, 0, 1, 0)); }

	public void attach (Component comp)
		{
		detach();
		d_comp = comp;
		comp.addMouseListener (this);
		comp.addMouseMotionListener (this);
		Cursor c = func().getCursor (this);
		comp.setCursor (c != null ? c : Cursor.getDefaultCursor());
		}

	public void detach()
		{
		if (d_comp == null)
			return;
		d_comp.removeMouseListener (this);
		d_comp.removeMouseMotionListener (this);
		d_comp.setCursor (Cursor.getDefaultCursor());
		d_comp = null;
		}

	public void activate() { d_active = true; }

	public void deactivate()
		{
		d_active = false;
		reset();
		}

	public void reset()
		{
		d_dragButton = MouseEvent.NOBUTTON;
		d_pressAt = null;
		clearSnapInfo();
		}

	/** The operation completed. */
	public void finish() { reset(); }

	public boolean cancel()
		{
		reset();
		return true;
		}

	public void clearSnapInfo() { d_p1.clear(); }

	/** True while the given button (NOBUTTON: any button) is held since a press on the component. */
	public boolean isDragging (int button) { return d_dragButton != MouseEvent.NOBUTTON && (button == MouseEvent.NOBUTTON || button == d_dragButton); }

	public boolean dragAboveTolerance (int button)
		{
		return isDragging (button) && d_pressAt != null && d_mouseAt != null && d_pressAt.distance (d_mouseAt) > s_dragTolerance;
		}

	/** Meets the cursor ray with the snap constraint and keeps the result in P1: the objects the view picks on the ray, as the
	    constraint snaps them, or else the constraint's own hits on the ray. */
	protected void updateSnap (MouseEvent e)
		{
		d_mouseAt = e.getPoint();
		if (d_view == null)
			return;
		Point3d near = d_view.screenToWorld (new Point3d (e.getX(), e.getY(), 0));
		Point3d far = d_view.screenToWorld (new Point3d (e.getX(), e.getY(), 1));
		Vector3d dir = new Vector3d();
		dir.sub (far, near);
		if (dir.lengthSquared() == 0)
			return;
		dir.normalize();
		ISnapConstraint c = func().getSnapConstraint (this);
		if (c == null)
			c = getDefaultConstraint();
		Pair<Point3d, Collection<IsectInfo>> r = c.snapRay (() -> { }, dir, near, dir);
		List<IsectInfo> hits = snapHits (d_view.pick (e.getX(), e.getY()));
		Collection<IsectInfo> snaps = hits.isEmpty() ? List.of() : c.snapPoint (() -> { }, hits, dir);
		if (r != null)
			d_p1.referenceSnap = r.v1;
		d_p1.snaps = !snaps.isEmpty() ? snaps : r != null && r.v2 != null ? r.v2 : List.of();
		}

	/** The picked hits that the function's snap mode and filter let through; at the same depth points before edges before faces. */
	private List<IsectInfo> snapHits (List<IsectInfo> picked)
		{
		List<IsectInfo> hits = new ArrayList<>(picked);
		hits.sort ((a, b) -> Math.abs (a.prox.zDist() - b.prox.zDist()) > 1e-6 ? Double.compare (a.prox.zDist(), b.prox.zDist()) : a.searchType.compareTo (b.searchType));
		Pair<SnapMode, IIsectFilter> info = func().getSnapInfo (this);
		if (info == null || info.v1 == SnapMode.UNFILTERED)
			return hits;
		List<IsectInfo> passed = hits.stream().filter (info.v2::acceptIntersection).toList();
		return passed.isEmpty() && info.v1 == SnapMode.FILTERED_TWO_PASS ? hits : passed;
		}

	@Override
	public void mousePressed (MouseEvent e)
		{
		d_dragButton = e.getButton();
		d_pressAt = e.getPoint();
		updateSnap (e);
		func().mousePressed (this, e);
		}

	@Override
	public void mouseReleased (MouseEvent e)
		{
		updateSnap (e);
		func().mouseReleased (this, e);
		d_dragButton = MouseEvent.NOBUTTON;
		d_pressAt = null;
		}

	@Override
	public void mouseDragged (MouseEvent e)
		{
		updateSnap (e);
		func().mouseDragged (this, e);
		}

	@Override
	public void mouseMoved (MouseEvent e)
		{
		updateSnap (e);
		func().mouseMoved (this, e);
		}

	@Override public void mouseExited (MouseEvent e) { func().mouseExited (this, e); }
	@Override public void mouseEntered (MouseEvent e) { }
	@Override public void mouseClicked (MouseEvent e) { }
	}
