/*
 * Builds a panel that edits a room's type and height on any MerlinProps. The combo lists every
 * ISchematicRoom.Type as an HTML label made from its name and description. When props are loaded,
 * the height field is enabled only if the selected type has walls. Height is written back only
 * while the field is enabled, and both values go through setIfNotDefault.
 */
package evdator.mv.gui;

import org.jscience.physics.units.SI;

import thunderheadeng.gui.GridBagHelper;
import thunderheadeng.gui.guiComboBox;
import thunderheadeng.gui.guiLabel;
import thunderheadeng.gui.guiUnitDoubleField;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.units.UnitDoubleVR;

import evdator.data.schematics.geom.ISchematicRoom;
import evdator.data.schematics.geom.SchematicRoom;
import evdator.gui.APropEditPanel;
import evdator.gui.MerlinUDF;
import evdator.gui.guiUtil;
import evdator.util.MerlinProps;

/** GUI Component for selecting ISchematicRoom.Type
 */
public class RoomTypePanel<T extends MerlinProps> extends APropEditPanel<T> {
	private static final long serialVersionUID = 1L;
	
	/**
	 * The combo is built from Type.values(), so it lists every enum constant.
	 */
	private final guiComboBox<ISchematicRoom.Type> d_type = initComboBox(guiUtil.newCombo(
			t -> guiUtil.encodeToHtmlLabel(t.name, t.desc), ISchematicRoom.Type.values()));
	
	private final guiUnitDoubleField d_fldHeight;
	private final guiLabel d_labHeight = guiUtil.lblProp(SchematicRoom.HEIGHT);
	
	public RoomTypePanel() {
		super(ISchematicRoom.TYPE);
		
		d_fldHeight = initValueField(new MerlinUDF(0));
		// Limits height to a range above zero metres.
		d_fldHeight.setValueRange(UnitDoubleVR.above(0., SI.METER, true));
		
		GridBagHelper gb = new GridBagHelper(this);
		gb.rowSpace = 1;
		gb.addRow(guiUtil.lblProp(SchematicRoom.TYPE), d_type, 1.0);
		gb.addRow(d_labHeight, d_fldHeight, 1.0);
	}
	
	@Override protected void updateFromProps(T props) {
		d_type.setSelectedItem(props.get(ISchematicRoom.TYPE));
		d_fldHeight.setValue((UnitDouble)props.get(ISchematicRoom.HEIGHT));
		// Enabling is decided from the type just loaded, so types without walls leave height
		// read-only.
		d_fldHeight.setEnabled(((ISchematicRoom.Type)d_type.getSelectedItem()).hasWalls);
	}
	
	@Override protected void updateToProps(T props) {
		props.setIfNotDefault(ISchematicRoom.TYPE, (ISchematicRoom.Type)d_type.getSelectedItem());
		// A disabled height is not written, so the stored height stays untouched for wall-less
		// types.
		if ( d_fldHeight.isEnabled() )
			props.setIfNotDefault(ISchematicRoom.HEIGHT, (UnitDouble)d_fldHeight.getValue());
	}
}
