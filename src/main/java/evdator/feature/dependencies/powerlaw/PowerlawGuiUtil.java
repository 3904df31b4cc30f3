package evdator.feature.dependencies.powerlaw;

import java.awt.CardLayout;
import java.awt.Color;
import java.awt.Component;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.function.Consumer;

import javax.swing.Box;

import net.miginfocom.swing.MigLayout;

import org.jscience.physics.units.Unit;

import thunderheadeng.gui.ValueField;
import thunderheadeng.gui.ValueFields;
import thunderheadeng.gui.colorscheme.ColorButton;
import thunderheadeng.gui.guiComboBox;
import thunderheadeng.gui.guiLabel;
import thunderheadeng.gui.guiPanel;
import thunderheadeng.gui.guiTextField;
import thunderheadeng.gui.guiValueField;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.DoubleVR;
import thunderheadeng.util.TypedProp;

import evdator.data.IMerlinObj;
import evdator.gui.guiUtil;
import evdator.unitsystem.UnitSystem;

/**
 * The parts of the editors of flow elements (of flow paths and of ducts): bindings of fields to
 * element properties, and the cards of the models both kinds of element have.
 */
public class PowerlawGuiUtil {

	/** How a control is loaded from an element and stored into one. */
	public static class Binding {
		private final Consumer<IMerlinObj> d_load;
		private final Consumer<IMerlinObj> d_store;

		public Binding(Consumer<IMerlinObj> load, Consumer<IMerlinObj> store) {
			d_load = load;
			d_store = store;
		}
	}

	/**
	 * The controls of an editor bound to the properties of the element edited: {@link #load}
	 * shows an element, {@link #store} writes the controls into one (only values that differ, and
	 * only from controls not on a hidden card: a property bound on the cards of several models is
	 * written from the card shown).
	 */
	public static class Bindings<T extends IMerlinObj> {
		private final List<Binding> d_bindings = new ArrayList<>();
		private final List<Component> d_comps = new ArrayList<>();

		public <V, F extends guiValueField<V>> F bind(TypedProp<V> prop, F field) {
			bind(field, new Binding(obj -> field.setValue(obj.get(prop)), obj -> set(obj, prop, field.getValue())));
			return field;
		}

		public guiTextField bind(TypedProp<String> prop, guiTextField field) {
			bind(field, new Binding(obj -> field.setValue(obj.get(prop)), obj -> set(obj, prop, field.getValue())));
			return field;
		}

		public ColorButton bind(TypedProp<Color> prop, ColorButton button) {
			bind(button, new Binding(obj -> button.setColor(obj.get(prop)), obj -> set(obj, prop, button.getColor())));
			return button;
		}

		public void bind(Component comp, Binding binding) {
			d_bindings.add(binding);
			d_comps.add(comp);
		}

		/** Shows obj in the controls; nothing for null. */
		public void load(T obj) {
			if (obj != null)
				d_bindings.forEach(b -> b.d_load.accept(obj));
		}

		public void store(T obj) {
			for (int i = 0; i < d_bindings.size(); i++)
				if (!isOnHiddenCard(d_comps.get(i)))
					d_bindings.get(i).d_store.accept(obj);
		}

		private static boolean isOnHiddenCard(Component comp) {
			for (Component c = comp; c != null && c.getParent() != null; c = c.getParent())
				if (c.getParent().getLayout() instanceof CardLayout && !c.isVisible())
					return true;
			return false;
		}

		private static <V> void set(IMerlinObj obj, TypedProp<V> prop, V val) {
			if (!Objects.equals(obj.get(prop), val))
				obj.set(prop, val);
		}
	}

	/** A combo of the models of the usage. */
	public static guiComboBox<PowerlawModel> createPowerlawCombo(PowerlawModel.Usage usage) {
		return guiUtil.newCombo(Arrays.stream(PowerlawModel.values()).filter(m -> m.isUsedFor(usage)).toArray(PowerlawModel[]::new));
	}

	/**
	 * Adds a row of label (with tooltip), glue and component to a panel of three columns; the
	 * constraints of the component are joined by ", " ("wrap" if none). Returns the row's parts,
	 * e.g. to hide the row.
	 */
	public static List<Component> addRow(guiPanel migPanel, String label, String tooltip, Component comp, String... compConstraints) {
		guiLabel lbl = guiUtil.lblPropHtml(label, tooltip);
		Component glue = Box.createGlue();
		migPanel.add(lbl);
		migPanel.add(glue, "");
		migPanel.add(comp, compConstraints.length > 0 ? String.join(", ", compConstraints) : "wrap");
		return new ArrayList<>(List.of(lbl, glue, comp));
	}

	public static String getStandardMigLayoutConstraintsForTabs() {
		return "insets 5";
	}

	public static String getStandardMigDimConstraintsForTabs() {
		return "[left][grow][fill, right]";
	}

	/** The constraints with hidden components taking no space. */
	public static String appendHideMode(String layoutConstraints) {
		return layoutConstraints.isEmpty() ? "hidemode 3" : layoutConstraints + ", hidemode 3";
	}

	/** A panel of another layout, in a panel of the tabs' layout, filling it. */
	public static guiPanel wrapNonMigPanel(guiPanel panel) {
		guiPanel wrap = new guiPanel(new MigLayout(getStandardMigLayoutConstraintsForTabs(), "[grow, fill]", "[grow, fill]"));
		wrap.add(panel);
		return wrap;
	}

	private static guiPanel newCard() {
		return new guiPanel(new MigLayout("insets 0", getStandardMigDimConstraintsForTabs()));
	}

