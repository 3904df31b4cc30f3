/*
 * Builds the editing panel for a flow element, with name, description, colour and a powerlaw model
 * choice, plus one card per model in a CardLayout. Every widget is registered in the single shared
 * d_bindings, so init loads all of them from the element and commit stores all of them back,
 * whichever card is showing. Choosing a model switches the visible card and shows or hides a
 * read-only laminar/turbulent coefficient panel. The coefficients are recomputed from a scratch
 * copy of the current widget values whenever the panel's comm observer fires and when the panel is
 * added to an ancestor.
 */
package evdator.feature.flowpaths;

import static evdator.Intl.intl;

import java.awt.CardLayout;
import java.awt.Component;
import java.awt.Window;
import java.awt.event.ItemEvent;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Consumer;

import javax.swing.event.AncestorEvent;
import javax.swing.event.AncestorListener;

import net.miginfocom.swing.MigLayout;

import org.jscience.physics.units.SI;

import thunderheadeng.gui.ComponentSizeFixer;
import thunderheadeng.gui.IEditor;
import thunderheadeng.gui.ValueField;
import thunderheadeng.gui.ValueFields;
import thunderheadeng.gui.colorscheme.ColorButton;
import thunderheadeng.gui.guiComboBox;
import thunderheadeng.gui.guiPanel;
import thunderheadeng.gui.guiSeparator;
import thunderheadeng.gui.guiTextField;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.units.UnitDoubleVR;
import thunderheadeng.util.DoubleVR;

import evdator.feature.dependencies.powerlaw.LeakageAreaType;
import evdator.feature.dependencies.powerlaw.PowerlawGuiUtil;
import evdator.feature.dependencies.powerlaw.PowerlawMathUtil;
import evdator.feature.dependencies.powerlaw.PowerlawModel;
import evdator.feature.dependencies.powerlaw.PowerlawUtil;
import evdator.gui.ManagerDlg;
import evdator.gui.guiUtil;
import evdator.unitsystem.UnitSystem;

/**
 * The panel is its own editor panel: getEditorPanel returns this, so every widget built here
 * belongs to the one instance.
 */
class FlowElementEditor extends guiPanel implements IEditor<FlowElement>
{
    private static final long serialVersionUID = 1L;

    /**
     * One registry of widget-to-property pairs shared by every card; load and store walk all of
     * it, including cards that are hidden.
     */
    private final PowerlawGuiUtil.Bindings<FlowElement> d_bindings = new PowerlawGuiUtil.Bindings<>();
    /**
     * Handlers run by init after the bindings are loaded, for UI state that depends on loaded
     * values, such as which leakage-area rows are visible.
     */
    private final List<Consumer<FlowElement>> d_onInit = new ArrayList<>(); // Any remaining tasks that need to be done in 'init'

    private guiTextField d_desc;
    private ColorButton d_color;
    private guiComboBox<PowerlawModel> d_cbPowerLaw;
    /**
     * Each card in d_cardsPanel is registered under PowerlawModel.toString(); the combo listener
     * shows a card by that same string.
     */
    private guiPanel d_cardsPanel, d_coefficientPanel;

