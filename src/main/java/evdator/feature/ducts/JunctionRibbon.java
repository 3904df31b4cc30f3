/*
 * Provides the selection-ribbon editor for duct junctions, built from three EditorPanel sections:
 * general properties, ambient wind pressure and terminal properties. Each section holds property
 * connections that bind its controls to Junction properties of the selected objects. The sections
 * are built lazily on the first getSections call and cached in d_sections. Visibility of the wind
 * and terminal sections comes from connections that only inspect the selection's room and segment
 * count. The temperature field falls back to the simulation parameters' default zone temperature
 * whenever the overwrite checkbox is cleared.
 */
package evdator.feature.ducts;

import java.awt.Font;
import java.awt.event.ItemEvent;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import net.miginfocom.swing.MigLayout;

import thunderheadeng.gui.GridBagHelper;
import thunderheadeng.gui.LinkStatus;
import thunderheadeng.gui.framework.property.IDisplayProp;
import thunderheadeng.gui.guiButtonGroup;
import thunderheadeng.gui.guiComboBox;
import thunderheadeng.gui.guiDoubleField;
import thunderheadeng.gui.guiLabel;
import thunderheadeng.gui.guiMultiStateCheckBox;
import thunderheadeng.gui.guiPanel;
import thunderheadeng.gui.guiRadioButton;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.units.UnitDoubleVR;
import thunderheadeng.util.DoubleVR;
import thunderheadeng.util.Events;
import thunderheadeng.util.TypedProp;

import evdator.Intl;
import evdator.EvdatorApp;
import evdator.actions.CompElementActions;
import evdator.actions.CompElementActions.DefProp;
import evdator.actions.CompElementActions.IObjectProp;
import evdator.actions.Undo;
import evdator.data.IMerlinObj;
import evdator.data.EvdatorData;
import evdator.data.schematics.geom.ISchematicRoom;
import evdator.data.value.Schedule;
import evdator.feature.comps.ISelectionRibbon;
import evdator.feature.comps.SelectionRibbonHelper;
import evdator.feature.comps.SelectionRibbonHelper.LocPanel;
import evdator.feature.simparams.SimParamsFeature;
import evdator.feature.simparams.SimParamsProps;
import evdator.feature.windprofiles.WindProfile;
import evdator.gui.MerlinComboBox;
import evdator.gui.MerlinUDF;
import evdator.gui.guiUtil;
import evdator.gui.value.ScheduleField;
import evdator.mv.gui.PropConnections.AMultiPropConnection;
import evdator.mv.gui.PropConnections.BoolPropConnection;
import evdator.mv.gui.PropConnections.BoolRadioPropConn;
import evdator.mv.gui.PropConnections.ComboPropConn;
import evdator.mv.gui.PropConnections.DoublePropConn;
import evdator.mv.gui.PropConnections.ScheduleProp;
import evdator.mv.gui.PropConnections.UDPropConnection;
import evdator.mv.gui.SelectionEditorPanel.EditorPanel;

public class JunctionRibbon implements ISelectionRibbon {

	/**
	 * Sections in creation order; newSection appends to this list, so after the first getSections
	 * call it holds the three sections built by createSections.
	 */
	private final List<EditorPanel> d_sections = new ArrayList<EditorPanel>();

	public JunctionRibbon() {
	}

