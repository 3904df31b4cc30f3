package evdator.gui;

import org.jscience.physics.units.Unit;

import thunderheadeng.gui.guiUnitDoubleField;
import thunderheadeng.units.IUnitSrc;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.DoubleVR;

import evdator.unitsystem.UnitSystem;

/**
 * Field for a value with units, shown in the current unit system's unit of its quantity (e.g. meters
 * or feet for a length) and switched over when the unit system changes. The quantity is a unit type
 * of {@link UnitSystem}, or is found from a unit; a unit of no known quantity is kept as it is. The
 * range bounds the number in the shown unit; the field starts at 0 where the range allows it.
 */
public class MerlinUDF extends guiUnitDoubleField {
	private static final long serialVersionUID = 1L;

	public MerlinUDF(int unitType) {
		this(unitType, DoubleVR.UNBOUNDED);
	}

	public MerlinUDF(int unitType, DoubleVR range) {
		super(UnitSystem.getType(unitType, true), range);
		init(range);
	}

	public MerlinUDF(Unit unit) {
		this(unit, DoubleVR.UNBOUNDED);
	}

	public MerlinUDF(Unit unit, DoubleVR range) {
		super(unitSrc(unit), range);
		init(range);
	}

	/** Starts at 0 where the range allows it, so the field holds a value before one is loaded. */
	private void init(DoubleVR range) {
		if (range == null || range.contains(0))
			setValue(new UnitDouble(0, getUnit()));
		setModified(false);
		UnitUpdator.addComp(this);
	}

	public MerlinUDF(double value, Unit unit) {
		this(value, DoubleVR.UNBOUNDED, unit);
	}

	public MerlinUDF(double value, DoubleVR range, Unit unit) {
		this(unit, range);
		setValue(new UnitDouble(value, unit));
	}

	private static IUnitSrc unitSrc(Unit unit) {
		int type = UnitSystem.getType(unit);
		return type >= 0 ? UnitSystem.getType(type, true) : () -> unit;
	}
}
