package evdator.data;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Objects;
import java.util.Set;

import thunderheadeng.util.PropValue;
import thunderheadeng.util.TypedProp;

/** Properties of a group of objects seen as one: their supported props and combined values. */
public class CompositePropertyUtil {
	/**
	 * Props supported by the objects: by any of them (UNION) or by all (INTERSECTION). LOCAL_ONLY
	 * gives none, since the objects' props are not local to their group.
	 */
	public static Set<TypedProp<?>> getSupportedProps(IMerlinObj.SupportMode mode, Collection<? extends IMerlinObj> objs) {
		if(mode == IMerlinObj.SupportMode.LOCAL_ONLY || objs.isEmpty())
			return Collections.emptySet();
		Set<TypedProp<?>> result = null;
		for(IMerlinObj obj : objs) {
			Set<TypedProp<?>> props = obj.getSupportedProps(mode);
			if(result == null)
				result = new LinkedHashSet<>(props);
			else if(mode == IMerlinObj.SupportMode.UNION)
				result.addAll(props);
			else
				result.retainAll(props);
		}
		return result;
	}

	/**
	 * The value of prop over the objects that support it: uniform when they all agree,
	 * non-uniform when they differ, unsupported when none supports it.
	 */
	public static <T> PropValue<T> getValue(TypedProp<T> prop, Collection<? extends IMerlinObj> objs) {
		PropValue<T> result = PropValue.unsupported();
		for(IMerlinObj obj : objs) {
			PropValue<T> val = obj.getWithDetails(prop);
			if(val.isUnsupported())
				continue;
			if(val.isNonUniform())
				return val;
			if(result.isUnsupported())
				result = val;
			else if(!Objects.equals(result.get(), val.get()))
				return PropValue.nonUniform();
		}
		return result;
	}

	/** Sets prop on every object that supports it (composites pass it on to their children). */
	public static <T> void setValue(TypedProp<T> prop, T val, Collection<? extends IMerlinObj> objs) {
		for(IMerlinObj obj : objs)
			if(obj.getSupportedProps(IMerlinObj.SupportMode.UNION).contains(prop))
				obj.set(prop, val);
	}
}