	/**
	 * Adds a single row for relative elevation: a type combo followed by three value fields, of
	 * which only one is shown at a time. CUSTOM shows the editable forced value, FROM_GEOM shows
	 * the calculated value, and any other type shows the resulting elevation. Each connection is
	 * registered with the section, so all of them refresh with the selection.
	 */
	private void addRelHtUi(EditorPanel section, GridBagHelper gb, TypedProp<UnitDouble> forcedRelElev, TypedProp<UnitDouble> calcRelElev, IDisplayProp<UnitDouble> relElev, IDisplayProp<DuctObjectsRelHtType> relHtType) {
		final UDPropConnection forcedRelHtConn = SelectionRibbonHelper.udConn(forcedRelElev, 0);
		final UDPropConnection calcRelHtConn = SelectionRibbonHelper.udConn(calcRelElev, 0);
		final UDPropConnection relHtCon = SelectionRibbonHelper.udConn(relElev.asProp(), 0);
		// The resulting elevation is display-only, so its field stays disabled.
		relHtCon.getControl().setEnabled(false);
		final guiComboBox<DuctObjectsRelHtType> relHtTypeCombo = guiUtil.newCombo(DuctObjectsRelHtType.values());
		final ComboPropConn<DuctObjectsRelHtType> relHtTypeConn = new ComboPropConn<>(new DefProp<>(relHtType.asProp()), relHtTypeCombo);
		guiLabel relHtLbl = guiUtil.lblProp(relElev);

		// Chooses the visible field from the combo's current item. A null item makes both custom
		// and fromGeom false, so the display-only field is shown and the two value fields are also
		// disabled.
		Runnable updateRelHtControls = () -> {
			DuctObjectsRelHtType type = (DuctObjectsRelHtType) relHtTypeCombo.getSelectedItem();
			boolean custom = type == DuctObjectsRelHtType.CUSTOM;
			boolean fromGeom = type == DuctObjectsRelHtType.FROM_GEOM;


			forcedRelHtConn.getControl().setVisible(custom);
			calcRelHtConn.getControl().setVisible(fromGeom);
			relHtCon.getControl().setVisible(!custom && !fromGeom);
			calcRelHtConn.getControl().setEnabled(type != null);
			forcedRelHtConn.getControl().setEnabled(type != null);
		};

		// Runs once so the initial visibility matches the combo before any item event arrives.
		updateRelHtControls.run();

		relHtTypeCombo.addItemListener(e -> {
			// A selection change also fires a DESELECTED event for the old item; filtering on
			// SELECTED runs the update once per change.
			if (e.getStateChange() == ItemEvent.SELECTED) {
				updateRelHtControls.run();
			}
		});
		guiPanel fieldPnl = new guiPanel(new MigLayout("insets 0"));
		fieldPnl.add(relHtTypeCombo);
		// hidemode 3 makes hidden fields take no space, so the visible field sits directly after
		// the combo.
		fieldPnl.add(forcedRelHtConn.getControl(), "hidemode 3");
		fieldPnl.add(calcRelHtConn.getControl(), "hidemode 3");
		fieldPnl.add(relHtCon.getControl(), "hidemode 3");

		gb.addRow(relHtLbl, fieldPnl, 0);
		section.addConnection(relHtTypeConn);
		section.addConnection(forcedRelHtConn);
		section.addConnection(calcRelHtConn);
		section.addConnection(relHtCon);
		// The visibility update is also registered as a connection, so it runs with the section's
		// property connections and not only on combo item events.
		section.addConnection(SelectionRibbonHelper.getPropConnListener((e) -> updateRelHtControls.run()));
	}

