/* Stand-in for the framework's comparison-editor factory (thunderheadeng.gui.framework.property):
 * makes the editors with which the advanced search states a test on a property value, one kind per
 * value type (numbers with units, numbers, text, yes/no, choices, colours, object references). */
package thunderheadeng.gui.framework.property;

import java.awt.Color;
import java.awt.FlowLayout;
import java.util.Collection;
import java.util.List;
import java.util.Objects;
import java.util.function.BiPredicate;
import java.util.function.Function;
import java.util.function.IntPredicate;
import java.util.function.Predicate;
import java.util.function.Supplier;
import java.util.regex.Pattern;

import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JTextField;

import thunderheadeng.Intl;
import thunderheadeng.gui.ILabeled;
import thunderheadeng.gui.ValueField;
import thunderheadeng.gui.ValueFields;
import thunderheadeng.gui.colorscheme.ColorButton;
import thunderheadeng.gui.framework.ObjSource;
import thunderheadeng.gui.value.IValEditor;
import thunderheadeng.units.IUnitSrc;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.units.UnitDoubleVR;
import thunderheadeng.util.Events;
import thunderheadeng.util.PropValue;

public class PropComparisonsFramework<D,ObjT>
	{
	/** The objects a reference property may point at, in a domain. */
	@FunctionalInterface
	public interface ObjSrcSupplier<D,RefT>
		{
		ObjSource<RefT> get (D domain);
		}

	/** An editor made of an operator combo and value controls; the test is read when asked for. */
	private static class Ed<O,V> extends JPanel implements ISimplePropComparisonEd<O,V>
		{
		private static final long serialVersionUID = 1L;
		final JComboBox<String> d_op;
		private final Function<Integer,Predicate<V>> d_test;

		Ed (String[] ops, Function<Integer,Predicate<V>> test, JComponent... controls)
			{
			super (new FlowLayout (FlowLayout.LEFT, 4, 0));
			d_op = new JComboBox<> (ops);
			d_test = test;
			if (ops.length > 1)
				add (d_op);
			for (JComponent c : controls)
				add (c);
			}

		@Override
		public JComponent getUi ()
			{
			return this;
			}

		@Override
		public void update (Events events)
			{
			}

		@Override
		public Predicate<V> getSimplePredicate ()
			{
			return d_test.apply (d_op.getSelectedIndex());
			}
		}

	private static final String[] ORDER_OPS = { "=", "\u2260", "<", "\u2264", ">", "\u2265" };
	private static final IntPredicate[] ORDER_TESTS = { c -> c == 0, c -> c != 0, c -> c < 0, c -> c <= 0, c -> c > 0, c -> c >= 0 };

	/** Numbers with units, entered in the unit units gives at the time the editor is made. */
	public IPropComparisonEditorSupplier<D,ObjT,UnitDouble> unitdouble (Supplier<? extends IUnitSrc> units)
		{
		return (parent, domain) ->
			{
			IUnitSrc src = units.get();
			ValueField<UnitDouble> fld = ValueFields.udFld (new UnitDouble (0.0, src.getUnit()), UnitDoubleVR.unbounded(), src);
			fld.setColumns (8);
			return new Ed<ObjT,UnitDouble> (ORDER_OPS, op -> { UnitDouble ref = fld.getValue(); return v -> v != null && ref != null && ORDER_TESTS[op].test (v.compareToRel (ref, 1e-9)); }, fld);
			};
		}

	public IPropComparisonEditorSupplier<D,ObjT,Double> dbl ()
		{
		return (parent, domain) ->
			{
			ValueField<Double> fld = ValueFields.doubleFld();
			fld.setValue (0.0);
			fld.setColumns (8);
			return new Ed<ObjT,Double> (ORDER_OPS, op -> { Double ref = fld.getValue(); return v -> v != null && ref != null && ORDER_TESTS[op].test (Double.compare (v, ref)); }, fld);
			};
		}

	public IPropComparisonEditorSupplier<D,ObjT,String> string ()
		{
		return (parent, domain) ->
			{
			JTextField fld = new JTextField (12);
			JCheckBox matchCase = new JCheckBox (Intl.intl ("Match case"));
			String[] ops = { Intl.intl ("is"), Intl.intl ("is not"), Intl.intl ("contains"), Intl.intl ("starts with"), Intl.intl ("ends with"), Intl.intl ("matches (regex)") };
			return new Ed<ObjT,String> (ops, op ->
				{
				boolean cs = matchCase.isSelected();
				String ref = cs ? fld.getText() : fld.getText().toLowerCase();
				Pattern re = op == 5 ? Pattern.compile (fld.getText(), cs ? 0 : Pattern.CASE_INSENSITIVE) : null;
				return v ->
					{
					String s = v == null ? "" : cs ? v : v.toLowerCase();
					return switch (op)
						{
						case 0 -> s.equals (ref);
						case 1 -> !s.equals (ref);
						case 2 -> s.contains (ref);
						case 3 -> s.startsWith (ref);
						case 4 -> s.endsWith (ref);
						default -> re.matcher (v == null ? "" : v).find();
						};
					};
				}, fld, matchCase);
			};
		}

	/** Yes/no values; the choices read e.g. "is visible" / "is hidden". */
	public IPropComparisonEditorSupplier<D,ObjT,Boolean> booleanCustom (String trueDesc, String falseDesc)
		{
		return (parent, domain) -> new Ed<ObjT,Boolean> (new String[] { trueDesc, falseDesc }, op -> v -> v != null && v == (op == 0));
		}

	public IPropComparisonEditorSupplier<D,ObjT,Boolean> booleanYesNo ()
		{
		return booleanCustom (Intl.intl ("is Yes"), Intl.intl ("is No"));
		}

	/** One of a fixed set of values (e.g. an enum's). */
	@SafeVarargs
	public final <T> IPropComparisonEditorSupplier<D,ObjT,T> options (T... values)
		{
		return (parent, domain) ->
			{
			JComboBox<String> choice = new JComboBox<> (List.of (values).stream().map (v -> v instanceof ILabeled l ? l.getName() : String.valueOf (v)).toArray (String[]::new));
			return new Ed<ObjT,T> (new String[] { Intl.intl ("is"), Intl.intl ("is not") }, op ->
				{
				T ref = choice.getSelectedIndex() < 0 ? null : values[choice.getSelectedIndex()];
				return v -> Objects.equals (v, ref) == (op == 0);
				}, choice);
			};
		}

	/** Colours; with ignoreAlpha only red, green and blue are compared. */
	public IPropComparisonEditorSupplier<D,ObjT,Color> color (boolean ignoreAlpha)
		{
		return (parent, domain) ->
			{
			ColorButton btn = new ColorButton();
			btn.setColor (Color.WHITE);
			return new Ed<ObjT,Color> (new String[] { Intl.intl ("is"), Intl.intl ("is not") }, op ->
				{
				Color ref = btn.getColor();
				return v -> (v != null && ref != null && (ignoreAlpha ? (v.getRGB() & 0xffffff) == (ref.getRGB() & 0xffffff) : v.equals (ref))) == (op == 0);
				}, btn);
			};
		}

	/** Compares values of type T by turning them into values the editor of U compares. */
	public <T,U> IPropComparisonEditorSupplier<D,ObjT,T> convert (Function<? super T,? extends U> convert, IPropComparisonEditorSupplier<D,ObjT,U> editor)
		{
		return (parent, domain) ->
			{
			IPropComparisonEd<ObjT,U> ed = editor.get (parent, domain);
			return new IPropComparisonEd<ObjT,T>()
				{
				@Override
				public JComponent getUi ()
					{
					return ed.getUi();
					}

				@Override
				public void update (Events events)
					{
					ed.update (events);
					}

				@Override
				public Predicate<PropValue<T>> getPredicate ()
					{
					Predicate<PropValue<U>> test = ed.getPredicate();
					return v -> test.test (v.map (convert));
					}
				};
			};
		}

	/** The value chosen in a control made by an object-choice factory: a combo box or a value editor. */
	private static Object chosen (JComponent c)
		{
		if (c instanceof IValEditor<?> ed)
			return ed.getValue();
		return c instanceof JComboBox<?> cb ? cb.getSelectedItem() : null;
		}

	private static Collection<?> chosenSet (JComponent c)
		{
		Object v = chosen (c);
		return v instanceof Collection<?> coll ? coll : v == null ? List.of() : List.of (v);
		}

	/**
	 * A reference to one object: "is" / "is not" an object picked in the combo from combo, or "is one
	 * of" / "is not one of" the objects picked in the chooser from chooser. matcher tells two objects
	 * alike (same object when null).
	 */
	public <RefT> IPropComparisonEditorSupplier<D,ObjT,RefT> singleObj (ObjSrcSupplier<D,RefT> source,
		Function<? super D,? extends JComponent> combo, Function<? super D,? extends JComponent> chooser, BiPredicate<? super RefT,? super RefT> matcher)
		{
		BiPredicate<Object,Object> same = matcher != null ? (a, b) -> ((BiPredicate<Object,Object>)(BiPredicate<?,?>)matcher).test (a, b) : (a, b) -> a == b;
		return (parent, domain) ->
			{
			JComponent one = combo.apply (domain), many = chooser.apply (domain);
			String[] ops = { Intl.intl ("is"), Intl.intl ("is not"), Intl.intl ("is one of"), Intl.intl ("is not one of") };
			Ed<ObjT,RefT> ed = new Ed<> (ops, op ->
				{
				Collection<?> refs = op < 2 ? java.util.Collections.singletonList (chosen (one)) : chosenSet (many);
				return v -> refs.stream().anyMatch (r -> same.test (v, r)) == (op % 2 == 0);
				}, one, many);
			Runnable sync = () -> { int op = ed.d_op.getSelectedIndex(); one.setVisible (op < 2); many.setVisible (op >= 2); ed.revalidate(); };
			ed.d_op.addActionListener (e -> sync.run());
			sync.run();
			return ed;
			};
		}

	/** A collection of references: whether it holds any, all or none of the objects picked in the chooser. */
	public <RefT> IPropComparisonEditorSupplier<D,ObjT,Collection<? extends RefT>> multiObj (ObjSrcSupplier<D,RefT> source,
		Function<? super D,? extends JComponent> chooser)
		{
		return (parent, domain) ->
			{
			JComponent many = chooser.apply (domain);
			String[] ops = { Intl.intl ("contains any of"), Intl.intl ("contains all of"), Intl.intl ("contains none of"), Intl.intl ("is empty") };
			return new Ed<ObjT,Collection<? extends RefT>> (ops, op ->
				{
				Collection<?> refs = chosenSet (many);
				return v ->
					{
					Collection<?> vals = v == null ? List.of() : v;
					return switch (op)
						{
						case 0 -> refs.stream().anyMatch (r -> vals.stream().anyMatch (x -> x == r));
						case 1 -> refs.stream().allMatch (r -> vals.stream().anyMatch (x -> x == r));
						case 2 -> refs.stream().noneMatch (r -> vals.stream().anyMatch (x -> x == r));
						default -> vals.isEmpty();
						};
					};
				}, many);
			};
		}
	}
