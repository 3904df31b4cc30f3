/*
 * Builds the flow path editing ribbon as five editor panels: element and marker, leakage area
 * multiplier, wind pressure, geometry, and schedule multiplier. Each panel registers property
 * connections that tie one control to one or more properties of the selected objects, reading
 * values through initFromProp and writing them through setProp. getSections builds the panels on
 * its first call and returns the same list after that. Lambdas created in createSections share
 * local controls, so a change of flow element refreshes the base-area display and a change of
 * relative-height type swaps which height field is shown. The nested connection classes handle
 * direction toggling, the marker dialog, schedule editing, the element edit button and enabling of
 * the wind panel.
 */
package evdator.feature.flowpaths;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.function.Consumer;

import javax.swing.AbstractButton;
import javax.swing.SwingUtilities;

import net.miginfocom.swing.MigLayout;

import org.jscience.physics.units.Unit;

import thunderheadeng.gui.HTMLBtn;
import thunderheadeng.gui.ILabeled;
import thunderheadeng.gui.LinkStatus;
import thunderheadeng.gui.ValueFields;
import thunderheadeng.gui.guiButtonGroup;
import thunderheadeng.gui.guiComboBox;
import thunderheadeng.gui.guiDialog;
import thunderheadeng.gui.guiLabel;
import thunderheadeng.gui.guiMultiStateCheckBox;
import thunderheadeng.gui.guiPanel;
import thunderheadeng.gui.guiRadioButton;
import thunderheadeng.gui.guiValueField;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.units.UnitDoubleVR;
import thunderheadeng.util.Pair;
import thunderheadeng.util.Predicates;
import thunderheadeng.util.PropValue;
import thunderheadeng.util.TypedProp;

import evdator.Intl;
import evdator.EvdatorApp;
import evdator.actions.AMerlinOp;
import evdator.actions.CompElementActions;
import evdator.actions.UIHook;
import evdator.data.CompositePropertyUtil;
import evdator.data.IMerlinObj;
import evdator.data.EvdatorData;
import evdator.data.schematics.Floor;
import evdator.data.schematics.geom.ISchematicRoom;
import evdator.data.value.Schedule;
import evdator.feature.comps.ISelectionRibbon;
import evdator.feature.comps.SelectionRibbonHelper;
import evdator.feature.dependencies.powerlaw.LeakageAreaType;
import evdator.feature.dependencies.powerlaw.LeakageAreaTypeInfo;
import evdator.feature.dependencies.powerlaw.PowerlawModel;
import evdator.feature.windprofiles.WindProfile;
import evdator.gui.MerlinComboBox;
import evdator.gui.MerlinUDF;
import evdator.gui.ObjSources;
import evdator.gui.UnitUpdator;
import evdator.gui.guiUtil;
import evdator.gui.value.ScheduleEditorPnl;
import evdator.mv.gui.PropConnections;
import evdator.mv.gui.SelectionEditorPanel;
import evdator.unitsystem.UnitSystem;
import evdator.util.MerlinUtil;

/**
 * Ribbon for editing flow paths
 */
public class FlowPathRibbon implements ISelectionRibbon {

   // COMPONENTS
   // ========================================================================
   private guiComboBox<FlowElement> d_flowElementComboBox;
   /**
    * Visible only when every selected path has the same flow element; EditPropFlowElement sets
    * this on each init.
    */
   private HTMLBtn                  d_flowElementEditBtn;
   private guiComboBox<WindProfile> d_windProfileComboBox;

   // SELECTION EDITOR PROPERTY CONTROLS
   // ========================================================================
   private final List<SelectionEditorPanel.EditorPanel> d_sections = new ArrayList<>();

   // OTHER ENUMERATIONS
   // ========================================================================
   private enum RelHtType implements ILabeled {
      /**
       * Shown when the path's forced relative elevation is null, meaning the height comes from
       * geometry.
       */
      FROM_GEOM(
         Intl.intl("Geometric"),
         Intl.intl(
            "Calculates the Relative Height from the geometry of the " +
            "Flow Path.\nThis option may restrict the Relative Height based " +
            "on the geometry\nof attached zones.\nRecommended for all but " +
            "two-way Flow Element types."
         )
      ),
      /**
       * Shown when a forced relative elevation is stored; choosing it copies the calculated
       * elevation in as the forced value.
       */
      CUSTOM(
         Intl.intl("Custom"),
         Intl.intl(
            "Specifies a custom Relative Height that is unaffected by " +
            "Flow Path geometry.\nThis option places no restrictions on " +
            "the specified Relative Height.\nRecommended for two-way Flow " +
            "Element types."
         )
      )
      ;

      /**
       * Returned through the ILabeled getters, so the combo box shows name and description.
       */
      public String name;
      public String desc;

