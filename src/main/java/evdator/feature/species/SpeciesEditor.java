/*
 * Swing form that shows one Species and writes edits back to it. The constructor builds each field
 * and registers it in a Bindings map, together with one lambda that copies a property into the
 * component and one that copies the component's value into the species. init loads every binding
 * through ManagerDlg.defaultInit, and commit stores them through ManagerDlg.defaultCommit. store
 * skips hidden or disabled components, so setEnabled(false) also keeps commit from writing. The
 * name field is bound but kept disabled, so the name is shown and never written back.
 */
package evdator.feature.species;

import static evdator.Intl.intl;

import java.awt.Color;
import java.awt.Component;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import javax.swing.Box;

import net.miginfocom.swing.MigLayout;

import org.jscience.physics.units.SI;
import org.jscience.physics.units.Unit;

import thunderheadeng.gui.ComponentSizeFixer;
import thunderheadeng.gui.IEditor;
import thunderheadeng.gui.ValueField;
import thunderheadeng.gui.ValueFields;
import thunderheadeng.gui.colorscheme.ColorButton;
import thunderheadeng.gui.framework.property.IDisplayProp;
import thunderheadeng.gui.guiCheckBox;
import thunderheadeng.gui.guiComboBox;
import thunderheadeng.gui.guiLabel;
import thunderheadeng.gui.guiPanel;
import thunderheadeng.gui.guiSeparator;
import thunderheadeng.gui.guiTextField;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.units.UnitDoubleVR;
import thunderheadeng.util.Pair;
import thunderheadeng.util.TypedProp;

import evdator.gui.ManagerDlg;
import evdator.gui.guiUtil;
import evdator.unitsystem.UnitSystem;

/**
 * Form for editing species properties including name, description, color,
 * molar mass, trace contaminant mode and default concentration.
 */
public class SpeciesEditor extends guiPanel implements IEditor<Species> {
	private static final long serialVersionUID = 1L;

	private final Bindings d_bindings = new Bindings();
	private guiTextField d_desc;
	private ColorButton d_color;
	private ValueField<UnitDouble> d_molarMass;
	private ValueField<UnitDouble> d_defaultConcentration;
	private guiComboBox<Species.TraceContaminant> d_traceContaminant;
	private guiPanel d_propsPanel;

	public SpeciesEditor(UnitSystem us) {
		// Three columns: left-aligned label, growing glue, and right-aligned component. Each
		// addRow fills one cell in each.
		super(new MigLayout("insets 0", "[left][grow][right]"));

		// This is a local, not a field, so setEnabled never reaches it. It stays disabled, and
		// Bindings.store therefore skips it.
		guiTextField d_name = d_bindings.bind(Species.NAME, new guiTextField());
		d_name.setEnabled(false);
		d_desc = d_bindings.bind(Species.DESC, new guiTextField());
		d_color = d_bindings.bind(Species.COLOR, guiUtil.newColorButton());

		// The name row takes its tooltip text from here instead of from NAME's display
		// description, so that it can mention the H2O water-vapor rule.
		addRow(this, Species.NAME.name,
				intl("Unique species name\nIf this is <b>H2O</b>, this species will be used as water vapor "
						+ "and concentration will be affected by humidity."),
				d_name, "growx, wrap");

		addRow(this, Species.DESC, d_desc, "width pref*2.5, growx, wrap");

		addRow(this, Species.COLOR, d_color, "sg 1, wrap");

		this.add(new guiSeparator(), "growx, span, wrap");

		// Values below 1 g/mol fail validation. For example, 0.5 g/mol is rejected and 18 g/mol is
		// accepted.
		d_molarMass = d_bindings.bind(Species.MOLAR_MASS, ValueFields.udFld(UnitSystem.getType(18, false),
				UnitDoubleVR.ge(1, SI.GRAM.divide(SI.MOLE))));

		// Accepts any dimensionless value of zero or more.
		d_defaultConcentration = d_bindings.bind(Species.DEFAULT_CONCENTRATION, ValueFields
				.udFld(UnitSystem.getType(25, false),
						UnitDoubleVR.ge(0, Unit.ONE)));

		// Each enum constant is labeled with its name and description. The switch in Bindings.bind
		// has no combo-box case, so this field gets an explicit Binding rather than the TypedProp
		// overload.
		d_traceContaminant = guiUtil.newCombo(trace -> new Pair<String, String>((String) trace.name, trace.desc),
				Species.TraceContaminant.values());
		d_bindings.bind(d_traceContaminant, new Binding<Species>(
				data -> d_traceContaminant.setSelectedItem(data.get(Species.TRACE_CONTAMINANT)),
				data -> data.set(Species.TRACE_CONTAMINANT, (Species.TraceContaminant) d_traceContaminant
						.getSelectedItem())));

		// Separate panel for the numeric and trace rows, whose right column fills instead of only
		// aligning right.
		d_propsPanel = new guiPanel(new MigLayout("insets 0", "[left][grow][fill, right]"));
		addRow(d_propsPanel, Species.MOLAR_MASS, d_molarMass);
		addRow(d_propsPanel, Species.TRACE_CONTAMINANT, d_traceContaminant);
		addRow(d_propsPanel, Species.DEFAULT_CONCENTRATION, d_defaultConcentration);
		this.add(d_propsPanel, "grow, span, wrap");

		// Runs after every row has been added, so the width pass sees all components.
		ComponentSizeFixer.fromExistingContainer(this).setAllPreferredWidthToMax();
	}