    public FlowElementEditor(Window owner, UnitSystem us)
    {
        super(new MigLayout("insets 0", "[left][grow][right]"));

        // The name is loaded into the field but the field is disabled, and the setEnabled override
        // never turns it back on, so the name is shown and not edited here.
        guiTextField name = d_bindings.bind(FlowElement.NAME, new guiTextField());
        name.setEnabled(false);

        d_desc = d_bindings.bind(FlowElement.DESC, new guiTextField());
        d_color = d_bindings.bind(FlowElement.COLOR, guiUtil.newColorButton());
        d_cbPowerLaw = PowerlawGuiUtil.createPowerlawCombo(PowerlawModel.Usage.FLOWPATH);

        // A custom binding: load selects the stored model in the combo, and store writes the
        // selected model back.
        d_bindings.bind(d_cbPowerLaw, new PowerlawGuiUtil.Binding(
                data -> d_cbPowerLaw.setSelectedItem(data.get(FlowElement.POWERLAW_MODEL)),
                data -> data.set(FlowElement.POWERLAW_MODEL, d_cbPowerLaw.getSelectedItem())
        ));

        PowerlawGuiUtil.addRow(this, intl("Name:"),         null, name, "growx, wrap");
        PowerlawGuiUtil.addRow(this, intl("Description:"),  null, d_desc, "width pref*2.5, growx, wrap");
        PowerlawGuiUtil.addRow(this, intl("Color:"),        null, d_color, "sg 1, wrap");
        PowerlawGuiUtil.addRow(this, intl("Model:"),        null, d_cbPowerLaw, "sg 1, wrap");

        add(new guiSeparator(), "growx, span, wrap");

        // Card names must match the toString() values the item listener uses; CardLayout.show
        // ignores a name it does not know, so a model with no card leaves the previous card
        // showing.
        d_cardsPanel = new guiPanel(new CardLayout());
        d_cardsPanel.add(PowerlawGuiUtil.createCardOrificeArea(us, d_bindings, false), PowerlawModel.ORIFICE_AREA.toString());
        d_cardsPanel.add(createCardLeakageArea(us), PowerlawModel.LEAKAGE_AREA.toString());
        d_cardsPanel.add(createCardStairwell(us), PowerlawModel.STAIRWELL.toString());
        d_cardsPanel.add(createCardShaft(us), PowerlawModel.SHAFT.toString());
        d_cardsPanel.add(createCardSelfRegulatingVent(us), PowerlawModel.SELF_REG_VENT.toString());
        d_cardsPanel.add(PowerlawGuiUtil.createCardQvP(us, d_bindings), PowerlawModel.Q_V_P.toString());
        d_cardsPanel.add(PowerlawGuiUtil.createCardConstantMassFlowFan(us, d_bindings), PowerlawModel.CONSTANT_MASS_FLOW_FAN.toString());
        d_cardsPanel.add(PowerlawGuiUtil.createCardConstantVolumeFlowFan(us, d_bindings), PowerlawModel.CONSTANT_VOLUME_FLOW_FAN.toString());
        d_cardsPanel.add(PowerlawGuiUtil.createCardPerformanceCurve(us, d_bindings), PowerlawModel.PERFORMANCE_CURVE.toString());
        // Each of the two two-way models gets its own instance of the card, because a Swing
        // component can sit in only one parent; each instance registers its own door fields in
        // d_bindings.
        d_cardsPanel.add(createCardTwoWay(us), PowerlawModel.TWOWAY_ONE.toString());
        d_cardsPanel.add(createCardTwoWay(us), PowerlawModel.TWOWAY_TWO.toString());
        d_cardsPanel.add(createCardTest1Point(us), PowerlawModel.TEST_ONE.toString());
        d_cardsPanel.add(createCardTest2Point(us), PowerlawModel.TEST_TWO.toString());
        d_cardsPanel.add(createCardCrackDescription(us), PowerlawModel.CRACK_DESCRIPTION.toString());
        add(d_cardsPanel, "grow, span, wrap");

        // The coefficient fields are read-only and only ever filled by updateCoefs.
        d_coefficientPanel = new guiPanel(new MigLayout());
        ValueField<Double> coefLam = ValueFields.doubleFld();
        coefLam.setEditable(false);
        ValueField<Double> coefTurb = ValueFields.doubleFld();
        coefTurb.setEditable(false);

        add(new guiSeparator(), "growx, span, wrap");
        PowerlawGuiUtil.addRow(d_coefficientPanel, intl("Laminar Coefficient:"), null, coefLam, "sg 1, wrap");
        PowerlawGuiUtil.addRow(d_coefficientPanel, intl("Turbulent Coefficient:"), null, coefTurb, "sg 1, wrap");
        add(d_coefficientPanel, "grow, span, wrap");

        d_cbPowerLaw.addItemListener(evt -> {
            // Only SELECTED is handled, so the DESELECTED event fired for the previous item does
            // not flip cards a second time.
            if (evt.getStateChange() == ItemEvent.SELECTED)
            {
                CardLayout cards = (CardLayout)d_cardsPanel.getLayout();
                cards.show(d_cardsPanel, ((PowerlawModel)evt.getItem()).toString());

                // Models without a laminar/turbulent calculation hide the coefficient panel rather
                // than show stale numbers.
                d_coefficientPanel.setVisible(isLamTurbCalcSupported((PowerlawModel)evt.getItem()));
            }
        });

        // Runs after every card and row has been added, so all of them are included in the width
        // adjustment.
        ComponentSizeFixer.fromExistingContainer(this).setAllPreferredWidthToMax();

        // Stores the widgets into a throwaway FlowElement, so the element being edited is
        // untouched until commit, then fills the two coefficient fields. If validation fails or
        // the model is unsupported, the fields keep their previous values.
        Runnable updateCoefs = () -> {
            if (validateData(false, false))
            {
                // The scratch element exists only to feed PowerlawUtil; its empty name is never
                // shown or stored.
                FlowElement temp = new FlowElement("");
                d_bindings.store(temp);

                // The model is read back from the scratch copy, so it reflects the combo selection
                // at this moment and not the last committed value.
                if (isLamTurbCalcSupported(temp.get(FlowElement.POWERLAW_MODEL)))
                {
                    coefLam.setValue(PowerlawUtil.getLaminarFlow(temp));
                    coefTurb.setValue(PowerlawUtil.getTurbulentFlow(temp));
                }
            }
        };

        // Update the Laminar and Turbulent coefficients whenever data is updated.
        getComm().addObserver((src, arg) -> updateCoefs.run());

        // Special ancestor listener used to update coefficients when added to the ancestor
        addAncestorListener(new AncestorListener() {
            // Refreshes the coefficients each time the panel is placed in a container, then clears
            // the modified flag so the panel starts out unmodified after that refresh.
            @Override
            public void ancestorAdded(AncestorEvent event)
            {
                updateCoefs.run();
                setModified(false);
            }

            @Override
            public void ancestorRemoved(AncestorEvent event) { /* Not Used */ }

            @Override
            public void ancestorMoved(AncestorEvent event) { /* Not Used */ }
        });
    }