      RelHtType(String name, String desc) {
         this.name = name;
         this.desc = desc;
      }

      @Override
      public String getName() {
         return name;
      }

      @Override
      public String getDescription() {
         return desc;
      }
   }

   /**
    * Creates every control and connection, then fills five editor panels and appends them to
    * d_sections in the order built. getSections calls it only while the list is empty, so the work
    * is done once per ribbon. Nested layout panels come from the non-registering newSection() and
    * are never added to d_sections.
    */
   private void createSections() {
   	// COMPONENTS
   	// ---------------------------------------------------------------------
   	//<editor-fold desc="Components">
      d_flowElementComboBox = new MerlinComboBox<>(
         EvdatorApp.getAppData(), FlowElement.class, new FlowElement[0]
      );
   	// DefProp wraps FLOW_ELEMENT so the combo box reads and writes the element of every selected
   	// path.
   	PropConnections.ComboPropConn<FlowElement> elementConn =
	      new PropConnections.ComboPropConn<>(
	         new CompElementActions.DefProp(FlowPath.FLOW_ELEMENT),
            d_flowElementComboBox
         )
      ;

   	d_flowElementEditBtn =
   		new HTMLBtn(Intl.intl("Edit..."))
   	;
   	// Manages only the edit button's visibility and action; it writes nothing back.
   	EditPropFlowElement editElementConn =
		   new EditPropFlowElement(
			   FlowPath.FLOW_ELEMENT, d_flowElementEditBtn
         )
      ;

   	HTMLBtn markerButton = new HTMLBtn(Intl.intl("Edit..."));
      // Covers the marker colour override, colour and size together, and edits them through a
      // dialog instead of inline fields.
      MarkerPropConn markerConn = new MarkerPropConn(markerButton);

      HTMLBtn levelBtn = new HTMLBtn("");
      // Lists floors from ObjSources; the always-true predicate offers every floor.
      PropConnections.ObjectPropConn<Floor> levelConn =
			new PropConnections.ObjectPropConn<>(
				FlowPath.LEVEL, levelBtn,
		      vd -> ObjSources.getFloors(vd, null),
				Predicates.alwaysTrue()
         )
      ;

      HTMLBtn zone1Button = new HTMLBtn("");
      // The start and end zone buttons share one class, which filters out the ambient zone and
      // labels an empty choice "<disconnected>".
      ZonePropConn zone1Conn = new ZonePropConn(
         FlowPath.START_ZONE_OR_COMP, zone1Button
      );

      HTMLBtn zone2Button = new HTMLBtn("");
      ZonePropConn zone2Conn = new ZonePropConn(
         FlowPath.END_ZONE_OR_COMP, zone2Button
      );

      // Initial text only; DirectionPropConn replaces it with the selection's direction on init.
      HTMLBtn directionButton = new HTMLBtn("&larr;");
      DirectionPropConn directionConn =
   		new DirectionPropConn(FlowPath.DIRECTION, directionButton);

      // onFeChange later relabels this check box as "Items:", "Length:" or "Area:" to match the
      // element's model.
      PropConnections.BoolPropConnection overwriteMultConn =
         SelectionRibbonHelper.boolConn(
            FlowPath.OVERWRITE_MULTIPLIER, Intl.intl("Multiplier:")
         )
      ;    
      guiMultiStateCheckBox overwriteMultCheck =
      	overwriteMultConn.getControl();
      // The cast holds because multiplierConn builds its control as a MerlinUDF.
      PropConnections.UDPropConnection multiplierConn = multiplierConn();
      final MerlinUDF multiplierField =
			(MerlinUDF) multiplierConn.getControl();

		// Label and read-only value show the element's base quantity; their text, unit and value
		// are set only by onFeChange.
		guiLabel baseAreaLabel = new guiLabel("");
	   final MerlinUDF baseAreaValue = new MerlinUDF(Unit.ONE);
   	UnitUpdator.addComp(baseAreaValue);
	   baseAreaValue.setEditable(false);

		// Both radios are bound to CONSTANT_WIND_PRESSURE further down: this one maps to true and
		// the variable radio maps to false.
		guiRadioButton constantWindPressureRadio =
			new guiRadioButton(Intl.intl("Constant:"));
      constantWindPressureRadio.setToolTipText(
      	Intl.intl("Constant wind pressure conditions for this flow path.")
      );
      PropConnections.UDPropConnection windPressureConn =
			SelectionRibbonHelper.udConn(FlowPath.WIND_PRESSURE, 15);
      final MerlinUDF windPressureField =
			(MerlinUDF) windPressureConn.getControl();

		guiRadioButton variableWindPressureRadio =
			new guiRadioButton(Intl.intl("Variable:"));
      variableWindPressureRadio.setToolTipText(
      	Intl.intl(
      		"A variable wind pressure for this flow path defined " +
				"using a wind profile."
         )
      );
      d_windProfileComboBox = new MerlinComboBox<>(
	      EvdatorApp.getAppData(), WindProfile.class, new WindProfile[0]
      );
	   PropConnections.ComboPropConn<WindProfile> windProfileConn =
		   new PropConnections.ComboPropConn<>(
			   new CompElementActions.DefProp(FlowPath.WIND_PROFILE),
				d_windProfileComboBox
         )
      ;
      
      // Forced and calculated heights sit in one cell; updateRelHtControls keeps exactly one of
      // them visible.
      PropConnections.UDPropConnection forcedRelHtConn =
      	SelectionRibbonHelper.udConn(FlowPath.FORCED_RELATIVE_ELEVATION, 0);
      PropConnections.UDPropConnection calcRelHtConn =
			SelectionRibbonHelper.udConn(FlowPath.CALCULATED_RELATIVE_ELEVATION, 0);
		guiComboBox<RelHtType> relHtTypeCombo = guiUtil.newCombo(
			RelHtType.values()
      );
      // Maps FORCED_RELATIVE_ELEVATION to a combo value. Reading gives CUSTOM for any non-null
      // height and FROM_GEOM for null. Writing FROM_GEOM stores null; writing CUSTOM stores the
      // object's calculated elevation. For example, a path whose calculated height is 2 m and
      // forced height is null shows Geometric, and switching it to Custom stores 2 m as its forced
      // height.
      CompElementActions.MappedProp<IMerlinObj, RelHtType, UnitDouble> relHtTypeProp =
      	new CompElementActions.MappedProp<IMerlinObj, RelHtType, UnitDouble>(
      		new CompElementActions.DefProp<>(FlowPath.FORCED_RELATIVE_ELEVATION),
		      (obj, relHt) -> relHt != null ? RelHtType.CUSTOM : RelHtType.FROM_GEOM,
		      (obj, type)  -> type == RelHtType.FROM_GEOM ? null :
			      obj.get(FlowPath.CALCULATED_RELATIVE_ELEVATION)
         );
      PropConnections.ComboPropConn<RelHtType> relHtTypeConn =
      	new PropConnections.ComboPropConn<RelHtType>(
      		relHtTypeProp, relHtTypeCombo
         );
      guiLabel relHtLbl =
			new guiLabel(String.format(Intl.intl("%s:"), FlowPath.RELATIVE_ELEVATION.name));
      relHtLbl.setToolTipText(FlowPath.RELATIVE_ELEVATION.desc);

      // CUSTOM shows the editable forced field and any other choice shows the calculated field.
      // Both fields are disabled while the combo has no selected item.
      Runnable updateRelHtControls =
	      () -> {
		      RelHtType type = (RelHtType) relHtTypeCombo.getSelectedItem();
		      boolean custom = type == RelHtType.CUSTOM;
		      forcedRelHtConn.getControl().setVisible(custom);
		      calcRelHtConn.getControl().setVisible(!custom);
		      calcRelHtConn.getControl().setEnabled(type != null);
		      forcedRelHtConn.getControl().setEnabled(type != null);
		   }
	      ;
      // Runs once now so the initial visibility matches the combo before any event fires.
      updateRelHtControls.run();
      // Reacts only to SELECTED, because a change also fires DESELECTED for the old item, which
      // would run the update twice.
      relHtTypeCombo.addItemListener(
	      e -> {
		      if (e.getStateChange() == ItemEvent.SELECTED) {
			      updateRelHtControls.run();
		      }
		   }
	   );

      new guiButtonGroup(
         new AbstractButton[]{constantWindPressureRadio, variableWindPressureRadio}
      );
      LinkStatus.link(overwriteMultCheck,      new Component[]{multiplierField});
      LinkStatus.link(constantWindPressureRadio, new Component[]{windPressureField});
      LinkStatus.link(variableWindPressureRadio, new Component[]{d_windProfileComboBox});
   	
   	PropConnections.BoolPropConnection overwriteScheduleMultConn =
			SelectionRibbonHelper.boolConn(
				FlowPath.OVERWRITE_SCHEDULE_MULTIPLIER, Intl.intl("Schedule Multiplier:")
         )
      ;
   	final guiMultiStateCheckBox overwriteScheduleMultCheck =
			overwriteScheduleMultConn.getControl();
		HTMLBtn multiScheButton = new HTMLBtn("Edit");
		// The 0 to 1 range goes to the value field of the schedule editor this connection opens.
		MultiplierScheduleConn scheduleMultiplierConn =
			new MultiplierScheduleConn(
				FlowPath.SCHEDULE_MULTIPLIER_WRAPPER,
				Intl.intl("Schedule Multiplier"), 10,
				UnitDoubleVR.between(0.0, 1.0, Unit.ONE, true, true),
				multiScheButton
			);

		LinkStatus.link(
			overwriteScheduleMultCheck, new Component[]{scheduleMultiplierConn.getControl()}
		);
   	//</editor-fold>

   	// SECTIONS
   	// ---------------------------------------------------------------------
   	//<editor-fold default state="collapsed" desc="Sections">
      SelectionEditorPanel.EditorPanel section1 = newSection(d_sections);
      section1.addConnection(elementConn);
      section1.addConnection(editElementConn);
      section1.addConnection(markerConn);
      section1.add(createTitleLabel(Intl.intl("Properties")), "wrap");

	   // Plain nested layout panel, not registered as a section, used to indent the element and
	   // marker rows.
	   guiPanel flowCalcSect = newSection();
	   flowCalcSect.add(new guiLabel(Intl.intl("Element:")));
	   // Caps the combo width so long element names do not widen the ribbon.
	   flowCalcSect.add(d_flowElementComboBox, "wmax 180px");
	   flowCalcSect.add(d_flowElementEditBtn, "wrap");
	   flowCalcSect.add(new guiLabel(Intl.intl("Marker:")));
	   flowCalcSect.add(markerConn.getControl());
      // The gap indents the nested rows under the title and span gives them the full width.
      section1.add(flowCalcSect, "gapbefore 20px, span");

	   SelectionEditorPanel.EditorPanel section2 = newSection(d_sections);
      section2.addConnection(overwriteMultConn);
	   section2.addConnection(multiplierConn);
      section2.add(createTitleLabel(Intl.intl("Leakage Area")), "wrap");
      
      guiPanel leakageAreaSect = newSection();
      leakageAreaSect.add(baseAreaLabel);
      leakageAreaSect.add(baseAreaValue, "wrap");
      leakageAreaSect.add(overwriteMultCheck);
      leakageAreaSect.add(multiplierField);
      section2.add(leakageAreaSect, "gapbefore 20px");
	   
	   SelectionEditorPanel.EditorPanel section3 = newSection(d_sections);
	   // Enables the whole wind section only when all selected paths connect to the exterior.
	   section3.addConnection(new WindPanelPropConn(section3));
      // Two connections on one property: each radio writes its own fixed boolean when selected.
      section3.addConnection(
      	new PropConnections.BoolRadioPropConn(
      		FlowPath.CONSTANT_WIND_PRESSURE,
			   constantWindPressureRadio, true ) );
      section3.addConnection(
	      new PropConnections.BoolRadioPropConn(
		      FlowPath.CONSTANT_WIND_PRESSURE,
		      variableWindPressureRadio, false ) );
	   section3.addConnection(windPressureConn);
	   section3.addConnection(windProfileConn);
   	
   	guiLabel windPressureTitle =
		   new guiLabel(Intl.intl("Wind Pressure"));
      windPressureTitle.setFont(
		   windPressureTitle.getFont().deriveFont(Font.BOLD)
      );
      guiPanel windPressureSect = newSection();

      section3.add(createTitleLabel(Intl.intl("Wind Pressure")), "wrap");
      windPressureSect.add(constantWindPressureRadio);
      windPressureSect.add(windPressureField, "wrap");
      windPressureSect.add(variableWindPressureRadio);
      windPressureSect.add(d_windProfileComboBox, "growx");
      section3.add(windPressureSect, "gapbefore 20px");

	   // Geometry section: level, relative height, zones and direction.
	   SelectionEditorPanel.EditorPanel section4 = newSection(d_sections);

	   section4.addConnection(forcedRelHtConn);
	   section4.addConnection(relHtTypeConn);
	   section4.addConnection(calcRelHtConn);
	   section4.addConnection(levelConn);
	   section4.addConnection(zone1Conn);
	   section4.addConnection(zone2Conn);
	   section4.addConnection(directionConn);
      // Reruns the height visibility update whenever this section's connections report an event,
      // so the fields follow values loaded from the selection.
      section4.addConnection(
      	SelectionRibbonHelper.getPropConnListener(
      		event -> updateRelHtControls.run()
         ));
	   
	   guiLabel powFlowDirLabel =
		   new guiLabel(Intl.intl("Direction:"));
      powFlowDirLabel.setToolTipText(Intl.intl("Direction of positive flow in results."));
	   
	   // A zero-gap FlowLayout lets the two height fields swap in place when one is hidden.
	   guiPanel relHtPnl = new guiPanel(
	   	new FlowLayout(FlowLayout.LEFT, 0, 0)
      );
	   relHtPnl.add(forcedRelHtConn.getControl());
	   relHtPnl.add(calcRelHtConn.getControl());
	   
	   section4.add(createTitleLabel(Intl.intl("Geometry")), "wrap");
	   section4.add(guiUtil.lblProp(FlowPath.LEVEL), "gapbefore 20px");
	   section4.add(levelBtn, "wrap");
	   section4.add(relHtLbl, "gapbefore 20px");
	   section4.add(relHtTypeCombo);
	   section4.add(relHtPnl, "wrap");
	   section4.add(powFlowDirLabel, "gapbefore 20px");
      // Row reads start zone, direction arrow, end zone, so the arrow points between the two zones
      // it refers to.
      guiPanel zoneSect = new guiPanel(new MigLayout("insets 0, align center"));
      zoneSect.add(zone1Button);
      zoneSect.add(directionButton);
      zoneSect.add(zone2Button);
      section4.add(zoneSect, "span");
	   
	   SelectionEditorPanel.EditorPanel section5 = newSection(d_sections);
	   section5.addConnection(overwriteScheduleMultConn);
	   section5.addConnection(scheduleMultiplierConn);
	   section5.add(createTitleLabel(Intl.intl("Schedule")), "wrap");
	   section5.add(overwriteScheduleMultCheck);
	   section5.add(multiScheButton, "wrap");
      //</editor-fold>

		Consumer<FlowElement> onFeChange =
	      fe -> {
		      // With no single element selected, the label and value keep whatever they showed
		      // before.
		      if (fe == null) return;
	      	PowerlawModel model = fe.get(FlowElement.POWERLAW_MODEL);
         	UnitSystem us =
         		EvdatorApp.getApp().getUnitSystem();
	         Unit baseAreaValueUnit;
	         UnitDouble baseAreaValueValue;
	         String baseAreaLabelText, overwriteCtrlText;
	         // For leakage-area elements, LeakageAreaTypeInfo picks the unit, the property and one
	         // of three suppliers by leakage type. For example, the type that picks "Height:" for
	         // the base label picks "Length:" for the multiplier, so total area is height times
	         // length.
	         if (model == PowerlawModel.LEAKAGE_AREA) {
		         LeakageAreaType laType = fe.get(FlowElement.LEAKAGE_AREA_TYPE);
		         LeakageAreaTypeInfo laTypeInfo =
		         	new LeakageAreaTypeInfo(laType);
		         baseAreaValueUnit = us.getUnit(laTypeInfo.unit);
		         baseAreaValueValue = fe.get(laTypeInfo.prop);
		         baseAreaLabelText = laTypeInfo.get(
			         () -> Intl.intl("Area:"),
			         () -> Intl.intl("Height:"),
			         () -> Intl.intl("Item:")
               );
		         overwriteCtrlText = laTypeInfo.get(
			         () -> Intl.intl("Items:"),
			         () -> Intl.intl("Length:"),
			         () -> Intl.intl("Area:")
               );
	         } else {
	         	// Every other model shows the cross-sectional area in the unit system's area unit
	         	// and counts the multiplier as items.
	         	baseAreaLabelText = Intl.intl("Area:");
	         	overwriteCtrlText = Intl.intl("Items:");
	         	baseAreaValueUnit = us.getArea();
	         	baseAreaValueValue = fe
			         .get(FlowElement.CROSS_SECTIONAL_AREA);
	         }
	         baseAreaLabel.setText(baseAreaLabelText);
	         overwriteMultConn.getControl().setText(overwriteCtrlText);
	         baseAreaValue.setDisplayUnit(baseAreaValueUnit);
	         baseAreaValue.setValue(baseAreaValueValue);
	      };
		// Refreshes after section1's connections load a selection, because that may change the
		// combo's item without the user picking it.
		section1.addConnection(
			SelectionRibbonHelper.getPropConnListener(
				evt -> onFeChange.accept(
					(FlowElement) d_flowElementComboBox.getSelectedItem()
               )
            )
         );
	   // Also refreshes when the user picks a different element directly.
	   d_flowElementComboBox.addItemListener(
		   evt -> onFeChange.accept(
			   (FlowElement) d_flowElementComboBox.getSelectedItem()
            )
		);
   }

