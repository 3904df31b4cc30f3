package evdator.feature.results;

import java.util.Set;

import evdator.unitsystem.UnitSystem;

/** Selection ribbon showing temperature, pressure and density of the selected zone result leaves. */
public class ZoneSelectionRibbon extends SelectionRibbon {
	public ZoneSelectionRibbon() {
		// junction results have these values too, and a flow besides
		super(Set.of(NodeProps.FLOW0), new Row(DataNode.ZoneVisLeaf.TEMPERATURE, UnitSystem.TEMPERATURE),
			new Row(DataNode.ZoneVisLeaf.PRESSURE, UnitSystem.PRESSURE), new Row(DataNode.ZoneVisLeaf.DENSITY, UnitSystem.DENSITY));
	}
}