    /**
     * Only the description, colour, card panel and coefficient panel are toggled; the name field
     * stays disabled, the model combo is left as it is, and super.setEnabled is not called.
     */
    @Override
    public void setEnabled(boolean enabled)
    {
        d_cardsPanel.setEnabled(enabled);
        d_coefficientPanel.setEnabled(enabled);

        d_desc.setEnabled(enabled);
        d_color.setEnabled(enabled);
    }

    /**
     * @param model - PowerlawModel
     * @return true if the model supports the calculation of Laminar and Turbulent coefficients.
     */
    static private boolean isLamTurbCalcSupported(PowerlawModel model)
    {
        // Returns false for exactly four models: self-regulating vent, the two constant-flow fans
        // and Q_V_P. For example, SHAFT gives true, so its coefficient panel is shown.
        return !(model.equals(PowerlawModel.SELF_REG_VENT)
                || model.equals(PowerlawModel.CONSTANT_MASS_FLOW_FAN)
                || model.equals(PowerlawModel.CONSTANT_VOLUME_FLOW_FAN)
                || model.equals(PowerlawModel.Q_V_P));
    }

    /**
     * The leakage card uses "hidemode 3" so that rows hidden for the other area types take no
     * space in the MigLayout.
     */
    private guiPanel createCardLeakageArea(UnitSystem us)
    {
        guiPanel card = new guiPanel(new MigLayout("insets 0, hidemode 3", "[left][grow][fill, right]"));

        // The flow exponent is limited to 0.5..1.0, the discharge coefficient to 0.1..1.0, and the
        // reference pressure difference to values above 1 Pa.
        ValueField<Double> pressureExponent = d_bindings.bind(FlowElement.PRESSURE_EXPONENT, ValueFields.doubleFld(
                DoubleVR.between(0.5, 1.0, true, true) ));
        ValueField<Double> dischargeCoef = d_bindings.bind(FlowElement.DISCHARGE_COEFFICIENT, ValueFields.doubleFld(
                DoubleVR.between(0.1, 1.0, true, true)));
        ValueField<UnitDouble> presDiff = d_bindings.bind(FlowElement.PRESSURE_DIFFERENCE, ValueFields.udFld(
                UnitDoubleVR.above(1.0, SI.PASCAL, true),
                us.getPressure() ));

        // The leakage area type is bound by hand, because a combo box is not a ValueField.
        guiComboBox<LeakageAreaType> leakAreaType = new guiComboBox<LeakageAreaType>(LeakageAreaType.values());
        d_bindings.bind(leakAreaType, new PowerlawGuiUtil.Binding(
                data -> leakAreaType.setSelectedItem(data.get(FlowElement.LEAKAGE_AREA_TYPE)),
                data -> data.set(FlowElement.LEAKAGE_AREA_TYPE, leakAreaType.getSelectedItem())
        ));

        // Three separate fields bind three separate properties, so each type keeps its own value
        // while another type is selected.
        ValueField<UnitDouble> leakAreaPerItem  = d_bindings.bind(FlowElement.LEAKAGE_AREA_PER_ITEM, ValueFields.udFld(
                DoubleVR.above(0.0, false),
                us.getArea() ));
        ValueField<UnitDouble> leakAreaPerLen  = d_bindings.bind(FlowElement.LEAKAGE_AREA_PER_LENGTH, ValueFields.udFld(
                DoubleVR.above(0.0, false),
                us.getLength() ));
        ValueField<UnitDouble> leakAreaPerArea  = d_bindings.bind(FlowElement.LEAKAGE_AREA_PER_AREA, ValueFields.udFld(
                DoubleVR.above(0.0, false),
                us.getUnit(10) /* Dimensionless (Unit<?>) */ ));

        // Labels take their units from the unit system passed in, e.g. the area unit followed by
        // "/unit" for the per-item case.
        String areaPerItem = String.format(intl("Area per Item (%s)"), us.getArea().toString() + "/" + intl("unit"));

        String areaPerLength  = String.format(intl("Area per Unit Length (%s)"), us.getArea().toString() + "/" + us.getLength().toString());

        String areaPerArea = String.format(intl("Area per Unit Area (%s)"), us.getArea().toString() + "/" + us.getArea().toString());

        PowerlawGuiUtil.addRow(card, intl("Type:"), null, leakAreaType);
        // addRow returns the components of the row it adds, so the label and field of each area
        // type can be shown or hidden together.
        List<Component> laPerItemComps = PowerlawGuiUtil.addRow(card, areaPerItem,
                intl("Total leakage area per item."), leakAreaPerItem);
        List<Component> laPerLenComps = PowerlawGuiUtil.addRow(card, areaPerLength,
                intl("Total leakage per length of the item."), leakAreaPerLen);
        List<Component> laPerAreaComps = PowerlawGuiUtil.addRow(card, areaPerArea,
                intl("Total leakage per area of the item."), leakAreaPerArea);

        PowerlawGuiUtil.addRow(card, intl("Flow Exponent:"),
                intl("Flow coefficient for leakage at the reference pressure difference."), pressureExponent);
        PowerlawGuiUtil.addRow(card, intl("Discharge Coefficient:"),
                "Discharge coefficient for the leakage at the reference pressure difference.", dischargeCoef);
        PowerlawGuiUtil.addRow(card, intl("Pressure Difference:"),
                intl("Reference pressure difference for the associated leakage."), presDiff);

        // A utility function used to update which fields are visible
        Consumer<LeakageAreaType> updateFields = (type) -> {
            // At most one of the three row groups is visible. A type that matches none of ITEM,
            // LENGTH or AREA, including null, hides all three.
            laPerItemComps.forEach(item -> item.setVisible(type == LeakageAreaType.ITEM));
            laPerLenComps.forEach(item -> item.setVisible(type == LeakageAreaType.LENGTH));
            laPerAreaComps.forEach(item -> item.setVisible(type == LeakageAreaType.AREA));

            // revalidate is needed so the layout recomputes after visibility changes; repaint
            // clears the rows that were hidden.
            card.revalidate();
            card.repaint();
        };

        // Whenever the item is changed, update which leakage flow area fields are visible
        leakAreaType.addItemListener(evt -> updateFields.accept(leakAreaType.getSelectedItem()));

        // Will be run when the data is being loaded
        d_onInit.add(fe -> updateFields.accept(leakAreaType.getSelectedItem()));

        // The card's visibility state is set up both by the listener on user changes and by the
        // d_onInit handler after data loads.
        return card;
    }