	/**
	 * Builds the sections in order: properties, wind pressure, terminal. Each newSection call adds
	 * its panel to d_sections.
	 */
	private void createSections() {
		ScheduleField tempFld = new ScheduleField(Junction.TEMPERATURE_SCHEDULE.name, 14, UnitDoubleVR.UNBOUNDED);
		guiMultiStateCheckBox tempOverwrite = new guiMultiStateCheckBox(Junction.TEMPERATURE_SCHEDULE.getNameWithColon());
		tempOverwrite.setToolTipText("<html>" + Intl.intl("Temperature at this junction.<br>" +
			"Determined by simulation parameters unless overwritten with constant or schedule value."));

		DefProp<IMerlinObj, Schedule> scheduleProp = new DefProp<>(Junction.TEMPERATURE_SCHEDULE);
		final JunctionTempConn tempScheduleCon = new JunctionTempConn(tempFld, scheduleProp);
		LinkStatus.link(tempOverwrite, tempFld);
		// Overrides apply so that clearing the overwrite flag also resets the schedule, all inside
		// one undo step.
		BoolPropConnection checkboxPropConn = new BoolPropConnection(new DefProp<>(Junction.TEMP_DEFINEDLOCALLY), tempOverwrite) {
			@Override
			public void apply(IObjectProp<IMerlinObj, Boolean> prop, Collection<? extends IMerlinObj> objs, Boolean val) {
				// Undo.begin and the Undo.end below bracket both property writes, so one undo
				// reverts the flag and the reset schedule together.
				Undo.begin(Intl.intl("Set Temperature Schedule Overwrite"));

				final EvdatorData md = EvdatorApp.getApp().getData();
				prop.set(md, objs, val);
				// Reads the checkbox state, not val. When unchecked, the schedule becomes a
				// constant holding the default zone temperature from simulation parameters, and
				// that value is written to every object in objs.
				if (!tempOverwrite.isSelected()) {
					SimParamsProps simData = EvdatorApp.getAppData().getComponentData(SimParamsFeature.GUID);
					tempFld.setValue(Schedule.newConstant(simData.get(SimParamsProps.defaultZoneTemp)));
					scheduleProp.set(md, objs, tempFld.getValue());
				}
				Undo.end(EvdatorApp.getApp().getData());
			}
		};

		// The location panel is created here, but its connections join the section only through
		// connectTo further down.
		LocPanel locEditor = SelectionRibbonHelper
			.newLocationPanel(Junction.LEVEL, Junction.ROOM, null, Junction.AMBIENT_ZONE_NAME);

		EditorPanel section = newSection();
		GridBagHelper gb = new GridBagHelper(section);
		gb.rowSpace = 1;
		// The title row has a weight of 1.0.
		gb.addRow(createTitleLabel(Intl.intl("Properties")), 0, 1.0);
		gb.addRow(locEditor.label(), locEditor.panel(), 0);
		addRelHtUi(section, gb, Junction.FORCED_RELATIVE_ELEVATION, Junction.CALCULATED_RELATIVE_ELEVATION,
			Junction.RELATIVE_ELEVATION, Junction.RELATIVE_ELEVATION_TYPE);
		gb.addRow(tempOverwrite, tempFld);
		section.addConnection(tempScheduleCon);
		section.addConnection(checkboxPropConn);

		// Adds the location panel's connections to this section.
		locEditor.connectTo(section);

		guiRadioButton constantWindPressureRadio = new guiRadioButton(Intl.intl("Constant:"));
		constantWindPressureRadio.setToolTipText(Intl.intl("Constant wind pressure conditions for this terminal."));
		final UDPropConnection windPressureConn = SelectionRibbonHelper.udConn(Junction.WIND_PRESSURE, 15);
		final MerlinUDF windPressureFld = (MerlinUDF) windPressureConn.getControl();
		windPressureFld.setToolTipText(Junction.WIND_PRESSURE.getDisplayDesc());

		guiRadioButton variableWindPressureRadio = new guiRadioButton(Intl.intl("Variable:"));
		variableWindPressureRadio.setToolTipText(Intl.intl("A variable wind pressure for this terminal defined using a wind profile."));
		final MerlinComboBox<WindProfile> windProfileComboBox = new MerlinComboBox<>(EvdatorApp.getAppData(), WindProfile.class);
		final ComboPropConn<WindProfile> windProfileConn = new ComboPropConn<>(new DefProp<>(Junction.WIND_PROFILE), windProfileComboBox);

		// The button group makes the two radios mutually exclusive. Each radio is linked to the
		// control it enables.
		new guiButtonGroup(constantWindPressureRadio, variableWindPressureRadio);
		LinkStatus.link(constantWindPressureRadio, windPressureFld);
		LinkStatus.link(variableWindPressureRadio, windProfileComboBox);

		EditorPanel section1 = newSection();
		GridBagHelper gb1 = new GridBagHelper(section1);
		gb1.addRow(createTitleLabel(Intl.intl("Ambient Wind Pressure")), 0, 1.0);
		gb1.addRow(constantWindPressureRadio, windPressureFld, 0, 1.0);
		gb1.addRow(variableWindPressureRadio, windProfileComboBox, 0, 1.0);
		// Both radios bind the same CONSTANT_WIND_PRESSURE property. The constant radio stands for
		// true and the variable radio for false.
		section1.addConnection(new BoolRadioPropConn(Junction.CONSTANT_WIND_PRESSURE, constantWindPressureRadio, true));
		section1.addConnection(new BoolRadioPropConn(Junction.CONSTANT_WIND_PRESSURE, variableWindPressureRadio, false));
		section1.addConnection(windPressureConn);
		section1.addConnection(windProfileConn);
		// Shows this section only for terminal junctions and enables it only when all are ambient.
		section1.addConnection(new WindPanelPropConn(section1));

		guiLabel lossCoefLbl = guiUtil.lblProp(Junction.LOSS_COEFFICIENT);
		// The loss coefficient field accepts only values of at least 0.001.
		final DoublePropConn lossCoefConn = SelectionRibbonHelper.doubleConn(Junction.LOSS_COEFFICIENT, DoubleVR.ge(0.001));
		final guiDoubleField lossCoefFld = (guiDoubleField) lossCoefConn.getControl();

		guiLabel freeFaceAreaLbl = guiUtil.lblProp(Junction.FREE_FACE_AREA);
		final UDPropConnection freeFaceAreaConn = SelectionRibbonHelper.udConn(Junction.FREE_FACE_AREA, 2);
		final MerlinUDF freeFaceAreaFld = (MerlinUDF) freeFaceAreaConn.getControl();

		guiLabel ductAreaLbl = guiUtil.lblProp(Junction.DUCT_AREA);
		final UDPropConnection ductAreaConn = SelectionRibbonHelper.udConn(Junction.DUCT_AREA, 2);
		final MerlinUDF ductAreaFld = (MerlinUDF) ductAreaConn.getControl();
		// Duct area is shown but not editable here.
		ductAreaFld.setEditable(false);

		EditorPanel section2 = newSection();
		GridBagHelper gb2 = new GridBagHelper(section2);
		gb2.addRow(createTitleLabel(Intl.intl("Terminal Properties")), 0, 1.0);
		gb2.add(lossCoefLbl, lossCoefFld);
		gb2.addRow(ductAreaLbl, ductAreaFld, 0, 1.0);
		gb2.addRow(freeFaceAreaLbl, freeFaceAreaFld);
		section2.addConnection(lossCoefConn);
		section2.addConnection(freeFaceAreaConn);
		section2.addConnection(ductAreaConn);
		// Hides the whole terminal section unless every selected junction has exactly one segment.
		section2.addConnection(new TerminalPanelPropConn(section2));
	}

