package evdator.io.contamx;

import java.io.PrintWriter;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import thunderheadeng.util.Pair;

/**
 * Writes {@link PrjData} as the solver's project file, a UTF-8 text file:
 * <pre>
 * ! comment lines start with '!'
 * PRJ 1                       (format version)
 * [SECTION] n                 (a section header with its number of records)
 * key=value&lt;TAB&gt;key=value ... (one line per record)
 * ...
 * [END]
 * </pre>
 * Sections in order: RUN and WEATHER (one record each), SPECIES, CONTAMINANTS (nr, species),
 * LEVELS, SCHEDULES, WIND_PROFILES, AIRFLOW_ELEMENTS (the element with the fields of its model
 * type), DUCT_ELEMENTS, SOURCE_ELEMENTS, AHS, AHS_POINTS, ZONES, PATHS, JUNCTIONS, SEGMENTS,
 * SOURCES. Each record has the public fields of its PrjData class, named as there. Values: numbers
 * in SI units (see PrjData), text with tabs and line breaks replaced by spaces, lists of pairs as
 * {@code x:y;x:y}, number arrays as {@code a,b,c}. Records refer to others by nr (0: none, zone
 * -1: ambient). The solver names the result columns of a contaminant C&lt;k&gt;, k being its
 * position in CONTAMINANTS counted from 0 (as the results reader expects).
 */
public class PrjWriter {
	public static final int VERSION = 1;

	public static void writePrjFile(PrintWriter out, PrjData data) {
		data.updateCounts();
		out.println("! evdator project file, written for the airflow solver");
		out.println("PRJ " + VERSION);
		section(out, "RUN", List.of(data.runControl));
		section(out, "WEATHER", List.of(data.weather));
		section(out, "SPECIES", data.speciesList);
		out.println("[CONTAMINANTS] " + data.contaminantsList.size());
		for(int i = 0; i < data.contaminantsList.size(); i++)
			out.println("nr=" + (i + 1) + "\tspecies=" + data.contaminantsList.get(i));
		section(out, "LEVELS", data.levelList);
		section(out, "SCHEDULES", data.scheduleList);
		section(out, "WIND_PROFILES", data.windProfileList);
		out.println("[AIRFLOW_ELEMENTS] " + data.airFlowList.size());
		for(PrjData.AirFlowElem elem : data.airFlowList) {
			List<Object> parts = new ArrayList<>(List.of(elem));
			for(Map<Integer, ?> map : data.getAirFlowTypeMaps())
				if(map.containsKey(elem.nr))
					parts.add(map.get(elem.nr));
			out.println(parts.stream().map(PrjWriter::fields).collect(Collectors.joining("\t")));
		}
		section(out, "DUCT_ELEMENTS", data.ductFlowList);
		section(out, "SOURCE_ELEMENTS", data.sourceElemList);
		section(out, "AHS", data.ahsList);
		section(out, "AHS_POINTS", data.ahsPointList);
		section(out, "ZONES", data.zoneList);
		section(out, "PATHS", data.airFlowPathList);
		section(out, "JUNCTIONS", data.junctionList);
		section(out, "SEGMENTS", data.segmentList);
		section(out, "SOURCES", data.sourceList);
		out.println("[END]");
		out.flush();
	}

	private static void section(PrintWriter out, String name, Collection<?> records) {
		out.println("[" + name + "] " + records.size());
		for(Object rec : records)
			out.println(fields(rec));
	}

	/** The record's public fields as key=value, TAB separated (the model object left out). */
	private static String fields(Object rec) {
		List<String> parts = new ArrayList<>();
		List<Class<?>> classes = new ArrayList<>();
		for(Class<?> c = rec.getClass(); c != Object.class; c = c.getSuperclass())
			classes.add(0, c);
		for(Class<?> c : classes)
			for(Field f : c.getDeclaredFields()) {
				int mod = f.getModifiers();
				if(!Modifier.isPublic(mod) || Modifier.isStatic(mod) || f.getName().equals("refObj"))
					continue;
				try {
					parts.add(f.getName() + "=" + format(f.get(rec)));
				} catch(IllegalAccessException e) {
					throw new IllegalStateException(e);
				}
			}
		return String.join("\t", parts);
	}

	private static String format(Object val) {
		if(val == null)
			return "";
		if(val instanceof double[] arr)
			return IntStream.range(0, arr.length).mapToObj(i -> Double.toString(arr[i])).collect(Collectors.joining(","));
		if(val instanceof Collection<?> coll)
			return coll.stream().map(o -> o instanceof Pair<?, ?> p ? format(p.v1) + ":" + format(p.v2) : format(o)).collect(Collectors.joining(";"));
		return val.toString().replaceAll("[\\t\\r\\n]", " ");
	}
}