    /**
     * The stairwell binds STAIR_SHAFT_DZ and CROSS_SECTIONAL_AREA, which the shaft card also binds
     * through its own fields.
     */
    private guiPanel createCardStairwell(UnitSystem us)
    {
        guiPanel card = new guiPanel(new MigLayout("insets 0", "[left][grow][fill, right]"));

        ValueField<UnitDouble> dz = d_bindings.bind(FlowElement.STAIR_SHAFT_DZ, ValueFields.udFld(DoubleVR.above(0.0, false), us.getLength()));
        ValueField<UnitDouble> crossSectionalArea = d_bindings.bind(FlowElement.CROSS_SECTIONAL_AREA,
                ValueFields.udFld(UnitDoubleVR.above(0.0, SI.METER.pow(2), false), us.getArea()));
        // The exponent is fixed: loading always shows 0.5 whatever is stored, and storing always
        // writes 0.5 to PRESSURE_EXPONENT.
        ValueField<Double> pressureExponent = ValueFields.doubleFld();
        d_bindings.bind(pressureExponent,
                new PowerlawGuiUtil.Binding(fe -> pressureExponent.setValue(0.5),
                                            fe -> fe.set(FlowElement.PRESSURE_EXPONENT, 0.5)));
        pressureExponent.setEditable(false);
        ValueField<UnitDouble> peopleDens = d_bindings.bind(FlowElement.PEOPLE_DENSITY,
                ValueFields.udFld(DoubleVR.above(0.0, true), us.getPersonsDensity()));

        String stOpen = intl("Open"), stClosed = intl("Closed");
        guiComboBox<String> stairTreads = new guiComboBox<>(stOpen, stClosed);
        d_bindings.bind(stairTreads, new PowerlawGuiUtil.Binding(
                data -> {
                    // Expects a non-null value; unboxing a null Boolean here would throw.
                    Boolean value = data.get(FlowElement.STAIR_TREADS_OPEN);
                    stairTreads.setSelectedItem(value ? stOpen : stClosed);
                },
                data -> {
                    String item = stairTreads.getSelectedItem();
                    // The reference comparison holds because the combo contains these exact String
                    // instances, stOpen and stClosed.
                    data.set(FlowElement.STAIR_TREADS_OPEN, item == stOpen);
                }));

        PowerlawGuiUtil.addRow(card, intl("Distance Between Levels:"),
                intl("Vertical distance between doorways of the stairwell."), dz);
        PowerlawGuiUtil.addRow(card, intl("Cross-Sectional Area:"),
                intl("Horizontal cross-section area of stairwell shaft."), crossSectionalArea);
        PowerlawGuiUtil.addRow(card, intl("Flow Exponent:"),
                intl("Assumed exponent = 0.5 for stairwell."), pressureExponent);
        PowerlawGuiUtil.addRow(card, intl("People Density:"),
                intl("People density influences flow resistance in stairwell."), peopleDens);
        PowerlawGuiUtil.addRow(card, intl("Stair Treads:"),
                intl("Indicate if the stair treads are open to flow."), stairTreads);

        return card;
    }

