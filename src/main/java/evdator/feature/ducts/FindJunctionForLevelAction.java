package evdator.feature.ducts;

import java.util.function.Function;
import java.util.stream.Stream;

import thunderheadeng.util.Events;
import thunderheadeng.util.IEventObserver;

import evdator.EvdatorApp;
import evdator.Intl;
import evdator.actions.SelectObjectsForLevel;
import evdator.data.EvdatorData;
import evdator.data.schematics.Floor;

/**
 * Selects the duct junctions within the selected levels.
 */
public class FindJunctionForLevelAction extends SelectObjectsForLevel<Junction> implements IEventObserver {

	public FindJunctionForLevelAction() {
		super(getAll(), Intl.intl("Select HVAC Junctions within Level"), "selectHvacJunctionWithinLevel");
	}

	private static Function<EvdatorData, ? extends Stream<? extends Junction>> getAll() {
		return (vd) -> vd.getComponentData(DuctObjectsData.GUID).flatten(Junction.class).stream();
	}

	@Override
	public void update(Events events) {
		EvdatorData vd = EvdatorApp.getApp().getData();
		// Enabled only while the selection contains a Floor.
		setEnabled(!vd.selection.isDeepEmpty(Floor.class));
	}
}