   /**
    * Builds a top-aligned panel with no insets that is not registered as a section; used for
    * nested layouts.
    */
   private SelectionEditorPanel.EditorPanel newSection() {
      return new SelectionEditorPanel.EditorPanel(new MigLayout("insets 0, aligny top"));
   }
   /**
    * Same panel, appended to the given list so getSections returns it.
    */
   private SelectionEditorPanel.EditorPanel newSection(
   	List<SelectionEditorPanel.EditorPanel> sections
   ) {
      SelectionEditorPanel.EditorPanel pnl = newSection();
      sections.add(pnl);
      return pnl;
   }
	/**
	 * Bold label used as each section's heading.
	 */
	private guiLabel createTitleLabel(String title) {
		guiLabel label = new guiLabel(title);
		label.setFont(label.getFont().deriveFont(Font.BOLD));
		return label;
	}
   
   // OVERRIDDEN METHODS
   // ========================================================================
   @Override
	public boolean isEnabled(
		Set<TypedProp<?>> shared, Set<TypedProp<?>> unshared
	) {
	   // Depends only on START_COMP being shared by the selection; the unshared set is ignored.
	   return shared.contains(FlowPath.START_COMP);
   }

   @Override
   public Collection<SelectionEditorPanel.EditorPanel> getSections() {
      // Lazy build: the first call fills d_sections and later calls return the same list.
      if (d_sections.isEmpty())
         createSections();
	   return d_sections;
   }

