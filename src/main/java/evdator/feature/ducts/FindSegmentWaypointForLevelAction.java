/*
 * Action that hands every SegmentWaypoint in the model to the base class for selection by level.
 * As an event observer, it turns itself on only while some Floor is selected.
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

public class FindSegmentWaypointForLevelAction
	extends SelectObjectsForLevel<SegmentWaypoint>
	implements IEventObserver {
	
	public FindSegmentWaypointForLevelAction() {
		super( getAll(), Intl.intl("Select HVAC Waypoints within Level"), "selectHvacWaypointsWithinLevel" );
	}
	
	/**
	 * This must be static because it is evaluated as a super constructor argument. It gathers
	 * waypoints by flattening all of the model's children.
	 */
	private static Function<EvdatorData, ? extends Stream<? extends SegmentWaypoint>> getAll() {
		return (vd) -> MerlinUtil.flatten( vd.getChildren(), SegmentWaypoint.class ).stream();
	}
	
	@Override
	public void update(Events events) {
		EvdatorData vd = EvdatorApp.getApp().getData();
		// The selection is read from the app data on every update, whatever the events contain.
		setEnabled( !vd.selection.isDeepEmpty( Floor.class ) );
	}
}
