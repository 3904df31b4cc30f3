/*
 * Builds a Swing editor for a FlowPathBuilder, laid out as stacked sections for the name,
 * connection search distance, element and colour, wind pressure, flow direction and location
 * fields. The constructor creates and wires the controls, then buildEditorPanel fills d_sections
 * in display order, and finalizeSections adds those sections to the panel with separators between
 * them. The mode given at construction fixes the layout once: one-point mode adds the
 * search-distance section and a single X/Y/Z location, while two-point mode shows start and end
 * coordinates side by side. updateFromProps copies builder values into the controls, and
 * updateToProps writes the editable ones back. The direction button is the only control that
 * pushes its change to the builder immediately.
 */
package evdator.feature.flowpaths;

import static evdator.Intl.intl;

import java.awt.Font;
import java.util.ArrayList;

import net.miginfocom.swing.MigLayout;

import org.jscience.physics.units.SI;

import thunderheadeng.gui.HTMLBtn;
import thunderheadeng.gui.LinkStatus;
import thunderheadeng.gui.colorscheme.ColorButton;
import thunderheadeng.gui.guiButtonGroup;
import thunderheadeng.gui.guiCheckBox;
import thunderheadeng.gui.guiComboBox;
import thunderheadeng.gui.guiLabel;
import thunderheadeng.gui.guiPanel;
import thunderheadeng.gui.guiRadioButton;
import thunderheadeng.gui.guiTextField;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.DoubleVR;
import thunderheadeng.util.TriConsumer;

import evdator.data.EvdatorData;
import evdator.data.schematics.geom.ISchematicRoom;
import evdator.feature.windprofiles.WindProfile;
import evdator.gui.APropEditPanel;
import evdator.gui.MerlinComboBox;
import evdator.gui.MerlinUDF;
import evdator.gui.guiUtil;

public class NewFlowPathPanel extends APropEditPanel<FlowPathBuilder> {
	private static final long serialVersionUID = 1L;
	
	final private guiTextField d_name;
	private final ColorButton d_color;
	
	private final guiLabel d_verticalSearchDistLbl;
	private final MerlinUDF d_verticalSearchDist;
	
	private final guiComboBox<FlowElement> d_flowElement;
	private final guiComboBox<WindProfile> d_windProfile;
	
	private final MerlinUDF d_startLocationX;
	private final MerlinUDF d_startLocationY;
	private final MerlinUDF d_startLocationZ;
	private final MerlinUDF d_endLocationX;
	private final MerlinUDF d_endLocationY;
	private final MerlinUDF d_endLocationZ;
	
	private final MerlinUDF d_windPressure;
	private final MerlinUDF d_azimuth;
	private final HTMLBtn d_startZone;
	private final HTMLBtn d_direction;
	private final HTMLBtn d_endZone;
	
	private final guiRadioButton d_constantWindPressure;
	private final guiRadioButton d_variableWindPressure;
	private final guiCheckBox d_overwriteColor;
	
	/**
	 * Read by isOnePoint, which both the layout code and the two update methods consult, so the
	 * mode must not change after construction.
	 */
	private final FlowPathBuilder.Mode d_mode;
	
	/**
	 * Holds the top-level sections in creation order; finalizeSections relies on this order for
	 * layout and for placing separators.
	 */
	private final ArrayList<guiPanel> d_sections = new ArrayList<>();
	
	/**
	 * Stored as HTML entities and used as the button text itself, so the direction is kept only in
	 * the button's label between updates and parseDirection reads it back from there.
	 */
	private static final String RIGHT_ARROW = "&rarr;";
	private static final String LEFT_ARROW = "&larr;";
	
