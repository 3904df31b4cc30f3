/* Stand-in for the 3D scene framework's handle manager (thunderheadeng.scene3d.manip): the handles of the object being edited,
   and one drag of a handle at a time (begin, manip, end), whose result goes to the commit handler. */
package thunderheadeng.scene3d.manip;

import java.util.Collection;
import java.util.List;
import java.util.function.BiConsumer;

import javax.vecmath.Point3d;

import thunderheadeng.geometry.manip.IHandle;
import thunderheadeng.geometry.manip.ManipException;
import thunderheadeng.scene3d.picking.ISnapConstraint;
import thunderheadeng.scene3d.picking.IsectInfo;

public class HandleMgr
	{
	/** Display-filter type of handle displays. */
	public static final Class<HandleGroup> FILTER_TYPE = HandleGroup.class;

	private HandleGroup d_group = new HandleGroup (null, List.of());
	private BiConsumer<Object, Object> d_commitHandler = (src, result) -> { };
	private IHandle d_active;
	private ISnapConstraint d_constraint;
	private Point3d d_begin;
	private Point3d d_last;
	private Object d_result;
	private boolean d_modified;

	/** Receives the source object and the handle's end result of each committed drag. */
	public void setCommitHandler (BiConsumer<Object, Object> handler) { d_commitHandler = handler; }

	/** Shows the handles of source (none for null); ends a drag in progress without committing it. */
	public void setHandles (Object source, Collection<? extends IHandle> handles)
		{
		if (isModifying())
			end (false);
		d_group = new HandleGroup (source, handles);
		}

	public HandleGroup getHandleGroup() { return d_group; }
	public Collection<IHandle> getCurrentHandles() { return d_group.getHandles(); }
	public Object getCurrentSourceObj() { return d_group.getSource(); }

	public void begin (IHandle handle, Point3d loc)
		{
		d_active = handle;
		d_constraint = handle.getConstraint (loc);
		handle.begin (loc, d_constraint);
		d_begin = new Point3d (loc);
		d_last = null;
		d_result = null;
		d_modified = false;
		}

	public void manip (IsectInfo constraintInfo, Point3d p) throws ManipException
		{
		if (d_active == null)
			return;
		d_result = d_active.modify (constraintInfo, p);
		d_last = new Point3d (p);
		d_modified = true;
		}

	/** Ends the drag; with commit, a modified result goes to the commit handler. */
	public void end (boolean commit)
		{
		if (d_active == null)
			return;
		Object result = d_active.end();
		if (result != null)
			d_result = result;
		boolean apply = commit && d_modified;
		Object source = d_group.getSource(), value = d_result;
		d_active = null;
		d_constraint = null;
		d_begin = null;
		d_last = null;
		d_result = null;
		d_modified = false;
		if (apply)
			d_commitHandler.accept (source, value);
		}

	public boolean isModifying() { return d_active != null; }
	public boolean isModifying (Object obj) { return isModifying() && obj != null && obj == d_group.getSource(); }
	public boolean isModified() { return d_modified; }
	public IHandle getActiveHandle() { return d_active; }
	public ISnapConstraint getManipConstraint() { return d_constraint; }
	public Point3d getManipBegin() { return d_begin; }
	public Point3d getManipLast() { return d_last; }
	}
