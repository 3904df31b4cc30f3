/*
 * Builds the Swing form that edits one source/sink element: fields for description and color,
 * combo boxes for model and species, and a card panel that holds the rate fields for the chosen
 * model. Each editable component is registered in a Bindings map with two callbacks, one copying
 * element data into the component and one copying it back. init runs every load callback, and
 * commit runs the store callbacks only for components that are showing and enabled. Item listeners
 * on the combos switch CardLayout cards, so the visible card decides which rate values a commit
 * writes.
 */
package evdator.feature.sourcesink;

import java.awt.CardLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.event.ItemEvent;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import javax.swing.Box;

import net.miginfocom.swing.MigLayout;

import thunderheadeng.gui.ComponentSizeFixer;
import thunderheadeng.gui.IEditor;
import thunderheadeng.gui.ValueField;
import thunderheadeng.gui.ValueFields;
import thunderheadeng.gui.colorscheme.ColorButton;
import thunderheadeng.gui.framework.property.IDisplayProp;
import thunderheadeng.gui.guiComboBox;
import thunderheadeng.gui.guiLabel;
import thunderheadeng.gui.guiPanel;
import thunderheadeng.gui.guiSeparator;
import thunderheadeng.gui.guiTextField;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.DoubleVR;
import thunderheadeng.util.Pair;
import thunderheadeng.util.TypedProp;

import evdator.Intl;
import evdator.data.EvdatorData;
import evdator.feature.species.Species;
import evdator.gui.ManagerDlg;
import evdator.gui.MerlinComboBox;
import evdator.gui.guiUtil;
import evdator.unitsystem.UnitSystem;

/**
 * Serves both as the editor panel and as the IEditor handed to ManagerDlg, so getEditorPanel
 * returns the instance itself.
 */
public class SourceSinkElementEditor extends guiPanel implements IEditor<SourceSinkElement> {
    private static final long serialVersionUID = 1L;

    /**
     * One entry per bound component; init and commit walk this map to move data in each direction.
     */
    private final Bindings d_bindings = new Bindings();
    /**
     * Handlers called with the element on every init, after the bindings have loaded it.
     */
    private final List<Consumer<SourceSinkElement>> d_onInit = new ArrayList<>();

    private guiTextField d_desc;
    private ColorButton d_color;
    private guiComboBox<SourceSinkElement.SourceSinkModel> d_model;
    private MerlinComboBox<Species> d_species;
    private guiPanel d_cardsPanel;

    public SourceSinkElementEditor(EvdatorData vd, UnitSystem us) {
        super(new MigLayout("insets 0", "[left][grow][right]"));

		//------------
		// Attributes:
		//------------

        // Name
        var name = d_bindings.bind(SourceSinkElement.NAME, new guiTextField());
        // The name is shown but kept disabled, and setEnabled never touches this field, so
        // Bindings.store always skips it and commit never writes the name back.
        name.setEnabled(false);

        // Description:
        d_desc = d_bindings.bind(SourceSinkElement.DESC, new guiTextField());

        // Color picker
        d_color = d_bindings.bind(SourceSinkElement.COLOR, guiUtil.newColorButton());

        // Model selection
        d_model = guiUtil.newCombo(m -> new Pair<>(m.name, m.desc), SourceSinkElement.SourceSinkModel.values());
        // A combo box needs an explicit Binding, because the property-based bind only accepts text
        // fields, value fields and color buttons and throws for anything else.
        d_bindings.bind(d_model, new Binding<>(data -> d_model.setSelectedItem(data.get(SourceSinkElement.MODEL)),
                data -> data.set(SourceSinkElement.MODEL, (SourceSinkElement.SourceSinkModel) d_model.getSelectedItem())));

        // Add rows
        addRow(this, SourceSinkElement.NAME.name, Intl.intl("Unique source/sink element name."), name, "growx, wrap");
        addRow(this, SourceSinkElement.DESC, d_desc, "width pref*2.5, growx, wrap");
        // "sg 1" puts color, model and species in one MigLayout size group, so they share a width.
        addRow(this, SourceSinkElement.COLOR, d_color, "sg 1, wrap");
        addRow(this, SourceSinkElement.MODEL, d_model, "sg 1, wrap");

        this.add(new guiSeparator(), "growx, span, wrap");

		//---------------
        // Species Selection:
        //---------------

        d_species = new MerlinComboBox<>(vd, Species.class);

        // Selecting the loaded species also fires the combo's listeners, just as loading the model
        // combo does.
        d_bindings.bind(d_species, new Binding<>(data -> d_species.setSelectedItem(data.get(SourceSinkElement.SPECIES)),
                data -> data.set(SourceSinkElement.SPECIES, (Species) d_species.getSelectedItem())));
        addRow(this, SourceSinkElement.SPECIES, d_species, "sg 1, wrap");

		//------------------------------
		// Constant Coefficient Model:
		//------------------------------

        // We'll build card-container and switch out card elements based on selected model enum
        {
            // Cards are keyed by the model value's toString, the same string the listener below
            // passes to show.
            d_cardsPanel = new guiPanel(new CardLayout());

            // Add cards
            d_cardsPanel.add(createCardConstantCoefficient(us), SourceSinkElement.SourceSinkModel.CONSTANT_COEFFICIENT.toString());
        }

        // Add
        add(d_cardsPanel, "grow, span, wrap");

        // Register card switching
        d_model.addItemListener(evt -> {
            // A combo fires DESELECTED for the old item and SELECTED for the new one, so only the
            // new item switches the card. Because load calls setSelectedItem, loading an element
            // with a different model switches the card as well.
            if (evt.getStateChange() == ItemEvent.SELECTED) {
                CardLayout cards = (CardLayout) d_cardsPanel.getLayout();
                cards.show(d_cardsPanel, evt.getItem().toString());
            }
        });

		//---------------------
        // Final size clean-up:
		//---------------------

        ComponentSizeFixer.fromExistingContainer(this).setAllPreferredWidthToMax();
    }

