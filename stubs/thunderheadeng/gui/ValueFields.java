/* Stand-in for the framework's value field factory (thunderheadeng.gui): fields for doubles, ints and
 * values with units. */
package thunderheadeng.gui;

import org.jscience.physics.units.Unit;

import thunderheadeng.units.IUnitSrc;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.units.UnitDoubleVR;
import thunderheadeng.util.DoubleVR;
import thunderheadeng.util.IntVR;

public final class ValueFields
	{
	private ValueFields () {}

	public static ValueField<Double> doubleFld ()
		{
		return doubleFld (null);
		}

	public static ValueField<Double> doubleFld (DoubleVR range)
		{
		return new ValueField<> (null, Double::parseDouble, guiValueField::formatNumber,
			v -> range == null || range.contains (v) ? null : guiValueField.outOfRange (range));
		}

	public static ValueField<Integer> intFld (IntVR range)
		{
		return new ValueField<> (null, s -> Integer.parseInt (s.trim()), String::valueOf,
			v -> range == null || range.contains (v) ? null : guiValueField.outOfRange (range));
		}

	/** @param range bounds of the number in unit */
	public static ValueField<UnitDouble> udFld (double value, DoubleVR range, Unit unit)
		{
		return ud (new UnitDouble (value, unit), () -> unit, range, null);
		}

	/** @param range bounds of the number in unit */
	public static ValueField<UnitDouble> udFld (DoubleVR range, Unit unit)
		{
		return ud (null, () -> unit, range, null);
		}

	public static ValueField<UnitDouble> udFld (UnitDoubleVR range, Unit unit)
		{
		return ud (null, () -> unit, null, range);
		}

	public static ValueField<UnitDouble> udFld (IUnitSrc units, UnitDoubleVR range)
		{
		return ud (null, units, null, range);
		}

	/** Shown in the unit of value. */
	public static ValueField<UnitDouble> udFld (UnitDouble value, UnitDoubleVR range)
		{
		Unit unit = value.getUnit();
		return ud (value, () -> unit, null, range);
		}

	public static ValueField<UnitDouble> udFld (UnitDouble value, UnitDoubleVR range, IUnitSrc units)
		{
		return ud (value, units, null, range);
		}

	private static ValueField<UnitDouble> ud (UnitDouble value, IUnitSrc units, DoubleVR range, UnitDoubleVR udRange)
		{
		return new ValueField<> (value,
			s -> guiUnitDoubleField.parse (s, units.getUnit()),
			v -> guiUnitDoubleField.format (v, units.getUnit()),
			v -> guiUnitDoubleField.checkRange (v, units.getUnit(), range, udRange));
		}
	}
