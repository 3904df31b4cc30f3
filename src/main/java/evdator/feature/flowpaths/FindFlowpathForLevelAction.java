package evdator.feature.flowpaths;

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
 * Selects the flow paths within the selected levels.
 */
public class FindFlowpathForLevelAction extends SelectObjectsForLevel<FlowPath> implements IEventObserver {

	public FindFlowpathForLevelAction() {
		super(getAll(), Intl.intl("Select Flow Paths within Level"), "selectFlowPathWithinLevel");
	}

	private static Function<EvdatorData, ? extends Stream<? extends FlowPath>> getAll() {
		return (vd) -> vd.getComponentData(FlowPathsFeature.GUID).flatten(FlowPath.class).stream();
	}

	@Override
	public void update(Events events) {
		EvdatorData vd = EvdatorApp.getApp().getData();
		// Enabled only while the selection contains a Floor.
		setEnabled(!vd.selection.isDeepEmpty(Floor.class));
	}
}