    /**
     * Builds the constant-coefficient card: a rate-unit combo above a nested CardLayout with a
     * mass-rate card and a volume-rate card. A single binding on the combo loads and stores all
     * four rate fields.
     */
    private guiPanel createCardConstantCoefficient(UnitSystem us) {
        guiPanel card = new guiPanel(new MigLayout("insets 0", "[left][grow][fill, right]"));

        guiComboBox<SourceSinkElement.GenRateUnit> rateUnit = guiUtil.newCombo(unit -> new Pair<>(unit.name, unit.desc), SourceSinkElement.GenRateUnit.values());
        // Every rate field accepts only values of 0 or more; the mass fields use the unit system's
        // mass rate, and the volume fields use volume divided by time.
        ValueField<UnitDouble> generationRateMass = ValueFields.udFld(DoubleVR.ge(0.0), us.getMassRate());
        ValueField<UnitDouble> removalRateMass = ValueFields.udFld(DoubleVR.ge(0.0), us.getMassRate());
        ValueField<UnitDouble> generationRateVolume = ValueFields.udFld(DoubleVR.ge(0.0), us.getVolume().divide(us.getTime()));
        ValueField<UnitDouble> removalRateVolume = ValueFields.udFld(DoubleVR.ge(0.0), us.getVolume().divide(us.getTime()));

		//------------------------------------------------------------------------------------------
        //  Create unit dependent rows; we'll switch between the two modes w/ a multi-card sub-panel,
		//  one card per unit type:
		//-------------------------------------------------------------------------------------------

        // All generation rate rows
        guiPanel unitCardsPanel = new guiPanel(new CardLayout());

        // Mass rate subcard panel
        guiPanel massCard = new guiPanel(new MigLayout("insets 0", "[left][grow][fill, right]"));
        addRow(massCard, SourceSinkElement.GENERATION_RATE_MASS, generationRateMass);
        addRow(massCard, SourceSinkElement.REMOVAL_RATE_MASS, removalRateMass);

        // Volume rate subcard panel
        guiPanel volumeCard = new guiPanel(new MigLayout("insets 0", "[left][grow][fill, right]"));
        addRow(volumeCard, SourceSinkElement.GENERATION_RATE_VOLUME, generationRateVolume);
        addRow(volumeCard, SourceSinkElement.REMOVAL_RATE_VOLUME, removalRateVolume);

        // Sub-cards are keyed by the GenRateUnit toString, which matches the lookup in the
        // rateUnit listener.
        unitCardsPanel.add(massCard, SourceSinkElement.GenRateUnit.MASS_RATE.toString());
        unitCardsPanel.add(volumeCard, SourceSinkElement.GenRateUnit.VOLUME_RATE.toString());

        // Show the card matching the selected rate unit
        rateUnit.addItemListener(evt -> {
            if (evt.getStateChange() == ItemEvent.SELECTED) {
                CardLayout cards = (CardLayout) unitCardsPanel.getLayout();
                cards.show(unitCardsPanel, evt.getItem().toString());
            }
        });

        // The binding is keyed on rateUnit, so the whole rate section is stored only while that
        // combo is showing and enabled, which means only while this card is the visible model
        // card.
        d_bindings.bind(rateUnit, new Binding<>(data -> {
            // Load data to UI

            var unit = data.get(SourceSinkElement.GEN_RATE_UNIT);
            rateUnit.setSelectedItem(unit);
            // Only the active unit's pair of fields gets the element's values.
            switch (unit) {
                case MASS_RATE:
                    generationRateMass.setValue(data.get(SourceSinkElement.GENERATION_RATE_MASS));
                    removalRateMass.setValue(data.get(SourceSinkElement.REMOVAL_RATE_MASS));

                    // The inactive pair is reset to 0 in its default unit, so values from a
                    // previously loaded element do not stay on the hidden card. For example,
                    // loading a MASS_RATE element fills the mass fields and sets both volume
                    // fields to 0.
                    generationRateVolume.setValue(new UnitDouble(0, SourceSinkElement.GenRateUnit.VOLUME_RATE.defaultUnit));
                    removalRateVolume.setValue(new UnitDouble(0, SourceSinkElement.GenRateUnit.VOLUME_RATE.defaultUnit));
                    break;

                case VOLUME_RATE:
                    generationRateMass.setValue(new UnitDouble(0, SourceSinkElement.GenRateUnit.MASS_RATE.defaultUnit));
                    removalRateMass.setValue(new UnitDouble(0, SourceSinkElement.GenRateUnit.MASS_RATE.defaultUnit));

                    generationRateVolume.setValue(data.get(SourceSinkElement.GENERATION_RATE_VOLUME));
                    removalRateVolume.setValue(data.get(SourceSinkElement.REMOVAL_RATE_VOLUME));
                    break;
            }
        }, data -> {
            // Write values from UI
            var unit = (SourceSinkElement.GenRateUnit) rateUnit.getSelectedItem();
            data.set(SourceSinkElement.GEN_RATE_UNIT, unit);
            // Only the selected unit's pair of properties is written; the other pair on the
            // element keeps its earlier values.
            switch (unit) {
                case MASS_RATE:
                    data.set(SourceSinkElement.GENERATION_RATE_MASS, (UnitDouble) generationRateMass.getValue());
                    data.set(SourceSinkElement.REMOVAL_RATE_MASS, (UnitDouble) removalRateMass.getValue());
                    break;

                case VOLUME_RATE:
                    data.set(SourceSinkElement.GENERATION_RATE_VOLUME, (UnitDouble) generationRateVolume.getValue());
                    data.set(SourceSinkElement.REMOVAL_RATE_VOLUME, (UnitDouble) removalRateVolume.getValue());
                    break;
            }
        }));

		//--------------------------------------------
		// Now add total picture for this configuration
		//--------------------------------------------

        addRow(card, SourceSinkElement.GEN_RATE_UNIT, rateUnit);
        // The unit sub-card panel spans the full width under the rate-unit row.
        card.add(unitCardsPanel, "grow, span, wrap");

        return card;
    }

