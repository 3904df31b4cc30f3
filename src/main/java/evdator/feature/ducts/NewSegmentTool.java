/*
 * Draws a duct segment by clicking points on a horizontal plane whose height is the builder's
 * waypoint Z location, preferring snaps onto existing junctions, segments and waypoints. Mouse
 * moves tell the SegmentBuilder what is under the cursor, and each left release asks it to commit
 * that location; when the builder reports the segment finished, it is created and the tool
 * finishes. A right release cancels only the builder's current segment. The tool is enabled only
 * when the project has at least one duct flow element and at least one junction.
 */
package evdator.feature.ducts;

import java.awt.Cursor;
import java.awt.event.MouseEvent;
import java.util.Collection;
import java.util.function.Function;

import javax.vecmath.Matrix4d;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import thunderheadeng.geometry.Plane3d;
import thunderheadeng.scene3d.navtools.AToolFunction;
import thunderheadeng.scene3d.picking.ISnapConstraint;
import thunderheadeng.scene3d.picking.IsectInfo;
import thunderheadeng.scene3d.picking.PlanarConstraint;
import thunderheadeng.util.theUtil;

import evdator.data.EvdatorData;
import evdator.geom.Geometry;
import evdator.mv.ModelView;
import evdator.mv.tools.IConditionallyEnabledTool;
import evdator.mv.tools.EvdatorTool;

public class NewSegmentTool extends EvdatorTool<SegmentBuilder> implements IConditionallyEnabledTool
{
	public NewSegmentTool(ModelView mv)
	{
		// The Z of the snap plane is read again from the builder on every call, so edits to the
		// waypoint Z in the panel move the plane.
		super(mv, new SegmentFunc<>(tool ->
			tool.props().get(SegmentBuilder.WAYPOINT_Z_LOCATION).get(Geometry.LENGTH_UNIT)));
	}

	@Override
	protected void propsChanged(SegmentBuilder props, Object arg)
	{
		if (props().aPropChanged(SegmentBuilder.COMPLETED)) {
			// Reset runs before finish so the builder is cleared as the tool ends.
			reset();
			finish();
		}
	}
	
	@Override
	public void reset()
	{
		super.reset();
		props().reset();
	}
	
	@Override
	public boolean cancel()
	{
		props().cancel();
		return super.cancel();
	}
	
	@Override
	public void activate()
	{
		super.activate();
		
		// The value editor needs the component the tool is attached to, so it is set up only after
		// the base activation.
		props().initValueEditor(getAttachedComponent());
		props().d_valueEditor.attach();
	}
	
	@Override
	public void deactivate()
	{
		// Reset and detach happen before the base deactivation, while the component is still
		// attached.
		props().reset();
		props().d_valueEditor.detach();

		super.deactivate();
	}

	@Override
	public boolean isEnabled(EvdatorData vd)
	{
		return !vd.getComponentData(DuctFlowElementData.GUID).flatten(DuctFlowElement.class).isEmpty()
				&& !vd.getComponentData(DuctObjectsData.GUID).flatten(Junction.class).isEmpty();
	}
	
	private static class DuctConstraint extends PlanarConstraint
	{
		public DuctConstraint(Plane3d plane)
		{
			super(plane);
		}

		@Override
		public Collection<IsectInfo> snapPoint(Runnable validateProgress, Collection<IsectInfo> snaps,
				Vector3d projectionDir)
		{
			// Progress validation runs once per snap examined; only snaps whose object is a
			// junction, segment or waypoint are kept.
			Collection<IsectInfo> ductSnaps = theUtil.preFilter(snaps, IsectInfo.class, snap -> {
				validateProgress.run();
				return snap.obj instanceof Junction
						|| snap.obj instanceof Segment
						|| snap.obj instanceof SegmentWaypoint;
			});
			
			// Any duct snap wins; otherwise the point is projected onto the plane.
			if (!ductSnaps.isEmpty()) return ductSnaps;
			
			return super.snapPoint(validateProgress, snaps, projectionDir);
		}

		public ISnapConstraint transform(Matrix4d xform)
		{
			// not implemented for this class
			return this;
		}
	}
	
	private static class SegmentFunc<T extends NewSegmentTool> extends AToolFunction<T>
	{
		private final Function<T, Double> d_getZ;
		
		public SegmentFunc(Function<T, Double> getZ)
		{
			d_getZ = getZ;
		}
		
		@Override
		public Cursor getCursor(NewSegmentTool tool)
		{
			return null;
		}
		
		@Override
		public ISnapConstraint getSnapConstraint(T tool)
		{
			// The plane has normal +Z and passes through (0, 0, z); e.g. a waypoint Z of 2.5 gives
			// the plane z = 2.5.
			return new DuctConstraint(
					new Plane3d(new Vector3d(0, 0, 1), new Point3d(0, 0, d_getZ.apply(tool)))
			);
		}
		
		@Override
		public void mousePressed(T tool, MouseEvent e)
		{
		}
		
		@Override
		public void mouseReleased(T tool, MouseEvent e)
		{
			switch (e.getButton()) {
			case MouseEvent.BUTTON1:
				// commitLoc returns true once the builder holds a complete segment; until then
				// each click just adds a point.
				boolean finished = tool.props().commitLoc();
				
				if (finished) {
					tool.props().create(e.getComponent());
					tool.finish();
				}
				break;
				
			case MouseEvent.BUTTON3:
				// Only the builder is cancelled, so the tool stays active for a new segment.
				tool.props().cancel();
				break;
			}
		}
		
		@Override
		public void mouseDragged(T tool, MouseEvent e)
		{
		}
		
		@Override
		public void mouseMoved(T tool, MouseEvent e)
		{
			updateLocation(tool);
		}
		
		private void updateLocation(T tool)
		{
			// Press and drag do nothing, so hovering is refreshed only on mouse moves.
			Collection<IsectInfo> isects = tool.getP1().getFinalSnaps();
			if (!isects.isEmpty()) {
				IsectInfo isect = isects.iterator().next();
				
				// Hovering a junction returns early and keeps the previous hovering point.
				if (isect.obj instanceof Junction) {
					Junction junc = (Junction)isect.obj; 
					tool.props().setHoveringJunction(junc);
					return;
				}
				
				tool.props().setHoveringPoint(isect.isectPoint);
				tool.props().setHoveringJunction(null);
			}
			
			// Also runs when there is no snap, so the hovering point keeps its last value and only
			// the junction is cleared.
			tool.props().setHoveringJunction(null);
		}
	}
}
