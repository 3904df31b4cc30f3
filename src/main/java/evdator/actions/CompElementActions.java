package evdator.actions;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.function.BiFunction;

import thunderheadeng.util.PropValue;
import thunderheadeng.util.TypedProp;

import evdator.data.CompositePropertyUtil;
import evdator.data.EvdatorData;
import evdator.data.IMerlinObj;

/**
 * Reading and writing one property over a set of components (the selection), as the edit
 * ribbons do. Groups stand for the members that define the property themselves.
 */
public class CompElementActions {
	/** A property read and written over a set of objects. */
	public interface IObjectProp<ObjT, ValT> {
		PropValue<ValT> get(EvdatorData md, Collection<? extends ObjT> objs);

		void set(EvdatorData md, Collection<? extends ObjT> objs, ValT newVal);
	}

	/** A typed property of the objects; writes record an undo entry for every changed object. */
	public static class DefProp<ObjT extends IMerlinObj, ValT> implements IObjectProp<ObjT, ValT> {
		private final TypedProp<ValT> d_prop;

		public DefProp(TypedProp<ValT> prop) {
			d_prop = prop;
		}

		@Override
		public PropValue<ValT> get(EvdatorData md, Collection<? extends ObjT> objs) {
			return CompositePropertyUtil.getValue(d_prop, objs);
		}

		@Override
		public void set(EvdatorData md, Collection<? extends ObjT> objs, ValT newVal) {
			Undo.insertUndoEntry_propRestore(md, flattenToLocallyDefined(d_prop, objs), d_prop);
			CompositePropertyUtil.setValue(d_prop, newVal, objs);
		}
	}

	/**
	 * Shows a property of type U as a value of type V, object by object: toShown turns an object's
	 * value into the shown one, fromShown a chosen value back into the object's.
	 */
	public static class MappedProp<ObjT extends IMerlinObj, V, U> implements IObjectProp<ObjT, V> {
		private final IObjectProp<ObjT, U> d_base;
		private final BiFunction<ObjT, U, V> d_toShown;
		private final BiFunction<ObjT, V, U> d_fromShown;

		public MappedProp(IObjectProp<ObjT, U> base, BiFunction<ObjT, U, V> toShown, BiFunction<ObjT, V, U> fromShown) {
			d_base = base;
			d_toShown = toShown;
			d_fromShown = fromShown;
		}

		@Override
		public PropValue<V> get(EvdatorData md, Collection<? extends ObjT> objs) {
			if (objs.isEmpty())
				return PropValue.unsupported();
			List<V> shown = new ArrayList<>();
			for (ObjT obj : objs) {
				PropValue<U> val = d_base.get(md, Collections.singletonList(obj));
				if (!val.isUniform())
					return PropValue.nonUniform();
				shown.add(d_toShown.apply(obj, val.get()));
			}
			V first = shown.get(0);
			return shown.stream().allMatch(v -> Objects.equals(v, first)) ? PropValue.of(first) : PropValue.nonUniform();
		}

		@Override
		public void set(EvdatorData md, Collection<? extends ObjT> objs, V newVal) {
			for (ObjT obj : objs)
				d_base.set(md, Collections.singletonList(obj), d_fromShown.apply(obj, newVal));
		}
	}

	/**
	 * The objects that define prop themselves: each object that does, and for the others the
	 * members of groups, searched down to those that do. Each object appears once.
	 */
	public static List<IMerlinObj> flattenToLocallyDefined(TypedProp<?> prop, Collection<? extends IMerlinObj> objs) {
		List<IMerlinObj> result = new ArrayList<>();
		collect(prop, objs, result, Collections.newSetFromMap(new IdentityHashMap<>()));
		return result;
	}

	private static void collect(TypedProp<?> prop, Collection<?> objs, List<IMerlinObj> result, Set<Object> seen) {
		for (Object o : objs) {
			if (!(o instanceof IMerlinObj obj) || !seen.add(obj))
				continue;
			if (obj.isSupportedLocally(prop))
				result.add(obj);
			else if (obj.isComposite())
				collect(prop, obj.getChildren(), result, seen);
		}
	}
}