	public NewFlowPathPanel(EvdatorData vd, FlowPathBuilder.Mode mode) {
		super(FlowPath.NAME, FlowPath.FLOW_ELEMENT, FlowPath.OVERWRITE_COLOR,
				FlowPath.COLOR, FlowPath.OVERWRITE_MULTIPLIER, FlowPath.CONSTANT_WIND_PRESSURE,
				FlowPath.WIND_PRESSURE, FlowPath.WIND_PROFILE, FlowPath.AZIMUTH,
				FlowPath.START_ZONE, FlowPath.END_ZONE, FlowPath.DIRECTION, FlowPath.START_LOCATION,
				FlowPath.END_LOCATION, FlowPath.TAGS, FlowPathBuilder.OnePt.VERTICAL_SEARCH_DIST,
				FlowPathBuilder.TwoPt.LOC1, FlowPathBuilder.TwoPt.LOC2);
		
		d_mode = mode;
		
		d_verticalSearchDistLbl = guiUtil.lblProp(FlowPathBuilder.OnePt.VERTICAL_SEARCH_DIST);
		// The search distance is bounded below by 0.0 through DoubleVR.above.
		d_verticalSearchDist = initValueField(new MerlinUDF(0, DoubleVR.above(0.0,
				true)));
		d_name = initValueField(new guiTextField());
		d_color = guiUtil.newColorButton();
		// Colour changes go straight into the builder on each change notification, without waiting
		// for updateToProps.
		d_color.addObserver((observable, o) -> props().set(FlowPath.COLOR, d_color.getColor()));
		
		d_flowElement = initComboBox(new MerlinComboBox<>(vd, FlowElement.class));
		d_windProfile = initComboBox(new MerlinComboBox<>(vd, WindProfile.class));
		
		d_startLocationX = initValueField(new MerlinUDF(0));
		d_startLocationY = initValueField(new MerlinUDF(0));
		d_startLocationZ = initValueField(new MerlinUDF(0));
		
		d_endLocationX = initValueField(new MerlinUDF(0));
		d_endLocationY = initValueField(new MerlinUDF(0));
		d_endLocationZ = initValueField(new MerlinUDF(0));
		
		// Starting values of 15 and 5 only last until updateFromProps overwrites them.
		d_windPressure = initValueField(new MerlinUDF(15));
		
		d_azimuth = initValueField(new MerlinUDF(5));
		
		d_startZone = new HTMLBtn("");
		d_direction = new HTMLBtn(RIGHT_ARROW);
		d_endZone = new HTMLBtn("");
		
		d_constantWindPressure = initButton(new guiRadioButton(intl("Constant:")));
		d_variableWindPressure = initButton(new guiRadioButton(intl("Variable:")));
		d_overwriteColor = initButton(new guiCheckBox(intl("Color:")));
		
		// Flips the arrow and then writes every field to the builder. For example, with the right
		// arrow showing, parseDirection gives true, formatDirection(false) shows the left arrow,
		// and DIRECTION is stored as false.
		d_direction.addActionListener(event -> {
			formatDirection(!parseDirection());
			updateToProps(props());
		});
		
		// Grouping makes the constant and variable wind-pressure options mutually exclusive.
		new guiButtonGroup(d_constantWindPressure, d_variableWindPressure);
		
		LinkStatus.link(d_constantWindPressure, d_windPressure);
		LinkStatus.link(d_variableWindPressure, d_windProfile);
		LinkStatus.link(d_overwriteColor, d_color);
		
		d_name.setToolTipText(intl("Name"));
		
		// The azimuth and location fields are display-only: updateToProps never reads them, so
		// they only mirror builder values.
		d_azimuth.setEditable(false);
		
		d_startLocationX.setEditable(false);
		d_startLocationY.setEditable(false);
		d_startLocationZ.setEditable(false);
		d_endLocationX.setEditable(false);
		d_endLocationY.setEditable(false);
		d_endLocationZ.setEditable(false);
		
		// Must run before finalizeSections, which only iterates over the sections that
		// buildEditorPanel has registered.
		buildEditorPanel();
		finalizeSections();
	}
	
	private static void addTitle(guiPanel sect, String title) {
		guiLabel sect2Title = new guiLabel(title);
		sect2Title.setFont(sect2Title.getFont().deriveFont(Font.BOLD));
		sect.add(sect2Title, "wrap");
	}
	
