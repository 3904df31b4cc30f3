package evdator.feature.sourcesink;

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
 * Selects the sources/sinks within the selected levels.
 */
public class FindSourceSinkForLevelAction extends SelectObjectsForLevel<SourceSink> implements IEventObserver {

	public FindSourceSinkForLevelAction() {
		super(getAll(), Intl.intl("Select Sources/Sinks within Level"), "selectSourceSinkWithinLevel");
	}

	private static Function<EvdatorData, ? extends Stream<? extends SourceSink>> getAll() {
		return (vd) -> vd.getComponentData(SourceSinkFeature.GUID).flatten(SourceSink.class).stream();
	}

	@Override
	public void update(Events events) {
		EvdatorData vd = EvdatorApp.getApp().getData();
		// Enabled only while the selection contains a Floor.
		setEnabled(!vd.selection.isDeepEmpty(Floor.class));
	}
}
