/* Stand-in for the 3D scene framework's click history of a tool (thunderheadeng.scene3d.tools): hover points and committed
   (clicked) points, each with the snap state it had, told to listeners as they come. */
package thunderheadeng.scene3d.tools;

import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.List;

import javax.vecmath.Point3d;

import thunderheadeng.scene3d.navtools.CursorTool;
import thunderheadeng.scene3d.navtools.SnapPoint;

public class MouseHistory
	{
	public interface IListener
		{
		void pointAdded (MouseHistory history, Point p);
		void mouseLost (MouseHistory history);
		}

	/** One cursor point: its location, whether it was clicked, and the snap state then. */
	public static final class Point
		{
		public final Point3d p;
		public final boolean committed;
		public final SnapPoint snap;

		public Point (Point3d p, boolean committed, SnapPoint snap)
			{
			this.p = p;
			this.committed = committed;
			this.snap = snap;
			}
		}

	private final List<IListener> d_listeners = new ArrayList<>();
	private final List<Point> d_committed = new ArrayList<>();
	private boolean d_pressed;

	public void addListener (IListener l) { d_listeners.add (l); }
	public void removeListener (IListener l) { d_listeners.remove (l); }

	public int committedSize() { return d_committed.size(); }
	public List<Point> getCommittedHistory() { return List.copyOf (d_committed); }

	public void reset()
		{
		d_committed.clear();
		d_pressed = false;
		}

	private void add (SnapPoint snap, boolean committed)
		{
		SnapPoint s = snap.copy();
		Point3d loc = s.getFinalSnapLocation();
		Point p = new Point (loc != null ? new Point3d (loc) : new Point3d (s.referenceSnap), committed, s);
		if (committed)
			d_committed.add (p);
		for (IListener l : new ArrayList<> (d_listeners))
			l.pointAdded (this, p);
		}

	public void mousePressed (CursorTool tool, MouseEvent e, SnapPoint snap)
		{
		d_pressed = e.getButton() == MouseEvent.BUTTON1;
		}

	/** A left-button release commits the point. */
	public void mouseReleased (CursorTool tool, MouseEvent e, SnapPoint snap)
		{
		if (d_pressed && e.getButton() == MouseEvent.BUTTON1)
			add (snap, true);
		d_pressed = false;
		}

	public void mouseDragged (CursorTool tool, MouseEvent e, SnapPoint snap) { add (snap, false); }

	public void mouseMoved (CursorTool tool, MouseEvent e, SnapPoint snap) { add (snap, false); }

	public void mouseExited (MouseEvent e)
		{
		for (IListener l : new ArrayList<> (d_listeners))
			l.mouseLost (this);
		}
	}