   // ASSOCIATED COMPONENT CLASSES
   // ========================================================================
   public static class ZonePropConn
      extends PropConnections.ObjectPropConn<ISchematicRoom>
   {
      /**
       * Zone choices come from ObjSources with "<disconnected>" as the empty label; the ambient
       * zone is never offered.
       */
      public ZonePropConn(TypedProp<ISchematicRoom> prop, HTMLBtn control) {
         super(
            prop, control,
            vd -> ObjSources.getZones(vd, Intl.intl("<disconnected>")),
            zone -> !zone.equals(FlowPath.AMBIENT_ZONE)
         );
      }
   }

	/**
	 * Stores the direction in the button text as an HTML arrow: right for true, left for false,
	 * and "&lt;&gt;" for a mixed or missing value. A click toggles the arrow, and a mixed value
	 * becomes true. d_modified records the click, because the base class cannot compare the button
	 * text to a value.
	 */
	public static class DirectionPropConn
		extends PropConnections.ASinglePropConnection<HTMLBtn, CompElementActions.IObjectProp<IMerlinObj, Boolean>>
	{

		private static final String POSITIVE = "&rarr;";
		private static final String NEGATIVE = "&larr;";
		private boolean d_modified = false;

		public DirectionPropConn(TypedProp<Boolean> prop, HTMLBtn control) {
			super(new CompElementActions.DefProp<>(prop), control);
			// Removes the button's existing listeners before the toggle and this connection are
			// added.
			control.clearListeners();
			control.addActionListener(
				evt -> {
					Boolean direction = parse(control);
					if (direction == null) {
						direction = true;
					} else {
						direction = !direction;
					}
					d_modified = true;
					control.setText(format(direction));
				}
			);
			control.addActionListener(this);
		}

		/**
		 * Reads the direction back from the arrow entity in the text; any other text, including
		 * the mixed marker, gives null.
		 */
		private static Boolean parse(HTMLBtn comp) {
			if (comp.getText().contains(POSITIVE)) return true;
			else if (comp.getText().contains(NEGATIVE)) return false;
			else return null;
		}

		private static String format(Boolean dir) {
			return dir != null
				? (dir.booleanValue() ? POSITIVE : NEGATIVE)
				: "&lt;&gt;";
		}

		@Override
		protected boolean isModified(HTMLBtn comp) {
			return d_modified;
		}

		@Override
		public void setProp(
			CompElementActions.IObjectProp<IMerlinObj, Boolean> prop,
			Collection<? extends IMerlinObj> objs,
			HTMLBtn comp
		) {
			// Writes nothing for an empty selection, or while the button still shows the mixed
			// marker.
			if (comp.getText() == null || objs.isEmpty()) return;
			final Boolean direction = parse(comp);
			if (direction == null) return;
			// Sets the direction on every selected object under one undo label, then clears the
			// click flag.
			SelectionEditorPanel.setPropRecursive(
				Intl.intl("Set Flow Direction"), prop, objs, direction
			);
			d_modified = false;
		}

		@Override
		public void initFromProp(
			CompElementActions.IObjectProp<IMerlinObj, Boolean> prop,
			Collection<? extends IMerlinObj> objs,
			HTMLBtn comp
		) {
			// An empty selection leaves the button text as it was.
			if (objs.isEmpty()) return;
			PropValue<Boolean> val =
				prop.get(EvdatorApp.getApp().getData(), objs);
			// If orElse returns null, format shows the mixed marker.
			String text = format(val.orElse(null));
			comp.setText(text);
			d_modified = false;
		}
	}

