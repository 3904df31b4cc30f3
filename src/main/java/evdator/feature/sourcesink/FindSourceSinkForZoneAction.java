package evdator.feature.sourcesink;

import evdator.Intl;
import evdator.actions.SelectObjectsWithin;
import evdator.data.schematics.geom.ISchematicRoom;
import evdator.gui.ContextMenuUtils;

/**
 * Selects the sources/sinks connected to the selected zones. Offered in the "Select Connected" context
 * menu and as a shortcut; enabled while a zone is selected.
 */
public class FindSourceSinkForZoneAction extends SelectObjectsWithin<SourceSink, ISchematicRoom> {
	public FindSourceSinkForZoneAction() {
		super(md -> md.getComponentData(SourceSinkFeature.GUID).flatten(SourceSink.class).stream(), ISchematicRoom.class,
			(obj, zones) -> zones.contains(obj.get(SourceSink.ROOM)), ContextMenuUtils.ContextMenuNode.SELECT_WITHIN_ZONE,
			Intl.intl("Select Sources/Sinks within Zone"), "selectSourceSinkWithinZone");
	}
}
