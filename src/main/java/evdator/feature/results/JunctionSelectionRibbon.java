package evdator.feature.results;

import java.util.Set;

import evdator.unitsystem.UnitSystem;

/** Selection ribbon showing flow, velocity, temperature, pressure and density of the selected junction result leaves. */
public class JunctionSelectionRibbon extends SelectionRibbon {
	public JunctionSelectionRibbon() {
		super(Set.of(), new Row(DataNode.JunctionVisLeaf.FLOW, UnitSystem.FLOW_RATE), new Row(DataNode.JunctionVisLeaf.VELOCITY, UnitSystem.VELOCITY),
			new Row(DataNode.JunctionVisLeaf.TEMPERATURE, UnitSystem.TEMPERATURE), new Row(DataNode.JunctionVisLeaf.PRESSURE, UnitSystem.PRESSURE),
			new Row(DataNode.JunctionVisLeaf.DENSITY, UnitSystem.DENSITY));
	}
}
