package evdator.feature.results;

import java.util.Set;

import evdator.unitsystem.UnitSystem;

/** Selection ribbon showing flow, velocity, differential pressure and density of the selected segment result leaves. */
public class SegmentSelectionRibbon extends SelectionRibbon {
	public SegmentSelectionRibbon() {
		super(Set.of(), new Row(DataNode.SegmentVisLeaf.FLOW0, UnitSystem.FLOW_RATE), new Row(DataNode.SegmentVisLeaf.VELOCITY, UnitSystem.VELOCITY),
			new Row(DataNode.SegmentVisLeaf.DP, UnitSystem.PRESSURE), new Row(DataNode.SegmentVisLeaf.DENSITY, UnitSystem.DENSITY));
	}
}