	private static List<Component> addRow(guiPanel migPanel, IDisplayProp<?> prop, Component comp,
			String... compConstraints) {
		return addRow(migPanel, prop.getDisplayName(), prop.getDisplayDesc(), comp, compConstraints);
	}

	/**
	 * Adds a label, a glue spacer and the component. Without constraints the component gets "wrap"
	 * so the row ends. Callers that pass constraints must include wrap themselves, as the three
	 * top rows do.
	 */
	private static List<Component> addRow(guiPanel migPanel, String name, String desc, Component comp,
			String... compConstraints) {
		List<Component> comps = new ArrayList<>();

		// Column alignment is about the preferred width. Let's use glue instead!
		guiLabel label = guiUtil.lblPropHtml(name, desc);
		comps.add(label);
		migPanel.add(label);
		Component glue = Box.createGlue();
		comps.add(glue);
		migPanel.add(glue, "");

		comps.add(comp);
		if (compConstraints.length > 0) {
			// Several constraint strings are joined into one. For example, ("sg 1", "wrap")
			// becomes "sg 1, wrap".
			migPanel.add(comp, String.join(", ", compConstraints));
		} else {
			migPanel.add(comp, "wrap");
		}

		return comps;
	}

	@Override
	public void init(final Species dataObj) {
		ManagerDlg.defaultInit(this, dataObj, obj -> {
			// A null species disables the form before the bindings load.
			setEnabled(dataObj != null);

			d_bindings.load(dataObj);
		});
	}

	@Override
	public Species commit(final Species dataObj) {
		return ManagerDlg.defaultCommit(this, dataObj, intl("Edit Species"), "SpeciesEditor.commit", obj -> {
			d_bindings.store(dataObj);
		});
	}

	@Override
	public guiPanel getEditorPanel() {
		return this;
	}

	@Override
	public void setEnabled(final boolean enabled) {
		// The name field is left out on purpose, so it stays read-only whatever is passed.
		d_color.setEnabled(enabled);
		d_defaultConcentration.setEnabled(enabled);
		d_desc.setEnabled(enabled);
		d_molarMass.setEnabled(enabled);
		d_traceContaminant.setEnabled(enabled);
		d_propsPanel.setEnabled(enabled);
	}

	/**
	 * Keyed by component in a HashMap, so load and store run in no fixed order. Binding the same
	 * component again replaces its earlier binding.
	 */
	private static class Bindings {
		private final Map<Component, Binding<Species>> d_bindings = new HashMap<>();

		public Bindings() {

		}

		public void load(Species dataObj) {
			for (Binding<Species> binding : d_bindings.values()) {
				binding.updateComp.accept(dataObj);
			}
		}

		public void store(Species dataObj) {
			for (Map.Entry<Component, Binding<Species>> entry : d_bindings.entrySet()) {
				Component comp = entry.getKey();
				// Only visible, enabled components write back. A disabled form or a hidden field
				// leaves the species unchanged.
				if (comp.isShowing() && comp.isEnabled()) {
					entry.getValue().updateData.accept(dataObj);
				}
			}
		}

		public <F extends Component> F bind(final F comp, Binding binding) {
			d_bindings.put(comp, binding);
			return comp;
		}

		@SuppressWarnings({ "unchecked" })
		public <T, F extends Component> F bind(final TypedProp<T> prop, final F fld) {
			// Chooses the getter and setter from the component's runtime type. The unchecked casts
			// rely on the property's value type matching the field: a guiTextField needs a String
			// property and a guiCheckBox needs a Boolean one. Any other component type throws
			// IllegalArgumentException while the editor is being built.
			Binding<Species> bindObj = switch (fld) {
				case guiTextField textField -> new Binding<Species>(
						/* updateComp */ data -> textField.setValue(data.get((TypedProp<String>) prop)),
						/* updateData */ data -> data.set((TypedProp<String>) prop, textField.getValue()));

				case ValueField vf -> new Binding<Species>(/* updateComp */ data -> vf.setValue(data.get(prop)),
						/* updateData */ data -> data.set(prop, (T) vf.getValue()));

				case ColorButton colorButton -> new Binding<Species>(
						/* updateComp */ data -> colorButton.setColor(data.get((TypedProp<Color>) prop)),
						/* updateData */ data -> data.set((TypedProp<Color>) prop, colorButton.getColor()));

				case guiCheckBox checkBox -> new Binding<Species>(
						/* updateComp */ data -> checkBox.setSelected(data.get((TypedProp<Boolean>) prop)),
						/* updateData */ data -> data.set((TypedProp<Boolean>) prop, checkBox.isSelected()));

				default -> throw new IllegalArgumentException(fld.getClass().getName() + " not supported");
			};

			return bind(fld, bindObj);
		}
	}

	/**
	 * Pairs the load direction (updateComp) with the store direction (updateData) for one
	 * component.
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
