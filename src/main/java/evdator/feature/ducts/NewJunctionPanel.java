/*
 * Provides the panel for creating a new junction: it edits the name, z offset and location of a
 * JunctionBuilder, shows the room read-only, and ends with a Create button. updateFromProps fills
 * the fields from the builder and updateToProps writes name and z offset back. Location is copied
 * by the LocationPanel overrides.
 */
package evdator.feature.ducts;

import thunderheadeng.gui.GridBagHelper;
import thunderheadeng.gui.guiLabel;
import thunderheadeng.gui.guiPanel;
import thunderheadeng.gui.guiTextField;
import thunderheadeng.units.UnitPoint3D;
import thunderheadeng.util.Predicates;

import evdator.Intl;
import evdator.data.EvdatorData;
import evdator.data.schematics.geom.ISchematicRoom;
import evdator.geom.Geometry;
import evdator.gui.APropEditPanel;
import evdator.gui.MerlinUDF;
import evdator.gui.guiUtil;
import evdator.mv.gui.CreatePanel;
import evdator.mv.gui.LocationPanel;
import evdator.util.MerlinProps;
import evdator.util.MerlinUtil;

public class NewJunctionPanel extends APropEditPanel<JunctionBuilder> {

	private static final long serialVersionUID = 1L;
	/**
	 * Set up by initValueField in the field initializer, before the constructor body runs.
	 */
	private final guiTextField d_nameFld = initValueField(new guiTextField());
	private final guiTextField d_roomFld;
	private final MerlinUDF d_zOffset;
	
	public NewJunctionPanel(EvdatorData vd) {
		// Passes the three properties this panel works with to the base panel.
		super(Junction.NAME, Junction.ROOM, JunctionBuilder.Z_OFFSET);
		
		// Name editor
		d_nameFld.setToolTipText(Intl.intl("Name"));
		// Room editor
		d_roomFld = initValueField(new guiTextField());
		// The room is display-only; updateToProps never writes it back.
		d_roomFld.setEnabled(false);
		
		// make the name panel
		guiPanel pnl = new guiPanel();
		GridBagHelper gb = new GridBagHelper(pnl);
		gb.addRow(new guiLabel(Intl.intl("Name:")), d_nameFld, 0, 1.0);
		
		// Make a location panel
		guiPanel pnlLoc = new guiPanel();
		gb = new GridBagHelper(pnlLoc);
		// Converts between the builder's location and the panel's unit point using
		// Geometry.LENGTH_UNIT in both directions.
		LocationPanel pan = new LocationPanel(6, Junction.LOCATION) {
			@Override
			protected void updateToProps(MerlinProps props) {
				props.set(Junction.LOCATION, getValue().getPoint3dValue(Geometry.LENGTH_UNIT));
			}
			@Override
			protected void updateFromProps(MerlinProps props) {
				setValue(new UnitPoint3D(props.get(Junction.LOCATION), Geometry.LENGTH_UNIT));
			}
		};
		gb.addRow(pan);
		
		// Make the properties panel
		guiPanel pnlProps = new guiPanel();
		gb = new GridBagHelper(pnlProps);
		gb.addRow(guiUtil.lblProp(Junction.ROOM), d_roomFld, 0);
		guiLabel relHeightLbl = guiUtil.lblProp(JunctionBuilder.Z_OFFSET);
		// The z offset field starts at 0.
		d_zOffset = initValueField(new MerlinUDF(0));
		gb.addRow(relHeightLbl, d_zOffset, 0, 1.0);

		// Make the create panel
		CreatePanel<JunctionBuilder> pnlCreate = new CreatePanel<JunctionBuilder>(
			Intl.intl("Create"), Predicates.<JunctionBuilder>alwaysTrue(), (btn, builder) -> builder.create(btn));
		
		// Add sections
		addSection(pnl);
		addSeparator();
		addSection(pnlProps);
		addSeparator();
		addSection(pnlLoc);
		addSeparator();
		addSection(pnlCreate);
		
	}

	@Override
	protected void updateFromProps(JunctionBuilder props) {
		this.d_nameFld.setText(props.get(Junction.NAME));
		this.d_zOffset.setValue(props.get(JunctionBuilder.Z_OFFSET));
		ISchematicRoom room = props.get(Junction.ROOM);
		// A null room is shown as the ambient zone name.
		this.d_roomFld.setText(room == null ? Junction.AMBIENT_ZONE_NAME :  MerlinUtil.getName(room));
	}

	@Override
	protected void updateToProps(JunctionBuilder props) {
		// Only name and z offset are written here.
		props.set(Junction.NAME, d_nameFld.getValue());
		props.set(JunctionBuilder.Z_OFFSET, d_zOffset.getValue());
	}

}
