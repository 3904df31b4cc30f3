package evdator.legacy.v218.data.value;

import java.io.ObjectStreamException;
import java.io.Serializable;

import thunderheadeng.units.UnitDouble;

import evdator.data.value.APiecewiseFunction1d;

/**
 * Legacy form of the piecewise function (its points as separate entries). On reading it is
 * replaced by the current {@link evdator.data.value.PiecewiseFunction1d}.
 */
public class PiecewiseFunction1d implements Serializable {
	private static final long serialVersionUID = 1L;

	private Entry[] d_entries;

	/** Legacy point, converted with the function (kept as it is inside the array while reading). */
	public static class Entry implements Serializable {
		private static final long serialVersionUID = 1L;

		private UnitDouble x, y;
	}

	private Object readResolve() throws ObjectStreamException {
		APiecewiseFunction1d.Entry[] entries = new APiecewiseFunction1d.Entry[d_entries == null ? 0 : d_entries.length];
		for(int i = 0; i < entries.length; i++)
			entries[i] = new APiecewiseFunction1d.Entry(d_entries[i].x, d_entries[i].y);
		return new evdator.data.value.PiecewiseFunction1d(entries);
	}
}