	private void buildEditorPanel() {
		{//first section: name
			guiPanel sect1 = newSection(d_sections);
			sect1.add(new guiLabel(intl("Name:")));
			sect1.add(initValueField(d_name));
		}
		
		{//second section: connections
			// This section exists only in one-point mode, so one-point mode builds six top-level
			// sections and two-point mode builds five.
			if (isOnePoint()) {
				guiPanel sect = newSection(d_sections);
				addTitle(sect, intl("Connections"));
				
				sect.add(d_verticalSearchDistLbl, "gapbefore 20px, aligny center");
				sect.add(d_verticalSearchDist, "wrap");
			}
		}
		
		{//third section: properties
			guiPanel sect = newSection(d_sections);
			addTitle(sect, intl("Properties"));
			
			sect.add(new guiLabel(intl("Element:")), "gapbefore 20px, aligny center");
			sect.add(d_flowElement, "wmax 180px, wrap");
			
			sect.add(d_overwriteColor, "gapbefore 20px, aligny center");
			sect.add(d_color, "width 75px");
		}
		
		{//fourth section: wind pressure
			guiPanel sect2 = newSection(d_sections);
			addTitle(sect2, intl("Wind Pressure"));
			
			{
				// Built with the list-free overload, so it nests inside the titled section and
				// gets no separator of its own.
				guiPanel windPressureSect = newSection();
				
				windPressureSect.add(d_constantWindPressure);
				windPressureSect.add(d_windPressure, "wrap");
				windPressureSect.add(d_variableWindPressure);
				windPressureSect.add(d_windProfile, "growx");
				
				sect2.add(windPressureSect, "gapbefore 20px");
			}
		}
		
		{//fifth section: flow direction
			guiPanel sect3 = newSection(d_sections);
			addTitle(sect3, intl("Flow Direction"));
			
			{
				guiPanel flowDirectionSect = newSection();
				
				flowDirectionSect.add(new guiLabel(intl("Azimuth:")));
				flowDirectionSect.add(d_azimuth, "wrap");
				
				flowDirectionSect.add(new guiLabel(intl("Zones:")));
				guiPanel zonesSect = newSection();
				zonesSect.add(d_startZone);
				zonesSect.add(d_direction);
				zonesSect.add(d_endZone);
				flowDirectionSect.add(zonesSect);
				
				sect3.add(flowDirectionSect, "gapbefore 20px");
			}
		}
		
		{//sixth section: extents
			// The location section has no title, and its fields are read-only.
			guiPanel sect4 = newSection(d_sections);
			
			if (isOnePoint()) {
				sect4.add(new guiLabel(intl("X:")));
				sect4.add(d_startLocationX, "wrap");
				sect4.add(new guiLabel(intl("Y:")));
				sect4.add(d_startLocationY, "wrap");
				sect4.add(new guiLabel(intl("Z:")));
				sect4.add(d_startLocationZ, "wrap");
			} else {
				// Each row pairs a start coordinate with its end coordinate, giving a two-column
				// layout.
				sect4.add(new guiLabel(intl("X1:")));
				sect4.add(d_startLocationX);
				sect4.add(new guiLabel(intl("X2:")));
				sect4.add(d_endLocationX, "wrap");
				sect4.add(new guiLabel(intl("Y1:")));
				sect4.add(d_startLocationY);
				sect4.add(new guiLabel(intl("Y2:")));
				sect4.add(d_endLocationY, "wrap");
				sect4.add(new guiLabel(intl("Z1:")));
				sect4.add(d_startLocationZ);
				sect4.add(new guiLabel(intl("Z2:")));
				sect4.add(d_endLocationZ, "wrap");
			}
		}
	}
	
	private void updateControls() {
	}
	
	private void formatDirection(boolean dir) {
		d_direction.setText(dir ? RIGHT_ARROW : LEFT_ARROW);
	}
	
	private boolean parseDirection() {
		// Tests for containment rather than equality, so any text holding the right-arrow entity
		// counts as forward.
		return d_direction.getText().contains(RIGHT_ARROW);
	}
	
	private void finalizeSections() {
		// A separator goes after every section except the last. Six sections therefore give five
		// separators.
		int i = 0;
		for (guiPanel section : d_sections) {
			addSection(section);
			
			if (i < d_sections.size() - 1) {
				addSeparator();
			}
			
			i++;
		}
	}
	
	private guiPanel newSection() {
		// Zero insets keep nested sections from adding padding inside their parent section.
		return new guiPanel(new MigLayout("insets 0, align center"));
	}
	
	private guiPanel newSection(ArrayList<guiPanel> sections) {
		guiPanel panel = newSection();
		sections.add(panel);
		return panel;
	}
	
	public boolean isOnePoint() {
		return d_mode == FlowPathBuilder.Mode.ONE_POINT;
	}
	