	/**
	 * Read-only connection: it watches START_ZONE and END_ZONE only to decide whether the wind
	 * section is enabled, so setProps does nothing.
	 */
	public static class WindPanelPropConn
		extends PropConnections.AMultiPropConnection<SelectionEditorPanel.EditorPanel, TypedProp<ISchematicRoom>>
	{
		public WindPanelPropConn(SelectionEditorPanel.EditorPanel control) {
			super(Arrays.asList(FlowPath.START_ZONE, FlowPath.END_ZONE), control);
		}

		@Override
		public void setProps(
			Collection<? extends TypedProp<ISchematicRoom>> props,
			Collection<? extends IMerlinObj> objs,
			SelectionEditorPanel.EditorPanel comp
		) {

		}

		@Override
		public void initFromProp(
			Collection<? extends TypedProp<ISchematicRoom>> props,
			Collection<? extends IMerlinObj> objs,
			SelectionEditorPanel.EditorPanel panel
		) {
			// allMatch returns true for an empty stream, so a selection with no locally defined
			// start zone leaves the panel enabled.
			boolean connectedToAmbient =
				CompElementActions.flattenToLocallyDefined(FlowPath.START_ZONE, objs)
					.stream().allMatch(
						obj -> {
							// Each object with a local START_ZONE is expected to also define
							// END_ZONE locally.
							assert obj.isSupportedLocally(FlowPath.END_ZONE);
							ISchematicRoom start = obj.get(FlowPath.START_ZONE);
							ISchematicRoom end = obj.get(FlowPath.END_ZONE);
							return FlowPath.isExterior(new Pair<>(start, end));
						}
					);
			panel.setEnabled(connectedToAmbient);
		}
	}