    /**
     * Uses the property's display name as the label and its display description as the tooltip.
     */
    private static List<Component> addRow(guiPanel migPanel, IDisplayProp<?> prop, Component comp, String... compConstraints) {
        return addRow(migPanel, prop.getDisplayName(), prop.getDisplayDesc(), comp, compConstraints);
    }

    /**
     * Adds a label, a glue filler and the component to three consecutive cells, and returns them
     * in that order. Constraints are joined with ", ", so ("sg 1", "wrap") becomes "sg 1, wrap".
     * With no constraints the component gets "wrap", which ends the row.
     */
    private static List<Component> addRow(guiPanel migPanel, String intl, String tooltip, Component comp, String... compConstraints) {
        List<Component> comps = new ArrayList<>();

        guiLabel label = guiUtil.lblPropHtml(intl, tooltip);
        comps.add(label);
        migPanel.add(label);

        // The glue fills the middle, growing column, so the component lines up in the right
        // column.
        Component glue = Box.createGlue();
        comps.add(glue);
        migPanel.add(glue, "");

        comps.add(comp);
        if (compConstraints.length > 0)
            migPanel.add(comp, String.join(", ", compConstraints));
        else
            migPanel.add(comp, "wrap");

        return comps;
    }

    @Override
    public void init(SourceSinkElement dataObj) {
        // Loading happens inside ManagerDlg.defaultInit's callback: bindings first, then the extra
        // init handlers, then the enabled state, which follows whether an element was given.
        ManagerDlg.defaultInit(this, dataObj, obj -> {
            d_bindings.load(dataObj);

            // Run additional init subscribers
            d_onInit.forEach(handler -> handler.accept(dataObj));

            // Enable/disable
            setEnabled(dataObj != null);
        });
    }

