/*
 * Edits a SegmentBuilder's name, flow element and waypoint Z height. The base panel is given the
 * property keys and the data child-added/removed events it handles. updateFromProps fills the
 * fields from the builder, and updateToProps writes the three values back. The panel stacks three
 * sections with separators between them.
 */
package evdator.feature.ducts;

import net.miginfocom.swing.MigLayout;

import thunderheadeng.gui.GridBagHelper;
import thunderheadeng.gui.guiComboBox;
import thunderheadeng.gui.guiLabel;
import thunderheadeng.gui.guiPanel;
import thunderheadeng.gui.guiTextField;
import thunderheadeng.units.UnitDouble;

import evdator.Intl;
import evdator.data.EvdatorData;
import evdator.gui.APropEditPanel;
import evdator.gui.MerlinComboBox;
import evdator.gui.MerlinUDF;
import evdator.gui.guiUtil;

public class NewSegmentPanel extends APropEditPanel<SegmentBuilder>
{
	private static final long serialVersionUID = 1L;

	private final guiTextField d_nameFld = initValueField(new guiTextField());
	private final guiComboBox<DuctFlowElement> d_elementCb;
	private final MerlinUDF d_zLocFld;
	
	public NewSegmentPanel(EvdatorData vd)
	{
		super(Segment.NAME, Segment.ELEMENT,
				SegmentBuilder.WAYPOINT_Z_LOCATION,
				EvdatorData.CHILD_ADDED, EvdatorData.CHILD_REMOVED);
		
		d_nameFld.setToolTipText(Intl.intl("Name"));
		
		guiLabel elementLbl = guiUtil.lblProp(Segment.ELEMENT);
		// The combo box is built from the project data, so its choices are the DuctFlowElement
		// objects held there.
		d_elementCb = initComboBox(new MerlinComboBox<>(vd, DuctFlowElement.class));

		guiPanel namePnl = new guiPanel();
		GridBagHelper gb = new GridBagHelper(namePnl);
		gb.addRow(new guiLabel(Intl.intl("Name:")), d_nameFld, 0, 1.0);
		
		// MigLayout with no insets keeps the element label and combo box centred; the combo is
		// capped at 180px wide.
		guiPanel propsPnl = new guiPanel(new MigLayout("insets 0, align center"));
		propsPnl.add(elementLbl, "aligny center");
		propsPnl.add(d_elementCb, "wmax 180px, wrap");

		guiPanel waypointPanel = new guiPanel();
		gb = new GridBagHelper(waypointPanel);
		guiLabel zLocLbl = guiUtil.lblProp(SegmentBuilder.WAYPOINT_Z_LOCATION);
		d_zLocFld = initValueField(new MerlinUDF(0));
		gb.addRow(zLocLbl, d_zLocFld, 0, 1.0);
		
		addSection(namePnl);
		addSeparator();
		addSection(propsPnl);
		addSeparator();
		addSection(waypointPanel);
	}

	@Override
	protected void updateFromProps(SegmentBuilder props)
	{
		d_nameFld.setText(props.get(Segment.NAME));
		d_elementCb.setSelectedItem(props.get(Segment.ELEMENT));
		d_zLocFld.setValue(props.get(SegmentBuilder.WAYPOINT_Z_LOCATION));
		
		// Z can be typed only while the builder has an active waypoint; otherwise the field just
		// shows the stored value.
		d_zLocFld.setEditable(props.hasActiveWaypoint());
	}

	@Override
	protected void updateToProps(SegmentBuilder props)
	{
		props.set(Junction.NAME, d_nameFld.getValue());
		// Casts are needed because the combo box and the unit field hand back their values as
		// Object.
		props.set(Segment.ELEMENT, (DuctFlowElement) d_elementCb.getSelectedItem());
		props.set(SegmentBuilder.WAYPOINT_Z_LOCATION, (UnitDouble) d_zLocFld.getValue());
	}
}