	/**
	 * Keeps the objects from the last init so the button can open the marker dialog for them. The
	 * dialog saves the values itself, so setProps does nothing.
	 */
	public static class MarkerPropConn
		extends PropConnections.AMultiPropConnection<HTMLBtn, TypedProp<?>>
	{

		private Collection<? extends IMerlinObj> d_objs;

		public MarkerPropConn(HTMLBtn control) {
			super(
				Set.of(FlowPath.OVERWRITE_COLOR, FlowPath.COLOR, FlowPath.SIZE),
				control
			);
			control.clearListeners();
			control.addActionListener(
				evt -> {
					Window window =
						SwingUtilities.getWindowAncestor(getControl());
					FlowPathMarkerDlg dlg =
						new FlowPathMarkerDlg(window, d_objs);
					// A result of 1 saves the dialog's values and refreshes the summary text; any
					// other result changes nothing.
					if (dlg.doModal() == 1) {
						dlg.save();
						getControl().setText(
							FlowPathMarkerDlg.getDescription(d_objs)
						);
					}
				}
			);
			control.addActionListener(this);
		}

		@Override
		public void setProps(
			Collection<? extends TypedProp<?>> props,
			Collection<? extends IMerlinObj> objs,
			HTMLBtn comp
		) {
		}

		@Override
		protected void initFromProp(
			Collection<? extends TypedProp<?>> props,
			Collection<? extends IMerlinObj> objs,
			HTMLBtn comp
		) {
			// Replaced on every init, so the dialog always edits the current selection.
			d_objs = objs;
			getControl().setText(
				FlowPathMarkerDlg.getDescription(d_objs)
			);
		}
	}