    @Override
    public SourceSinkElement commit(SourceSinkElement dataObj) {
        // Values are written through defaultCommit's callback; only components that are showing
        // and enabled are stored.
        return ManagerDlg.defaultCommit(this, dataObj, Intl.intl("Edit Source/Sink Element"), "SourceSinkElementEditor.commit", obj -> {
            d_bindings.store(dataObj);
        });
    }

    @Override
    public guiPanel getEditorPanel() {
        return this;
    }

    @Override
    public void setEnabled(boolean enabled) {
        d_desc.setEnabled(enabled);
        d_color.setEnabled(enabled);
        d_model.setEnabled(enabled);
        d_species.setEnabled(enabled);
        // Walks the whole card tree so the nested rate-unit combo and the rate fields follow too;
        // Bindings.store reads their enabled state.
        setTreeEnabled(d_cardsPanel, enabled);
    }

    /**
     * Depth-first: the component is set first, then each child of a Container in turn.
     */
    private static void setTreeEnabled(Component comp, boolean enabled) {
        comp.setEnabled(enabled);
        if (comp instanceof Container container)
            for (Component child : container.getComponents())
                setTreeEnabled(child, enabled);
    }

    /**
     * Keyed by component in a HashMap, so the order in which components are loaded or stored is
     * not fixed. Binding the same component again replaces its earlier binding.
     */
    private static class Bindings {
        private final Map<Component, Binding<SourceSinkElement>> d_bindings = new HashMap<>();

        public Bindings() {
        }

        public void load(SourceSinkElement dataObj) {
            for (Binding binding : d_bindings.values()) {
                binding.updateComp.accept(dataObj);
            }
        }

        public void store(SourceSinkElement dataObj) {
            for (Map.Entry<Component, Binding<SourceSinkElement>> entry : d_bindings.entrySet()) {
                Component comp = entry.getKey();

                // Only store values from components that are visible and enabled
                if (!comp.isShowing() || !comp.isEnabled())
                    continue;

                entry.getValue().updateData.accept(dataObj);
            }
        }

        /**
         * Returns the component with its own type, so callers can create, bind and assign a field
         * in one expression.
         */
        public <F extends Component> F bind(F comp, Binding<SourceSinkElement> binding) {
            d_bindings.put(comp, binding);
            return comp;
        }

        /**
         * Binds property to a component field.
         *
         * @param prop Property.
         * @param fld  Component field.
         * @return The component field for use inline.
         */
        public <T, F extends Component> F bind(TypedProp<T> prop, F fld) {
            // The property value is cast to what the field expects (String, UnitDouble or Color),
            // so a property of another type fails with ClassCastException on load. Any other
            // component type throws IllegalArgumentException when it is bound.
            Binding<SourceSinkElement> bindObj = switch (fld) {
                case guiTextField textField -> new Binding<>(data -> textField.setValue((String) data.get(prop)), data -> data.set(prop, (T) textField.getValue()));
                case ValueField valField -> new Binding<>(data -> valField.setValue((UnitDouble) data.get(prop)), data -> data.set(prop, (T) valField.getValue()));
                case ColorButton colorButton -> new Binding<>(data -> colorButton.setColor((Color) data.get(prop)), data -> data.set(prop, (T) colorButton.getColor()));
                default -> throw new IllegalArgumentException(fld.getClass().getName() + " not supported");
            };
            return bind(fld, bindObj);
        }
    }

    /**
     * Pairs the callback that copies data into the component with the one that copies it back into
     * the data.
     */
    private static class Binding<T> {
        public final Consumer<T> updateComp;
        public final Consumer<T> updateData;

        public Binding(Consumer<T> updateComp, Consumer<T> updateData) {
            this.updateComp = updateComp;
            this.updateData = updateData;
        }
    }
}
