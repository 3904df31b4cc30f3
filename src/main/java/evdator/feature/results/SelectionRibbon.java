package evdator.feature.results;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Set;

import net.miginfocom.swing.MigLayout;

import thunderheadeng.gui.GridBagHelper;
import thunderheadeng.gui.framework.property.DisplayProp;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.TypedProp;

import evdator.feature.comps.ISelectionRibbon;
import evdator.feature.comps.SelectionRibbonHelper;
import evdator.gui.guiUtil;
import evdator.mv.gui.PropConnections;
import evdator.mv.gui.SelectionEditorPanel;
import evdator.unitsystem.UnitSystem;

/**
 * Selection ribbon showing the results of the selected path result leaves at the animation time:
 * differential pressure and the two flows (read only). The ribbons of the other leaf types are
 * made the same way with their own values.
 */
public class SelectionRibbon implements ISelectionRibbon {
	/** A value shown, in the current unit of its unit type. */
	protected record Row(DisplayProp<UnitDouble> prop, int unitType) {}

	private final List<Row> d_rows;
	private final Set<TypedProp<?>> d_excluded;
	private final List<SelectionEditorPanel.EditorPanel> d_sections = new ArrayList<>();

	public SelectionRibbon() {
		this(Set.of(), new Row(DataNode.VisLeaf.DP, UnitSystem.PRESSURE), new Row(DataNode.VisLeaf.FLOW0, UnitSystem.FLOW_RATE),
			new Row(DataNode.VisLeaf.FLOW1, UnitSystem.FLOW_RATE));
	}

	/**
	 * @param excluded the ribbon is not shown when a selected object has one of these
	 * @param rows the values shown; the ribbon is shown when every selected object has them all
	 */
	protected SelectionRibbon(Set<TypedProp<?>> excluded, Row... rows) {
		d_rows = List.of(rows);
		d_excluded = excluded;
	}

	@Override
	public boolean isEnabled(Set<TypedProp<?>> shared, Set<TypedProp<?>> unshared) {
		for (Row row : d_rows)
			if (!shared.contains(row.prop()))
				return false;
		for (TypedProp<?> prop : d_excluded)
			if (shared.contains(prop) || unshared.contains(prop))
				return false;
		return true;
	}

	@Override
	public Collection<SelectionEditorPanel.EditorPanel> getSections() {
		if (d_sections.isEmpty()) {
			SelectionEditorPanel.EditorPanel section = new SelectionEditorPanel.EditorPanel(new MigLayout("insets 0, aligny top"));
			GridBagHelper gb = new GridBagHelper(section);
			gb.rowSpace = 1;
			for (Row row : d_rows) {
				PropConnections.UDPropConnection conn = SelectionRibbonHelper.udConn(row.prop(), row.unitType());
				// results are read only
				conn.getControl().setEnabled(false);
				gb.addRow(new Object[] { guiUtil.lblProp(row.prop()), conn.getControl(), 0, 1. });
				section.addConnection(conn);
			}
			d_sections.add(section);
		}
		return d_sections;
	}
}