	/**
	 * The card of an opening's area; elements of ducts keep the area and exponent in their own
	 * properties.
	 */
	public static guiPanel createCardOrificeArea(UnitSystem us, Bindings<?> bindings, boolean isDuct) {
		guiPanel card = newCard();
		ValueField<UnitDouble> area = bindings.bind(isDuct ? IPowerlawObj.DUCT_ORIFICE_CROSS_SECTIONAL_AREA : IPowerlawObj.CROSS_SECTIONAL_AREA,
				ValueFields.udFld(DoubleVR.above(0.0, false), us.getArea()));
		ValueField<Double> exponent = bindings.bind(isDuct ? IPowerlawObj.DUCT_ORIFICE_PRESSURE_EXPONENT : IPowerlawObj.PRESSURE_EXPONENT,
				ValueFields.doubleFld(DoubleVR.between(0.5, 1.0, true, true)));
		ValueField<Double> cd = bindings.bind(IPowerlawObj.DISCHARGE_COEFFICIENT, ValueFields.doubleFld(DoubleVR.between(0.1, 1.0, true, true)));
		ValueField<Double> re = bindings.bind(IPowerlawObj.REYNOLDS_NUMBER, ValueFields.doubleFld(DoubleVR.above(0.0, false)));
		addRow(card, IPowerlawObj.CROSS_SECTIONAL_AREA.name, IPowerlawObj.CROSS_SECTIONAL_AREA.desc, area);
		addRow(card, IPowerlawObj.PRESSURE_EXPONENT.name, IPowerlawObj.PRESSURE_EXPONENT.desc, exponent);
		addRow(card, IPowerlawObj.DISCHARGE_COEFFICIENT.name, IPowerlawObj.DISCHARGE_COEFFICIENT.desc, cd);
		addRow(card, IPowerlawObj.REYNOLDS_NUMBER.name, IPowerlawObj.REYNOLDS_NUMBER.desc, re);
		return card;
	}

	public static guiPanel createCardConstantMassFlowFan(UnitSystem us, Bindings<?> bindings) {
		guiPanel card = newCard();
		addRow(card, IPowerlawObj.CONSTANT_FAN_MAX_FLOW_RATE.name, IPowerlawObj.CONSTANT_FAN_MAX_FLOW_RATE.desc, bindings.bind(
				IPowerlawObj.CONSTANT_FAN_MAX_FLOW_RATE, ValueFields.udFld(DoubleVR.UNBOUNDED, us.getUnit(UnitSystem.FLOW_RATE))));
		return card;
	}

	public static guiPanel createCardConstantVolumeFlowFan(UnitSystem us, Bindings<?> bindings) {
		guiPanel card = newCard();
		addRow(card, IPowerlawObj.CONSTANT_FAN_VOLUME_FLOW_RATE.name, IPowerlawObj.CONSTANT_FAN_VOLUME_FLOW_RATE.desc, bindings.bind(
				IPowerlawObj.CONSTANT_FAN_VOLUME_FLOW_RATE, ValueFields.udFld(DoubleVR.UNBOUNDED, us.getUnit(UnitSystem.VOLUME_FLOW_RATE))));
		return card;
	}

	/** The fan's curve (a cubic fit of at least four points) and the opening it is below the cut-off ratio. */
	public static guiPanel createCardPerformanceCurve(UnitSystem us, Bindings<?> bindings) {
		guiPanel card = newCard();
		CubicPolyFunction1dEditor curve = new CubicPolyFunction1dEditor(IPowerlawObj.PERFORMANCE_CURVE);
		bindings.bind(curve, new Binding(obj -> curve.loadValue(obj.get(IPowerlawObj.PERFORMANCE_CURVE).toPiecewise(Unit.ONE)),
				obj -> obj.set(IPowerlawObj.PERFORMANCE_CURVE, curve.saveValue(null))));
		card.add(curve, "span, grow, wrap");
		addRow(card, IPowerlawObj.PERFORMANCE_CURVE_CUTOFF_RATIO.name, IPowerlawObj.PERFORMANCE_CURVE_CUTOFF_RATIO.desc, bindings.bind(
				IPowerlawObj.PERFORMANCE_CURVE_CUTOFF_RATIO, ValueFields.doubleFld(DoubleVR.between(0.0, 1.0, true, true))));
		addRow(card, IPowerlawObj.PERFORMANCE_CURVE_ORIFICE_AREA.name, IPowerlawObj.PERFORMANCE_CURVE_ORIFICE_AREA.desc, bindings.bind(
				IPowerlawObj.PERFORMANCE_CURVE_ORIFICE_AREA, ValueFields.udFld(DoubleVR.above(0.0, false), us.getArea())));
		addRow(card, IPowerlawObj.PERFORMANCE_CURVE_PRESSURE_EXPONENT.name, IPowerlawObj.PERFORMANCE_CURVE_PRESSURE_EXPONENT.desc, bindings.bind(
				IPowerlawObj.PERFORMANCE_CURVE_PRESSURE_EXPONENT, ValueFields.doubleFld(DoubleVR.between(0.5, 1.0, true, true))));
		return card;
	}

	/** The volume flow over pressure difference (a cubic spline of at least four points rising with the pressure). */
	public static guiPanel createCardQvP(UnitSystem us, Bindings<?> bindings) {
		guiPanel card = newCard();
		CubicFlowFunction.CubicSplineEditor curve = new CubicFlowFunction.CubicSplineEditor(IPowerlawObj.Q_V_P_CURVE, 4,
				CubicFlowFunction.CubicSplineEditor.POSITIVE_SLOPE);
		bindings.bind(curve, new Binding(obj -> curve.loadValue(obj.get(IPowerlawObj.Q_V_P_CURVE).toPiecewise(Unit.ONE)),
				obj -> obj.set(IPowerlawObj.Q_V_P_CURVE, curve.saveValue(null))));
		card.add(curve, "span, grow, wrap");
		return card;
	}
}
