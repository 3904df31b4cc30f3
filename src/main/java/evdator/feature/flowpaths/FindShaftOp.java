/*
 * Grows the selected vertical flow paths into their whole shaft with a breadth-first walk. Each
 * path reached contributes its two zones, and each zone not seen before queues every valid
 * vertical path that touches it. Ambient never contributes paths. The collected paths are then
 * selected under the label Select Shaft.
 */
package evdator.feature.flowpaths;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import thunderheadeng.util.Events;
import thunderheadeng.util.GroupedSequence;
import thunderheadeng.util.IEventObserver;

import evdator.EvdatorApp;
import evdator.Intl;
import evdator.actions.AMerlinOp;
import evdator.actions.ASelectionOp;
import evdator.actions.SelectionObserver;
import evdator.actions.UIHook;
import evdator.data.EvdatorData;
import evdator.data.schematics.geom.ISchematicRoom;
import evdator.feature.comps.IContextMenuItem;
import evdator.gui.ContextMenuUtils;

/**
 * Selects the shaft of the selected vertical flow paths: every vertical flow path reachable from
 * them through the zones they join (a stack of zones linked floor to ceiling).
 */
public class FindShaftOp extends AMerlinOp implements IContextMenuItem, IEventObserver {
	private final UIHook d_uiHook = new UIHook(this, Intl.intl("Select Sha&ft,-,Select the vertical flow paths that form a shaft with the selected ones"));

	public FindShaftOp() {
		setEnabled(false);
	}

	@Override
	public void update(Events events) {
		EvdatorData md = EvdatorApp.getAppData();
		if (md != null && (SelectionObserver.isSelectionEvent(events) || events.isAffected(FlowPath.class)))
			setEnabled(md.selection.flatten(FlowPath.class).stream().anyMatch(FlowPath::isVerticalPath));
	}

	@Override
	public void run(EvdatorApp app, EvdatorData md) {
		FlowPathRoot root = md.getComponentData(FlowPathsFeature.GUID);
		// Only valid vertical paths are candidates for growing. The seeds are not checked for
		// validity, so a selected vertical path enters the shaft either way.
		List<FlowPath> vertical = root.flatten(FlowPath.class).stream()
			.filter(fp -> fp.isVerticalPath() && fp.isValid())
			.toList();
		Deque<FlowPath> open = new ArrayDeque<>();
		md.selection.flatten(FlowPath.class).stream().filter(FlowPath::isVerticalPath).forEach(open::add);

		Set<FlowPath> shaft = new LinkedHashSet<>();
		Set<ISchematicRoom> zones = new LinkedHashSet<>();
		while (!open.isEmpty()) {
			FlowPath fp = open.pop();
			// A path may be queued once per zone it shares; the set skips repeats, so each path is
			// expanded once.
			if (!shaft.add(fp))
				continue;
			for (ISchematicRoom zone : List.of(fp.getStartZone(), fp.getEndZone())) {
				// ambient ends the shaft
				if (zone == FlowPath.AMBIENT_ZONE || !zones.add(zone))
					continue;
				// Example: path A joins zones 1 and 2, and B joins 2 and 3. Seeding A opens zones
				// 1 and 2, which queues B. B then opens zone 3, and zone 2 is not scanned again.
				for (FlowPath other : vertical)
					if (other.getStartZone() == zone || other.getEndZone() == zone)
						open.add(other);
			}
		}
		// The LinkedHashSet keeps discovery order, with the seeds first.
		ASelectionOp.select(md, Intl.intl("Select Shaft"), shaft);
	}

	@Override
	public void addContextMenuItem(GroupedSequence root) {
		root.getNode(ContextMenuUtils.ContextMenuNode.ENABLE_SELECT.id).add(d_uiHook);
	}
}
