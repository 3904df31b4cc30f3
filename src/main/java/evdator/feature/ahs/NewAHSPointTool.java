/*
 * Placement tool for AHS points that keeps its state in an AHSPointBuilder. Room-snapped cursor
 * locations go to the builder, and finishing the gesture creates the point if the builder is
 * valid. The builder's COMPLETED notice ends the tool, and reset, cancel and deactivate clear the
 * builder's placement. The tool is enabled only when the floors contain at least one
 * SchematicRoom.
 */
package evdator.feature.ahs;

import java.awt.Component;

import evdator.data.EvdatorData;
import evdator.data.schematics.geom.SchematicRoom;
import evdator.mv.ModelView;
import evdator.mv.tools.IConditionallyEnabledTool;
import evdator.mv.tools.RoomLocFunc;
import evdator.mv.tools.RoomSnapConstraint;
import evdator.mv.tools.EvdatorTool;

public class NewAHSPointTool extends EvdatorTool<AHSPointBuilder>
		implements IConditionallyEnabledTool {

	public NewAHSPointTool(ModelView mv) {
		super(mv, new RoomLocFunc<>((tool, locs) -> {
			// update the builder's location
			RoomSnapConstraint.Location loc = (RoomSnapConstraint.Location) locs.iterator().next();
			tool.props().setLocation(loc.room, loc.normal, loc.loc);
		}, (tool, comp) -> {
			// create the point on finish
			if (tool.props().isValid()) {
				tool.props().create(comp);
			}
		}, AHSPoint.getRoomFilter()));

		clearSnapInfo();
	}

	@Override
	protected void propsChanged(AHSPointBuilder props, Object arg) {

		// Completed. Finish tool.
		if (props().aPropChanged(AHSPointBuilder.COMPLETED)) {
			// finish() runs once create() has fired COMPLETED, so each successful placement ends
			// the tool.
			finish();
			return;
		}
	}

	@Override
	public void reset() {
		super.reset();
		props().reset();
	}

	@Override
	public boolean cancel() {
		props().cancel();
		return super.cancel();
	}

	@Override
	public void deactivate() {
		props().reset();
		super.deactivate();
	}

	@Override
	public boolean isEnabled(EvdatorData vd) {
		return !vd.floors.flatten(SchematicRoom.class).isEmpty();
	}
}
