package evdator.feature.comps;

import java.util.Collection;
import java.util.Map;
import java.util.stream.Collectors;

import thunderheadeng.gui.framework.property.DisplayProp;
import thunderheadeng.gui.framework.property.TeciDisplayProps;
import thunderheadeng.util.PropValue;
import thunderheadeng.util.TypedProp;

import evdator.Intl;
import evdator.data.CompositePropertyUtil;
import evdator.data.EvdatorData;
import evdator.data.IMerlinObj;

/**
 * A feature component describing the objects under the cursor (or selected) for the status line:
 * text by kind of information ({@link #NAME}, {@link #RESULTS}).
 */
public interface ItemStatusInfoProvider {
	Object NAME = "ItemStatusInfo.NAME";
	Object RESULTS = "ItemStatusInfo.RESULTS";

	/** The texts this provider has for objs, by kind. */
	Map<Object, String> getInfo(EvdatorData data, Collection<IMerlinObj> objs);

	/**
	 * The value of prop of objs as text: empty when no object has it, "<mixed>" when they differ.
	 */
	static String getPropValue(TypedProp<?> prop, Collection<? extends IMerlinObj> objs) {
		return format(prop, objs);
	}

	/**
	 * "name: value" of each of props that objs have, joined by ", "; empty when they have none.
	 */
	static String getMulti(Collection<? extends TypedProp<?>> props, Collection<? extends IMerlinObj> objs) {
		return props.stream()
				.filter(prop -> !objs.isEmpty() && CompositePropertyUtil.getValue(prop, objs).isSupported())
				.map(prop -> (prop instanceof DisplayProp<?> dp ? dp.name : String.valueOf(prop.key)) + ": " + format(prop, objs))
				.collect(Collectors.joining(", "));
	}

	@SuppressWarnings({ "unchecked", "rawtypes" })
	private static String format(TypedProp prop, Collection<? extends IMerlinObj> objs) {
		if (objs.isEmpty())
			return "";
		PropValue<?> val = CompositePropertyUtil.getValue(prop, objs);
		if (val.isNonUniform())
			return Intl.intl("<mixed>");
		if (!val.isUniform())
			return "";
		return prop instanceof DisplayProp dp ? dp.formatValue(val.get()) : TeciDisplayProps.formatValue(prop, val.get());
	}
}
