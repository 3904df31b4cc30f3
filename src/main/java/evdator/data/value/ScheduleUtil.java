package evdator.data.value;

import java.util.ArrayList;
import java.util.List;

import evdator.data.value.APiecewiseFunction1d.Entry;

/** Checks and repairs of schedules read from older files. */
public class ScheduleUtil {
	/** True when the entry times never decrease. */
	public static boolean isTimeSorted(Schedule s) {
		List<Entry> entries = s.getEntries();
		for(int i = 1; i < entries.size(); i++)
			if(entries.get(i).x.compareTo(entries.get(i - 1).x) < 0)
				return false;
		return true;
	}

	/** The schedule with its entries sorted by time; entries at equal times keep their order. */
	public static Schedule fixTimeSort(Schedule s) {
		List<Entry> entries = new ArrayList<>(s.getEntries());
		entries.sort((a, b) -> a.x.compareTo(b.x));
		return s.withEntries(entries);
	}
}
