package evdator.io.contamx;

import org.jscience.physics.units.SI;
import org.jscience.physics.units.Unit;

import thunderheadeng.util.Pair;

import evdator.data.value.APiecewiseFunction1d.Entry;
import evdator.data.value.Schedule;

/** Helpers for the project data writers. */
public class PrjUtil {
	/**
	 * A constant schedule writes nothing and gives (0, its value in unit). Any other schedule is
	 * written to the project (once: an equal schedule already written is reused) with its values
	 * in unit, and gives (its nr, its initial value in unit).
	 */
	public static Pair<Integer, Double> maybeWriteSchedule(PrjData data, Schedule schedule, Unit unit) {
		double initial = schedule.getInitialValue().getValue(unit);
		if(schedule.isConstant())
			return new Pair<>(0, initial);
		PrjData.Schedule rec = new PrjData.Schedule(schedule);
		rec.unit = unit.toString();
		for(Entry e : schedule.getEntries())
			rec.points.add(new Pair<>(e.x.getValue(SI.SECOND), e.y.getValue(unit)));
		for(PrjData.Schedule s : data.scheduleList)
			if(s.unit.equals(rec.unit) && s.points.equals(rec.points))
				return new Pair<>(s.nr, initial);
		data.scheduleList.add(rec);
		rec.nr = data.scheduleList.size();
		rec.name = "sch" + rec.nr;
		data.nsch = rec.nr;
		return new Pair<>(rec.nr, initial);
	}
}
