package evdator.data.value;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.function.UnaryOperator;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.jscience.physics.units.SI;
import org.jscience.physics.units.Unit;

import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.Global;

import evdator.data.value.APiecewiseFunction1d.Entry;
import evdator.unitsystem.UnitSystem;

/**
 * A value over time: either constant, or rectangular (each entry's value holds from its time
 * until the next entry's time; before the first entry the first value applies). Entries are
 * (time, value) pairs. Immutable.
 */
public final class Schedule implements IVariant<UnitDouble> {
	private static final long serialVersionUID = 1L;

	private final boolean d_constant;
	private final List<Entry> d_entries;

	private Schedule(boolean constant, List<Entry> entries) {
		d_constant = constant;
		d_entries = List.copyOf(entries);
	}

	public static Schedule newConstant(UnitDouble value) {
		return new Schedule(true, List.of(new Entry(new UnitDouble(0, SI.SECOND), value)));
	}

	/** A rectangular schedule holding one value from time 0 on. */
	public static Schedule newRectangular(UnitDouble initialValue) {
		return newRectangular(List.of(new Entry(new UnitDouble(0, SI.SECOND), initialValue)));
	}

	/** A rectangular schedule through the given (time, value) entries, in the given order. */
	public static Schedule newRectangular(List<Entry> entries) {
		if(entries.isEmpty())
			throw new IllegalArgumentException("A schedule needs at least one entry");
		return new Schedule(false, entries);
	}

	@Override
	public boolean isConstant() {
		return d_constant;
	}

	/** The (time, value) entries; a constant schedule has one, at time 0. */
	public List<Entry> getEntries() {
		return d_entries;
	}

	@Override
	public UnitDouble getInitialValue() {
		return d_entries.get(0).y;
	}

	/** The value in effect at {@code time}. */
	public UnitDouble getValue(UnitDouble time) {
		if(d_constant)
			return getInitialValue();
		List<Entry> sorted = new ArrayList<>(d_entries);
		sorted.sort((a, b) -> a.x.compareTo(b.x));
		UnitDouble val = sorted.get(0).y;
		for(Entry e : sorted) {
			if(e.x.compareTo(time) > 0)
				break;
			val = e.y;
		}
		return val;
	}

	@Override
	public Stream<UnitDouble> allValues() {
		return d_entries.stream().map(e -> e.y);
	}

	/** The same schedule with every value mapped by {@code f}; the times are kept. */
	public Schedule transform(UnaryOperator<UnitDouble> f) {
		return new Schedule(d_constant, d_entries.stream().map(e -> new Entry(e.x, f.apply(e.y))).collect(Collectors.toList()));
	}

	/** The same kind of schedule with other entries. */
	public Schedule withEntries(List<Entry> entries) {
		return d_constant ? newConstant(entries.get(0).y) : newRectangular(entries);
	}

	/** The schedule for display, its values in the display unit of quantity {@code unitType}. */
	public String format(int unitType) {
		Unit unit = UnitSystem.getType(unitType, true).getUnit();
		Unit time = UnitSystem.getType(UnitSystem.TIME, true).getUnit();
		return d_constant ? Global.format(getInitialValue().convert(unit))
				: d_entries.stream().map(e -> Global.format(e.x.convert(time)) + ": " + Global.format(e.y.convert(unit)))
						.collect(Collectors.joining(", ", "[", "]"));
	}

	@Override
	public boolean equals(Object obj) {
		return obj instanceof Schedule s && s.d_constant == d_constant && s.d_entries.equals(d_entries);
	}

	@Override
	public int hashCode() {
		return Objects.hash(d_constant, d_entries);
	}

	@Override
	public String toString() {
		return d_constant ? String.valueOf(getInitialValue())
				: d_entries.stream().map(Entry::toString).collect(Collectors.joining(", ", "[", "]"));
	}
}
