package evdator.feature.dependencies.powerlaw;

import java.util.function.Supplier;

import thunderheadeng.gui.framework.property.DisplayProp;
import thunderheadeng.units.UnitDouble;

import evdator.unitsystem.UnitSystem;

/**
 * What goes with a leakage area type: the element property holding the area and the unit type of
 * its value, and a way to pick one of three alternatives by type.
 */
public class LeakageAreaTypeInfo {
	public final LeakageAreaType type;
	/** the leakage area property of the type (area per item, per length or per area) */
	public final DisplayProp<UnitDouble> prop;
	/** unit type of the property's value (see {@link UnitSystem}) */
	public final int unit;

	public LeakageAreaTypeInfo(LeakageAreaType type) {
		this.type = type;
		prop = get(() -> IPowerlawObj.LEAKAGE_AREA_PER_ITEM, () -> IPowerlawObj.LEAKAGE_AREA_PER_LENGTH, () -> IPowerlawObj.LEAKAGE_AREA_PER_AREA);
		// area per length is a length (m²/m), area per area has no dimension
		unit = get(() -> UnitSystem.AREA, () -> UnitSystem.LENGTH, () -> 10);
	}

	/** Runs the alternative of the type: item, length or area. */
	public void exec(Runnable item, Runnable length, Runnable area) {
		get(() -> item, () -> length, () -> area).run();
	}

	/** The value of the alternative of the type: item, length or area. */
	public <T> T get(Supplier<T> item, Supplier<T> length, Supplier<T> area) {
		return switch (type) {
			case ITEM -> item.get();
			case LENGTH -> length.get();
			case AREA -> area.get();
		};
	}
}