	/**
	 * Builds the multiplier field and connection. Before the normal init, a uniform non-null value
	 * switches the field's display unit to the unit system's unit for that value's unit type. A
	 * mixed or null value keeps the current display unit.
	 */
	public static PropConnections.UDPropConnection multiplierConn() {
		MerlinUDF field = new MerlinUDF(Unit.ONE);

		return new PropConnections.UDPropConnection(
			new CompElementActions.DefProp<>(FlowPath.MULTIPLIER), field
		) {
			@Override
			public void initFromVal(
				PropValue<UnitDouble> val, guiValueField<UnitDouble> comp
			) {
				if (val.isUniform() && val.get() != null) {
					UnitDouble udVal = val.get();
					UnitSystem us = EvdatorApp.getAppData().getUnitSystem();
					int unitType = UnitSystem.getType(udVal.getUnit());
					field.setDisplayUnit(us.getUnit(unitType));
				}
				super.initFromVal(val, comp);
			}
		};
	}

	/**
	 * Keeps the edited schedule in d_currVal, starting from the property's default. The button
	 * opens a schedule editor dialog, and a changed result is stored and marked modified. setProp
	 * then writes d_currVal to the whole selection.
	 */
	public static class MultiplierScheduleConn
		extends PropConnections.ASinglePropConnection<HTMLBtn, CompElementActions.IObjectProp<IMerlinObj, Schedule>>
	{

		private Schedule d_currVal;
		private Unit d_unit;
		private String d_name;
		private boolean d_modified = false;

		public MultiplierScheduleConn(
			TypedProp<Schedule> prop,
			String name, int unit, UnitDoubleVR range,
			HTMLBtn control
		) {
			super(new CompElementActions.DefProp<>(prop), control);
			d_currVal = prop.defVal;
			// The unit argument is an index into the app's unit system; the resolved unit is used
			// only to format the button summary.
			d_unit = EvdatorApp.getApp().getUnitSystem().getUnit(unit);
			d_name = name;
			control.addActionListener(
				event -> {
					ScheduleEditorPnl editorPnl = new ScheduleEditorPnl(
						name,
						UnitSystem.getType(1, true), ValueFields.udFld(
						UnitSystem.getType(10, false), range
					));
					editorPnl.load(d_currVal);

					Window parent =
						SwingUtilities.getWindowAncestor(getControl());
					String title = String.format(Intl.intl("Edit %s"), name);
					guiDialog dlg = new guiDialog(
						parent, title, 9
					);
					dlg.setResizable(true);
					guiPanel c = dlg.getDialogPane();
					c.setLayout(new BorderLayout());
					c.add(editorPnl, BorderLayout.CENTER);

					// Only an OK result (1) from a modified dialog is read back.
					if (dlg.doModal() == 1 && dlg.isModified()) {
						Schedule newVal = editorPnl.save();

						// A null or unchanged schedule leaves the value and the modified flag
						// alone.
						if (newVal != null && !Objects.equals(d_currVal, newVal)) {
							d_currVal = newVal;
							d_modified = true;
							control.setText(describe(d_currVal));
						}
					}

					// The editor panel is closed whether or not the dialog was accepted.
					editorPnl.close();
				}
			);
			control.addActionListener(this);
		}

		@Override
		protected boolean isModified(HTMLBtn comp) {
			return d_modified;
		}

		@Override
		protected void setModified(HTMLBtn comp, boolean modified) {
			d_modified = modified;
		}

		/**
		 * The summary shows only the schedule's initial value, formatted in d_unit.
		 */
		private String describe(Schedule schedule) {
			return String.format(Intl.intl("t(0) = %s, ..."),
				MerlinUtil.format(schedule.getInitialValue(), d_unit));
		}

		public void setValue(Schedule value) {
			d_currVal = value;
			getControl().setText(describe(d_currVal));
		}

		@Override
		public void setProp(
			CompElementActions.IObjectProp<IMerlinObj, Schedule> objIObjectProp,
			Collection<? extends IMerlinObj> mvObject,
			HTMLBtn control
		) {
			// Writes the held schedule to every selected object, with an undo label built from the
			// name.
			String undoText = String.format(Intl.intl("Edit %s"), d_name);
			SelectionEditorPanel.setPropRecursive(
				undoText, objIObjectProp, mvObject, d_currVal);
		}

		@Override
		public void initFromProp(
			CompElementActions.IObjectProp<IMerlinObj, Schedule> objIObjectProp,
			Collection<? extends IMerlinObj> mvObject, HTMLBtn control) {

			PropValue<Schedule> value =
				objIObjectProp.get(EvdatorApp.getAppData(), mvObject);
			Schedule sche = value.orElse(null);
			// A null value, for example a mixed selection, keeps the previously held schedule and
			// its summary, then clears the modified flag.
			if (sche != null) setValue(sche);
			setModified(control, false);
		}
	}

