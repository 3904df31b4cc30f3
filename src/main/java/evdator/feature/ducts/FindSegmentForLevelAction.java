/*
 * Action that offers every Segment in the model to the base class for selection by level. It
 * listens for events and is enabled only while the selection holds at least one Floor.
 */
package evdator.feature.ducts;

import java.util.function.Function;
import java.util.stream.Stream;

import thunderheadeng.util.Events;
import thunderheadeng.util.IEventObserver;

import evdator.Intl;
import evdator.EvdatorApp;
import evdator.actions.SelectObjectsForLevel;
import evdator.data.EvdatorData;
import evdator.data.schematics.Floor;
import evdator.util.MerlinUtil;

public class FindSegmentForLevelAction
	extends SelectObjectsForLevel<Segment>
	implements IEventObserver {
	
	public FindSegmentForLevelAction() {
		super( getAll(), Intl.intl("Select HVAC Segments within Level"), "selectHvacSegmentWithinLevel" );
	}
	
	/**
	 * This is static because it is passed to the super constructor before the instance exists. It
	 * flattens the model's children into Segments.
	 */
	private static Function<EvdatorData, ? extends Stream<? extends Segment>> getAll() {
		return (vd) -> MerlinUtil.flatten( vd.getChildren(), Segment.class ).stream();
	}
	
	@Override
	public void update(Events events) {
		EvdatorData vd = EvdatorApp.getApp().getData();
		// Re-checked on each event batch from the app data, not from the events themselves.
		setEnabled( !vd.selection.isDeepEmpty( Floor.class ) );
	}
}
