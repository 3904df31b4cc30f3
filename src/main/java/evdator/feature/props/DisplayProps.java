package evdator.feature.props;

import thunderheadeng.gui.framework.property.TeciDisplayProps;
import thunderheadeng.units.UnitDouble;

import evdator.util.MerlinUtil;

/**
 * Builds the program's display properties. Beside the framework's forms, a property can be given
 * the unit type of its values (see {@code UnitSystem}): its values are then shown in the unit the
 * current unit system has for that type.
 */
public class DisplayProps extends TeciDisplayProps {

	protected DisplayProps() {}

	/** A property of unit values shown in the current unit system's unit of unitType. */
	public static <T> Builder<T> build(Object key, T defVal, String name, String desc, int unitType) {
		return withUnitType(TeciDisplayProps.<T>build(key, defVal, name, desc), unitType);
	}

	/** A property of unit values shown in the current unit system's unit of unitType. */
	public static <T> Builder<T> build(Object key, Class<T> type, T defVal, String name, String desc, int unitType) {
		return withUnitType(build(key, type, defVal, name, desc), unitType);
	}

	private static <T> Builder<T> withUnitType(Builder<T> builder, int unitType) {
		return builder.attrFormatValue(val -> val instanceof UnitDouble ud ? MerlinUtil.format(ud, unitType) : formatValue(null, val));
	}
}
