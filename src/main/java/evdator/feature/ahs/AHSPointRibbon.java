/*
 * Builds the ribbon editor for selected AHS points the first time its sections are requested.
 * There are two sections: one for type, design flow rate and level/room location, and one for the
 * assigned SimpleAHS and the schedule multiplier. Each control is bound to an AHSPoint property
 * through a property connection added to its section, and GridBagHelper lays the controls out as
 * labelled rows. The ribbon applies only when the selection shares a ROOM property.
 */
package evdator.feature.ahs;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Set;

import org.jscience.physics.units.Unit;

import thunderheadeng.gui.GridBagHelper;
import thunderheadeng.gui.guiComboBox;
import thunderheadeng.gui.guiLabel;
import thunderheadeng.units.UnitDoubleVR;
import thunderheadeng.util.DoubleVR;
import thunderheadeng.util.Pair;
import thunderheadeng.util.TypedProp;

import evdator.Intl;
import evdator.EvdatorApp;
import evdator.actions.CompElementActions.DefProp;
import evdator.feature.ahs.AHSPoint.Types;
import evdator.feature.ahssimple.SimpleAHS;
import evdator.feature.comps.ISelectionRibbon;
import evdator.feature.comps.SelectionRibbonHelper;
import evdator.feature.comps.SelectionRibbonHelper.LocPanel;
import evdator.gui.MerlinComboBox;
import evdator.gui.MerlinUDF;
import evdator.gui.guiUtil;
import evdator.gui.value.ScheduleField;
import evdator.mv.gui.PropConnections;
import evdator.mv.gui.PropConnections.ComboPropConn;
import evdator.mv.gui.PropConnections.UDPropConnection;
import evdator.mv.gui.SelectionEditorPanel.EditorPanel;

public class AHSPointRibbon implements ISelectionRibbon {

	private guiComboBox<SimpleAHS> d_simpleAHSComboBox;
	private ScheduleField 		d_multiplierFld;
	
	private final ArrayList<EditorPanel> d_sections = new ArrayList<>();

	private void createSections() {
		
		// A null value is shown as the localized "<mixed>" label with no description; other types
		// show their name and description encoded as HTML.
		guiComboBox<Types> typeCB = guiUtil.newCombo(
				(type) -> type != null ? guiUtil.encodeToHtmlLabels(type.name, type.desc) 
							: new Pair<String, String>(Intl.intl("<mixed>"), null),
				Types.values());
		
		MerlinUDF flowRateFld = new MerlinUDF(17, DoubleVR.above(0.0, true));
		
		// One panel edits both LEVEL and ROOM and shows "<invalid>" for either when it cannot be
		// displayed.
		LocPanel locEditor = SelectionRibbonHelper.newLocationPanel(AHSPoint.LEVEL, AHSPoint.ROOM, Intl.intl("<invalid>"), Intl.intl("<invalid>") );
		
		//connection to SimpleAHS comboBox
		d_simpleAHSComboBox = new MerlinComboBox<>(EvdatorApp.getAppData(), SimpleAHS.class, new SimpleAHS[0]);
		PropConnections.ComboPropConn<SimpleAHS> ahsPointCC = new ComboPropConn<>(new DefProp<>(AHSPoint.AHS), d_simpleAHSComboBox);
		
		//schedule connection for the multiplier
		PropConnections.ScheduleProp multConn = SelectionRibbonHelper.scheduleConn(AHSPoint.MULTIPLIER, AHSPoint.MULTIPLIER.name, 10, UnitDoubleVR.ge(0.0, Unit.ONE));
		d_multiplierFld = multConn.getControl();
		
		
		EditorPanel secAHSPoint = newSection();
		secAHSPoint.addConnection(new ComboPropConn<>(new DefProp<>(AHSPoint.TYPES), typeCB));
		secAHSPoint.addConnection(new UDPropConnection( new DefProp<>(AHSPoint.DESIGN_FLOW_RATE), flowRateFld));
		
		// The location panel's connections join the first section, so type, flow rate and location
		// are edited together.
		locEditor.connectTo(secAHSPoint);
		
		
		EditorPanel secAHS = newSection();
		secAHS.addConnection(ahsPointCC);
		secAHS.addConnection(multConn);
		
		// Rows are laid out in the order location, types, flow rate, with one unit of row spacing.
		GridBagHelper gb = new GridBagHelper(secAHSPoint);
		gb.rowSpace = 1;
		gb.addRow(locEditor.label(), locEditor.panel(), 0);
		gb.addRow(new guiLabel(Intl.intl("Types:")), typeCB, 0, 1.0);
		gb.addRow(new guiLabel(Intl.intl("Design Flow Rate:") ), flowRateFld, 1.0);
		
		GridBagHelper gb2 = new GridBagHelper(secAHS);
		gb2.rowSpace = 1;
		gb2.addRow(new guiLabel(Intl.intl("Air Handling System:")), d_simpleAHSComboBox, 0, 1.0);
		gb2.addRow(guiUtil.lblProp(AHSPoint.MULTIPLIER), d_multiplierFld, 0, 1.0);
	}
	
	
	private EditorPanel newSection() {
		EditorPanel panel = new EditorPanel();
		// Sections are recorded in creation order, which is the order getSections returns.
		d_sections.add(panel);
		return panel;
	}
	
	/** Enabled when shared props contains a {@link AHSPoint#ROOM}. */
	@Override
	public boolean isEnabled(Set<TypedProp<?>> sharedProps, Set<TypedProp<?>> unsharedProps) {
		return sharedProps.contains(AHSPoint.ROOM);
	}
	
	@Override
	public Collection<EditorPanel> getSections() {
		// The empty check keeps creation to one run; calling createSections again would append a
		// second set of panels.
		if ( d_sections.isEmpty() )
			createSections();

		return d_sections;
	}
}