    /**
     * The shaft card derives its flow exponent from the geometry instead of taking it from the
     * user.
     */
    private guiPanel createCardShaft(UnitSystem us)
    {
        guiPanel card = new guiPanel(new MigLayout("insets 0", "[left][grow][fill, right]"));

        ValueField<UnitDouble> dz = d_bindings.bind(FlowElement.STAIR_SHAFT_DZ,
                ValueFields.udFld(DoubleVR.above(0.0, false), us.getLength()));
        ValueField<UnitDouble> crossSectionalArea = d_bindings.bind(FlowElement.CROSS_SECTIONAL_AREA,
                ValueFields.udFld(DoubleVR.above(0.0, false), us.getArea()));
        ValueField<UnitDouble> perimeter = d_bindings.bind(FlowElement.PERIMETER,
                ValueFields.udFld(DoubleVR.above(0.0, false), us.getLength()));
        ValueField<UnitDouble> roughness = d_bindings.bind(FlowElement.ROUGHNESS,
                ValueFields.udFld(DoubleVR.above(0.0, false), us.getLength()));
        // Read-only: the user cannot type a value, and it is overwritten by the listener below.
        ValueField<Double> flowExponent = d_bindings.bind(FlowElement.PRESSURE_EXPONENT,
                ValueFields.doubleFld(DoubleVR.above(0.0, false)));
        flowExponent.setEditable(false);

        PowerlawGuiUtil.addRow(card, intl("Distance Between Levels:"),
                intl("Vertical distance between shaft openings."), dz);
        PowerlawGuiUtil.addRow(card, intl("Cross-Sectional Shaft Area:"),
                intl("Horizontal cross-sectional area of the shaft, not the opening."), crossSectionalArea);
        PowerlawGuiUtil.addRow(card, intl("Perimeter:"), intl("Perimeter of shaft. Used with cross-sectional\narea to calculate hydraulic diameter."), perimeter);
        PowerlawGuiUtil.addRow(card, intl("Roughness:"), intl("Average size of protrusions from shaft wall into airflow."), roughness);
        PowerlawGuiUtil.addRow(card, intl("Flow Exponent:"), null, flowExponent);

        // When any of these values are changed, recalculate the flow exponent
        Arrays.asList((ValueField<?>[]) new ValueField<?>[] { dz, crossSectionalArea, perimeter, roughness }).forEach(vf ->
            vf.addValueChangeListener(evt -> {
                // The whole card must validate first, so that none of the four getValue() calls
                // returns an unusable value.
                if (card.validateData(false, false))
                {
                    // Each value is converted to SI before the call, e.g. a level spacing entered
                    // as 10 ft reaches getShaftData as 3.048 m.
                    PowerlawMathUtil.ShaftCalcOutput result = PowerlawMathUtil.getShaftData(
                            dz.getValue().get(SI.METER),
                            crossSectionalArea.getValue().get(SI.METER.pow(2)),
                            perimeter.getValue().get(SI.METER),
                            roughness.getValue().get(SI.METER)
                    );
                    // Only the flow exponent is taken from the result; the field then reaches the
                    // element through its binding on store.
                    flowExponent.setValue(result.flowExponent);
                }
            })
        );

        return card;
    }