	@Override
	protected void updateFromProps(FlowPathBuilder props) {
		d_name.setText(props.get(FlowPath.NAME));
		
		d_flowElement.setSelectedItem(props.get(FlowPath.FLOW_ELEMENT));
		d_overwriteColor.setSelected(props.get(FlowPath.OVERWRITE_COLOR));
		d_color.setColor(props.get(FlowPath.COLOR));
		
		d_constantWindPressure.setSelected(props.get(FlowPath.CONSTANT_WIND_PRESSURE));
		// The variable option is set to the negation of the constant one, so exactly one radio
		// button ends up selected.
		d_variableWindPressure.setSelected(!props.get(FlowPath.CONSTANT_WIND_PRESSURE));
		
		d_windPressure.setValue(props.get(FlowPath.WIND_PRESSURE));
		d_windProfile.setSelectedItem(props.get(FlowPath.WIND_PROFILE));
		d_azimuth.setValue(props.get(FlowPath.AZIMUTH));
		
		//update the start and end zones based on whether a single or double-point flow path is being edited
		//...single-point: use the zones if the builder is valid, otherwise the starting and ending comps
		//...double-point: use the rooms of the chosen connection points
		final TriConsumer<ISchematicRoom, ISchematicRoom, String> updateZones = (start, end, nullName) -> {
			// A null room is shown as the fallback text passed in, not as a blank label.
			d_startZone.setText(start != null ? start.getName() : nullName);
			d_endZone.setText(end != null ? end.getName() : nullName);
		};
		
		if (isOnePoint()) {
			String invalid = intl("[invalid]");
			
			// A valid builder shows its resolved START_ZONE and END_ZONE. Otherwise the raw
			// START_COMP and END_COMP are shown, and a null on either side reads "[invalid]".
			if (props.isValid()) {
				updateZones.accept(props.get(FlowPath.START_ZONE), props.get(FlowPath.END_ZONE),
						invalid);
			} else {
				updateZones.accept(props.get(FlowPath.START_COMP), props.get(FlowPath.END_COMP),
						invalid);
			}
		} else {
			// In two-point mode, a missing room is labelled with the ambient zone's name.
			String unfilledName = FlowPath.AMBIENT_ZONE.getName();
			
			FlowPathBuilder.ConnectionPoint startPt = props.get(FlowPathBuilder.TwoPt.LOC1);
			FlowPathBuilder.ConnectionPoint endPt = props.get(FlowPathBuilder.TwoPt.LOC2);
			
			//choose the last non-null connection point
			final FlowPathBuilder.ConnectionPoint last = endPt != null ? endPt : startPt;
			
			// A shared point spans two zones. Its own room becomes the start label and the shared
			// component becomes the end label.
			if (last != null && last.isShared()) {
				updateZones.accept(last.room(), last.shared().comp(), unfilledName);
				
			} else if (startPt != null && startPt.equals(endPt)) {
				//start and end at the same point: the path leads to ambient
				updateZones.accept(startPt.room(), FlowPath.AMBIENT_ZONE, unfilledName);
			} else {
				// Here each point shows its own room, and any point not yet chosen shows the
				// ambient name.
				updateZones.accept(startPt != null ? startPt.room() : null,
						endPt != null ? endPt.room() : null, unfilledName);
			}
		}
		
		//update the start and end locations (end fields are only shown for double-point paths)
		d_startLocationX.setValue(new UnitDouble(props.get(FlowPath.START_LOCATION).x, SI.METER));
		d_startLocationY.setValue(new UnitDouble(props.get(FlowPath.START_LOCATION).y, SI.METER));
		d_startLocationZ.setValue(new UnitDouble(props.get(FlowPath.START_LOCATION).z, SI.METER));
		d_endLocationX.setValue(new UnitDouble(props.get(FlowPath.END_LOCATION).x, SI.METER));
		d_endLocationY.setValue(new UnitDouble(props.get(FlowPath.END_LOCATION).y, SI.METER));
		d_endLocationZ.setValue(new UnitDouble(props.get(FlowPath.END_LOCATION).z, SI.METER));
		
		if (isOnePoint()) {
			// The search-distance field is only read or written in one-point mode, matching the
			// only layout that shows it.
			d_verticalSearchDist.setValue(props.get(FlowPathBuilder.OnePt.VERTICAL_SEARCH_DIST));
		}
		
		formatDirection(props.get(FlowPath.DIRECTION));
		
		updateControls();
	}
	
	@Override
	protected void updateToProps(FlowPathBuilder props) {
		// All writes happen between pause and resume on the builder. Azimuth and locations are
		// left out because their fields are read-only here.
		props.pause();
		
		props.set(FlowPath.NAME, d_name.getValue());
		
		props.set(FlowPath.FLOW_ELEMENT, (FlowElement) d_flowElement.getSelectedItem());
		props.set(FlowPath.OVERWRITE_COLOR, d_overwriteColor.isSelected());
		props.set(FlowPath.COLOR, d_color.getColor());
		
		props.set(FlowPath.CONSTANT_WIND_PRESSURE, d_constantWindPressure.isSelected());
		
		// The casts rely on the field and combo box holding UnitDouble and WindProfile values.
		props.set(FlowPath.WIND_PRESSURE, (UnitDouble) d_windPressure.getValue());
		props.set(FlowPath.WIND_PROFILE, (WindProfile) d_windProfile.getSelectedItem());
		props.set(FlowPath.DIRECTION, parseDirection());
		
		if (isOnePoint()) {
			props.set(FlowPathBuilder.OnePt.VERTICAL_SEARCH_DIST, (UnitDouble) d_verticalSearchDist.getValue());
		}
		
		props.resume();
	}
}
