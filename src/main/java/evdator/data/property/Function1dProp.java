package evdator.data.property;

import java.awt.Component;
import java.util.function.Function;

import thunderheadeng.gui.framework.property.DisplayProp;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.units.UnitDoubleVR;

import evdator.data.value.IFunction1d;

/**
 * A property holding a function y = f(x), with what its editor needs: the two variables (label,
 * unit type, allowed range), the default view and predefined functions to load.
 */
public class Function1dProp extends DisplayProp<IFunction1d> {
	/** A variable of the function. */
	public static class Var {
		public final String desc;
		/** unit type, see UnitSystem */
		public final int unitType;
		public final UnitDoubleVR range;

		public Var(String desc, int unitType, UnitDoubleVR range) {
			this.desc = desc;
			this.unitType = unitType;
			this.range = range;
		}
	}

	/** A function the user can load into the editor. */
	public static class PredefFunction {
		public final String category;
		public final String label;
		/** makes the function; the component is the editor asking (e.g. as a dialog parent) */
		public final Function<Component, IFunction1d> create;

		public PredefFunction(String category, String label, Function<Component, IFunction1d> create) {
			this.category = category;
			this.label = label;
			this.create = create;
		}
	}

	public final Var x, y;
	/** what the functions belong to, e.g. "Flow Elements" */
	public final String category;
	/** default view: lower left x, y, then upper right x, y; null for none */
	public final UnitDouble[] viewBounds;
	public final PredefFunction[] predef;

	public Function1dProp(String key, IFunction1d defVal, String name, String desc, String category, Var x, Var y) {
		this(key, defVal, name, desc, category, x, y, null);
	}

	public Function1dProp(String key, IFunction1d defVal, String name, String desc, String category, Var x, Var y, UnitDouble[] viewBounds) {
		this(key, defVal, name, desc, category, x, y, viewBounds, new PredefFunction[0]);
	}

	public Function1dProp(String key, IFunction1d defVal, String name, String desc, String category, Var x, Var y,
			UnitDouble[] viewBounds, PredefFunction[] predef) {
		super(key, IFunction1d.class, defVal, name, desc);
		this.category = category;
		this.x = x;
		this.y = y;
		this.viewBounds = viewBounds;
		this.predef = predef;
	}
}