	/**
	 * Controls only the Edit button beside the element combo. setProp is empty, and each init
	 * hides the button and drops its listeners. It shows the button again, with an action for that
	 * element, only when the selection shares one value.
	 */
	public static class EditPropFlowElement
		extends PropConnections.ASinglePropConnection<HTMLBtn, TypedProp<FlowElement>>
	{

		public EditPropFlowElement(TypedProp<FlowElement> prop, HTMLBtn control) {
			super(prop, control);
			control.addFocusListener(this);
			control.addKeyListener(this);
		}

		@Override
		public void setProp(
			TypedProp<FlowElement> prop,
			Collection<? extends IMerlinObj> objs,
			HTMLBtn comp
		) {
		}

		@Override
		public void initFromProp(
			TypedProp<FlowElement> prop,
			Collection<? extends IMerlinObj> objs,
			HTMLBtn comp
		) {
			PropValue<FlowElement> val =
				CompositePropertyUtil.getValue(prop, objs);
			comp.setVisible(false);
			comp.clearListeners();
			// A mixed selection leaves the button hidden, with no listeners attached.
			if (val.isUniform()) {
				comp.setVisible(true);
				comp.addActionListener(
					new EditPropFlowElementAction(val.get())
				);
			}
		}

		private static class EditPropFlowElementAction
			extends AMerlinOp implements ActionListener
		{

			private static FlowElement d_elem;

			public EditPropFlowElementAction(FlowElement elem) {
				d_elem = elem;
			}

			@Override
			public void actionPerformed(ActionEvent e) {
				UIHook.run(
					UIHook.getComponent(e),
					"EditFlowElementAction", this, 0
				);
			}

			@Override
			public void run(EvdatorApp app, EvdatorData md) {
				// Opens the flow element manager dialog on the stored element.
				EditFlowElementsMgrOp.showDlg(app, md, d_elem);
			}
		}
	}

}