	/**
	 * Each new section is registered in d_sections. The section uses a MigLayout with no insets
	 * and top alignment.
	 */
	private EditorPanel newSection() {
		EditorPanel panel = new EditorPanel(new MigLayout("insets 0, aligny top"));
		d_sections.add(panel);
		return panel;
	}

	private guiLabel createTitleLabel(String title) {
		guiLabel label = new guiLabel(title);
		// Derives the bold font from the label's current font, so family and size are kept.
		label.setFont(label.getFont().deriveFont(Font.BOLD));
		return label;
	}

	/**
	 * The ribbon applies only when Junction.ROOM is in the shared set and neither
	 * SegmentWaypoint.LOCATION nor Segment.ELEMENT is in the unshared set.
	 */
	@Override
	public boolean isEnabled(Set<TypedProp<?>> shared, Set<TypedProp<?>> unshared) {
		return shared.contains(Junction.ROOM) && !unshared.contains(SegmentWaypoint.LOCATION) && !unshared.contains(Segment.ELEMENT);
	}

	/**
	 * Builds the sections once. Later calls return the same cached list.
	 */
	@Override
	public Collection<EditorPanel> getSections() {
		if (d_sections.isEmpty())
			createSections();
		return d_sections;
	}

	// Shows the wind pressure panel for terminals and enables it if all selected points are ambient
	public static class WindPanelPropConn extends AMultiPropConnection<EditorPanel, TypedProp<ISchematicRoom>> {
		/**
		 * Only Junction.ROOM is passed as the property this connection tracks, although
		 * initFromProp also reads SEGMENT_COUNT.
		 */
		public WindPanelPropConn(EditorPanel control) {
			super(Collections.singleton(Junction.ROOM), control);
		}