    /**
     * The self-regulating vent card has no coefficient panel, because isLamTurbCalcSupported
     * returns false for this model.
     */
    private guiPanel createCardSelfRegulatingVent(UnitSystem us)
    {
        guiPanel card = new guiPanel(new MigLayout("insets 0", "[left][grow][fill, right]"));

        // The flow rate unit is built as the unit system's volume divided by its time unit.
        ValueField<UnitDouble> maxFlowRate = d_bindings.bind(FlowElement.MAX_FLOW_RATE,
                ValueFields.udFld(DoubleVR.above(0.0, false), us.getVolume().divide(us.getTime())));
        ValueField<UnitDouble> regulatingPressure = d_bindings.bind(FlowElement.REGULATING_PRESSURE,
                ValueFields.udFld(DoubleVR.above(0.0, false), us.getPressure()));
        ValueField<UnitDouble> reverseFlowFraction = d_bindings.bind(FlowElement.REVERSE_FLOW_FRACTION,
                ValueFields.udFld(DoubleVR.above(0.0, false),  us.getUnit(10) /* Dimensionless (Unit<?>) */ ));

        PowerlawGuiUtil.addRow(card, intl("Max Flow Rate:"),
                intl("Maximum airflow rate allowed through paths using this element."), maxFlowRate);
        PowerlawGuiUtil.addRow(card, intl("Regulating Pressure:"),
                intl("Approximate pressure difference above which airflow will be limited to the maximum flow rate."),
                regulatingPressure);
        PowerlawGuiUtil.addRow(card, intl("Reverse Flow Fraction:"),
                intl("Fraction of the Maximum Flow Rate that this element is limited to when the pressure difference is negative."),
                reverseFlowFraction);

        return card;
    }

