package evdator.feature.ducts;

import evdator.Intl;
import evdator.actions.SelectObjectsWithin;
import evdator.data.schematics.geom.ISchematicRoom;
import evdator.gui.ContextMenuUtils;

/**
 * Selects the duct junctions connected to the selected zones. Offered in the "Select Connected" context
 * menu and as a shortcut; enabled while a zone is selected.
 */
public class FindJunctionForZoneAction extends SelectObjectsWithin<Junction, ISchematicRoom> {
	public FindJunctionForZoneAction() {
		super(md -> md.getComponentData(DuctObjectsData.GUID).flatten(Junction.class).stream(), ISchematicRoom.class,
			(obj, zones) -> zones.contains(obj.get(Junction.ROOM)), ContextMenuUtils.ContextMenuNode.SELECT_WITHIN_ZONE,
			Intl.intl("Select HVAC Junctions within Zone"), "selectHvacJunctionWithinZone");
	}
}
