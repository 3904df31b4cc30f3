/*
 * Places a new duct junction by mouse: a tool function snaps the cursor to a horizontal plane set
 * by the active floor's working height plus the builder's Z offset, and writes the snapped point
 * and the room found there into the shared JunctionBuilder. A left release creates the junction
 * only after at least one successful snap, and a right release cancels the tool. When the builder
 * reports a change to COMPLETED, the tool finishes. Reset, cancel and deactivate each pass through
 * to the builder.
 */
package evdator.feature.ducts;

import java.awt.Cursor;
import java.awt.event.MouseEvent;
import java.util.Collection;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import thunderheadeng.geometry.Plane3d;
import thunderheadeng.scene3d.navtools.AToolFunction;
import thunderheadeng.scene3d.picking.ISnapConstraint;
import thunderheadeng.scene3d.picking.IsectInfo;
import thunderheadeng.scene3d.picking.PlanarConstraint;
import thunderheadeng.scene3d.tools.constraint.OffsetPointConstraint;

import evdator.EvdatorApp;
import evdator.geom.GeomUtil;
import evdator.geom.Geometry;
import evdator.mv.ModelView;
import evdator.mv.tools.EvdatorTool;

public class NewJunctionTool extends EvdatorTool<JunctionBuilder> {
	public NewJunctionTool(ModelView mv)
	{
		super(mv, new Func());
	}
	
	private static class Func extends AToolFunction<NewJunctionTool>
	{
		/**
		 * Set only when updateLocation found a snap, and cleared after a junction is created, so a
		 * left click before any snap creates nothing.
		 */
		private boolean d_p0Set = false;
		
		@Override
		public ISnapConstraint getSnapConstraint(NewJunctionTool tool)
		{
			// Offset and working height are both read in the model length unit; e.g. working Z 3.0
			// and offset 0.5 give a plane constant of -3.5.
			double offset = tool.props().get(JunctionBuilder.Z_OFFSET).get(Geometry.LENGTH_UNIT);
			double workingZ = EvdatorApp.getAppData().floors.getActive().getWorkingZ().get(Geometry.LENGTH_UNIT);
			PlanarConstraint backupConstraint = new PlanarConstraint(new Plane3d(0, 0, 1, -workingZ - offset));
			return new OffsetPointConstraint(backupConstraint, new Vector3d(0, 0, offset));
		}
		
		@Override
		public Cursor getCursor(NewJunctionTool tool)
		{
			return null;
		}
		
		@Override
		public void mouseMoved(NewJunctionTool tool, MouseEvent e)
		{
			updateLocation(tool);
		}
		
		@Override
		public void mousePressed(NewJunctionTool tool, MouseEvent e)
		{
			if (e.getButton() != MouseEvent.BUTTON1) return;
			updateLocation(tool);
		}
		
		@Override
		public void mouseReleased(NewJunctionTool tool, MouseEvent e)
		{
			// Right button cancels the whole tool, not only the builder.
			if (e.getButton() == MouseEvent.BUTTON3) {
				tool.cancel();
				return;
			}
			if (d_p0Set && e.getButton() == MouseEvent.BUTTON1) {
				tool.props().create(e.getComponent());
				d_p0Set = false;
				return;
			}
		}
		
		@Override
		public void mouseDragged(NewJunctionTool tool, MouseEvent e)
		{
			updateLocation(tool);
		}
		
		private void updateLocation(NewJunctionTool tool)
		{
			Collection<IsectInfo> isects = tool.getP1().getFinalSnaps();
			if (!isects.isEmpty()) {
				Point3d loc = isects.iterator().next().isectPoint;
				tool.props().setLocation(loc);
				
				// Uses a no-op progress callback and the junction room filter; a null result
				// leaves the junction without a room.
				GeomUtil.ZoneLocation zone = GeomUtil.findZone(EvdatorApp.getAppData(), () -> {}, Junction.getRoomFilter(), loc);
				tool.props().set(Junction.ROOM, zone != null ? zone.zone() : null);
				
				d_p0Set = true;
			} else {
				// With no snap, the location falls back to the raw reference point and the room is
				// cleared.
				tool.props().setLocation(tool.getP1().referenceSnap);
				tool.props().set(Junction.ROOM, null);
			}
		}
	}

	@Override
	protected void propsChanged(JunctionBuilder props, Object arg)
	{
		// Finishing here, not in mouseReleased, means the tool ends only once the builder reports
		// completion.
		if (props().aPropChanged(JunctionBuilder.COMPLETED)) {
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
		// The builder is cancelled before the base tool so its pending state is cleared first.
		props().cancel();
		
		return super.cancel();
	}
	
	@Override
	public void deactivate()
	{
		props().reset();
		
		super.deactivate();
	}
}