    /**
     * Labels and tooltips come from the property's own name and desc, so both two-way cards stay
     * in step with FlowElement.
     */
    private guiPanel createCardTwoWay(UnitSystem us)
    {
        guiPanel card = new guiPanel(new MigLayout("insets 0", "[left][grow][fill, right]"));

        ValueField<UnitDouble> height = d_bindings.bind(FlowElement.DOOR_HEIGHT,
                ValueFields.udFld(DoubleVR.above(0.0, false), us.getLength()));
        ValueField<UnitDouble> width = d_bindings.bind(FlowElement.DOOR_WIDTH,
                ValueFields.udFld(DoubleVR.above(0.0, false), us.getLength()));
        ValueField<Double> dischargeCoef = d_bindings.bind(FlowElement.DISCHARGE_COEFFICIENT,
                ValueFields.doubleFld(DoubleVR.between(0.1, 1.0, true, true)));

        PowerlawGuiUtil.addRow(card, FlowElement.DOOR_HEIGHT.name, FlowElement.DOOR_HEIGHT.desc, height);
        PowerlawGuiUtil.addRow(card, FlowElement.DOOR_WIDTH.name, FlowElement.DOOR_WIDTH.desc, width);
        PowerlawGuiUtil.addRow(card, FlowElement.DISCHARGE_COEFFICIENT.name, FlowElement.DISCHARGE_COEFFICIENT.desc, dischargeCoef);

        return card;
    }


    /**
     * The pressure exponent and pressure difference bound here duplicate bindings made in the
     * leakage-area card, each with its own field.
     */
    private guiPanel createCardTest1Point(UnitSystem us)
    {
        guiPanel card = new guiPanel(new MigLayout("insets 0, hidemode 3", "[left][grow][fill, right]"));

        PowerlawGuiUtil.addRow(card, FlowElement.PRESSURE_EXPONENT.name, FlowElement.PRESSURE_EXPONENT.desc,
                d_bindings.bind(FlowElement.PRESSURE_EXPONENT,
                ValueFields.doubleFld(DoubleVR.between(0.5, 1.0, true, true))));

        PowerlawGuiUtil.addRow(card, FlowElement.PRESSURE_DIFFERENCE.name, FlowElement.PRESSURE_DIFFERENCE.desc,
                d_bindings.bind(FlowElement.PRESSURE_DIFFERENCE,
                ValueFields.udFld(UnitDoubleVR.above(1.0, SI.PASCAL, true),
                us.getPressure())));

        // The lower limit is expressed in kg/s, while the field displays values in the unit
        // system's design flow rate unit.
        PowerlawGuiUtil.addRow(card, FlowElement.FLOWRATE.name, FlowElement.FLOWRATE.desc,
                d_bindings.bind(FlowElement.FLOWRATE,
                ValueFields.udFld(UnitDoubleVR.above(0.0, SI.KILOGRAM.divide(SI.SECOND), false),
                us.getDesignFlowRate())));

        return card;
    }