		/**
		 * The connection only drives panel state, so it writes nothing back.
		 */
		@Override
		public void setProps(Collection<? extends TypedProp<ISchematicRoom>> props,
							 Collection<? extends IMerlinObj> objs, EditorPanel comp) {
			// Don't do anything
		}

		@Override
		public void initFromProp(Collection<? extends TypedProp<ISchematicRoom>> props,
								 Collection<? extends IMerlinObj> objs, EditorPanel panel) {
			// True when every locally defined object has no room. An empty collection also gives
			// true, because allMatch returns true on an empty stream.
			boolean isAmbient = CompElementActions
				.flattenToLocallyDefined(Junction.ROOM, objs)
				.stream()
				.allMatch(obj -> {
					ISchematicRoom room = obj.get(Junction.ROOM);
					return room == null;
				});
			// True when every locally defined object has exactly one segment. For example, counts
			// 1 and 2 give false.
			boolean isTerminal = CompElementActions.flattenToLocallyDefined(Junction.SEGMENT_COUNT, objs).stream()
				.allMatch(obj -> {
					int segments = obj.get(Junction.SEGMENT_COUNT);
					return segments == 1;
				});

			// Visibility and enabled state are independent. A terminal inside a room shows the
			// section but disables it.
			panel.setVisible(isTerminal);
			panel.setEnabled(isAmbient);
		}
	}

	// Shows the terminal panel only if one segment is connected to each point.
	public static class TerminalPanelPropConn extends AMultiPropConnection<EditorPanel, TypedProp<Integer>> {
		/**
		 * Tracks only SEGMENT_COUNT, the single property its check uses.
		 */
		public TerminalPanelPropConn(EditorPanel control) {
			super(Collections.singleton(Junction.SEGMENT_COUNT), control);
		}

		@Override
		public void setProps(Collection<? extends TypedProp<Integer>> props,
							 Collection<? extends IMerlinObj> objs, EditorPanel comp) {
			// Don't do anything
		}

		@Override
		public void initFromProp(Collection<? extends TypedProp<Integer>> props,
								 Collection<? extends IMerlinObj> objs, EditorPanel panel) {
			// Uses the same segment-count rule as WindPanelPropConn. An empty collection counts as
			// terminal.
			boolean isTerminal = CompElementActions.flattenToLocallyDefined(Junction.SEGMENT_COUNT, objs).stream()
				.allMatch(obj -> {
					int segments = obj.get(Junction.SEGMENT_COUNT);
					return segments == 1;
				});
			panel.setVisible(isTerminal);
		}
	}

	/**
	 * A schedule connection that also refreshes the shown temperature when simulation parameters
	 * or the junction selection change.
	 */
	private static class JunctionTempConn extends ScheduleProp {
		public JunctionTempConn(ScheduleField control, IObjectProp<IMerlinObj, Schedule> prop) {
			super(prop, control);
		}

		@Override
		public void update(Events events) {
			// The normal refresh runs first, and the fallback below may then replace the value it
			// displayed.
			super.update(events);
			if (events.getEvents(EvdatorData.class)
				.containsChange(EvdatorData.SIM_PARAMS_CHANGED)
				|| events.getEvents(Junction.class).containsChange(EvdatorData.SELECTION_CHANGED)) {
				Objects.requireNonNull(EvdatorApp.getAppData());
				Set<Junction> junctions = EvdatorApp.getAppData().selection.getDeepSelected(Junction.class);
				// The assert assumes at least one junction is deep-selected; with assertions off,
				// an empty set would make next() throw.
				assert !junctions.isEmpty();

				// Only the first junction in the set's iteration order decides, so a mixed
				// selection follows whichever comes first.
				if (!junctions.iterator().next().get(Junction.TEMP_DEFINEDLOCALLY)) {
					SimParamsProps simData = EvdatorApp.getAppData().getComponentData(SimParamsFeature.GUID);
					// Changes only the displayed value and writes nothing to the property.
					d_control.setValue(Schedule.newConstant(simData.get(SimParamsProps.defaultZoneTemp)));
				}
			}
		}
	}

}
