package evdator.feature.flowpaths;

import evdator.Intl;
import evdator.actions.SelectObjectsWithin;
import evdator.data.schematics.geom.ISchematicRoom;
import evdator.gui.ContextMenuUtils;

/**
 * Selects the flow paths connected to the selected zones. Offered in the "Select Connected" context
 * menu and as a shortcut; enabled while a zone is selected.
 */
public class FindFlowpathForZoneAction extends SelectObjectsWithin<FlowPath, ISchematicRoom> {
	public FindFlowpathForZoneAction() {
		super(md -> md.getComponentData(FlowPathsFeature.GUID).flatten(FlowPath.class).stream(), ISchematicRoom.class,
			(obj, zones) -> zones.contains(obj.getStartZone()) || zones.contains(obj.getEndZone()), ContextMenuUtils.ContextMenuNode.SELECT_WITHIN_ZONE,
			Intl.intl("Select Flow Paths within Zone"), "selectFlowPathWithinZone");
	}
}