    /**
     * The two-point card needs both pressure/flow pairs; each pressure must exceed 1 Pa and each
     * flow must be above zero.
     */
    private guiPanel createCardTest2Point(UnitSystem us)
    {
        guiPanel card = new guiPanel(new MigLayout("insets 0, hidemode 3", "[left][grow][fill, right]"));

        PowerlawGuiUtil.addRow(card, FlowElement.PRESSURE_DIFFERENCE1.name, FlowElement.PRESSURE_DIFFERENCE1.desc,
                d_bindings.bind(FlowElement.PRESSURE_DIFFERENCE1,
                ValueFields.udFld(UnitDoubleVR.above(1.0, SI.PASCAL, true),
                us.getPressure())));

        PowerlawGuiUtil.addRow(card, FlowElement.PRESSURE_DIFFERENCE2.name, FlowElement.PRESSURE_DIFFERENCE2.desc,
                d_bindings.bind(FlowElement.PRESSURE_DIFFERENCE2,
                ValueFields.udFld(UnitDoubleVR.above(1.0, SI.PASCAL, true),
                us.getPressure())));

        PowerlawGuiUtil.addRow(card, FlowElement.FLOWRATE1.name, FlowElement.FLOWRATE1.desc,
                d_bindings.bind(FlowElement.FLOWRATE1,
                ValueFields.udFld(UnitDoubleVR.above(0.0, SI.KILOGRAM.divide(SI.SECOND), false),
                us.getDesignFlowRate())));

        PowerlawGuiUtil.addRow(card, FlowElement.FLOWRATE2.name, FlowElement.FLOWRATE2.desc,
                d_bindings.bind(FlowElement.FLOWRATE2,
                ValueFields.udFld(UnitDoubleVR.above(0.0, SI.KILOGRAM.divide(SI.SECOND), false),
                us.getDesignFlowRate())));

        return card;
    }

    /**
     * Crack length and width must both be above zero metres, and they are displayed in the unit
     * system's length unit.
     */
    private guiPanel createCardCrackDescription(UnitSystem us)
    {
        guiPanel card = new guiPanel(new MigLayout("insets 0", "[left][grow][fill, right]"));

        PowerlawGuiUtil.addRow(card, FlowElement.CRACK_LENGTH.name, FlowElement.CRACK_LENGTH.desc,
                d_bindings.bind(FlowElement.CRACK_LENGTH,
                ValueFields.udFld(UnitDoubleVR.above(0.0, SI.METER, false),
                us.getLength())));

        PowerlawGuiUtil.addRow(card, FlowElement.CRACK_WIDTH.name, FlowElement.CRACK_WIDTH.desc,
                d_bindings.bind(FlowElement.CRACK_WIDTH,
                ValueFields.udFld(UnitDoubleVR.above(0.0, SI.METER, false),
                us.getLength())));

        return card;
    }

    /**
     * Order matters: the d_onInit handlers read widget state, such as the leakage type selection,
     * that d_bindings.load has just set.
     */
    @Override
    public void init(FlowElement dataObj)
    {
        ManagerDlg.defaultInit(this, dataObj, obj -> {
            d_bindings.load(dataObj);
            d_onInit.forEach(handler -> handler.accept(dataObj));
        });
    }

    /**
     * The validation and dialog handling come from ManagerDlg.defaultCommit; the lambda copies
     * every bound widget into dataObj.
     */
    @Override
    public FlowElement commit(FlowElement dataObj)
    {
        return ManagerDlg.defaultCommit(
                this,
                dataObj,
                intl("Edit Flow Element"),
                "FlowElementEditor.commit",
                obj -> d_bindings.store(dataObj));
    }

    /**
     * Returns the panel itself, so the caller embeds this exact instance and its bindings.
     */
    @Override
    public guiPanel getEditorPanel()
    {
        return this;
    }
}
