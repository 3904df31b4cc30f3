/* Stand-in for the framework's property definitions (thunderheadeng.gui.framework.property): for one
 * class of domain objects, which TypedProps they support, where each value lives (plain data, mutable
 * data, topology, derived from other props, wrapping other props) and how values are read, written,
 * copied to clones and mementos, compared, restored by undo, written with the topology and followed
 * as references. Definitions can inherit the props (and optionally the storage) of others. */
package thunderheadeng.gui.framework.property;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.SequencedSet;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.function.BiConsumer;
import java.util.function.BiFunction;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.stream.Stream;

import thunderheadeng.dependencies.DepCallback;
import thunderheadeng.dependencies.DepList;
import thunderheadeng.gui.IDomainObject;
import thunderheadeng.gui.framework.CompositeUndo;
import thunderheadeng.gui.framework.UndoFramework;
import thunderheadeng.util.ICyclicSurrogate;
import thunderheadeng.util.IPropertySet;
import thunderheadeng.util.ISurrogate;
import thunderheadeng.util.PropValue;
import thunderheadeng.util.PropertySet;
import thunderheadeng.util.TriConsumer;
import thunderheadeng.util.TypedProp;
import thunderheadeng.util.UnorderedPair;

@SuppressWarnings ({"unchecked", "rawtypes"})
public class PropertyDefsFramework<D,ObjT>
	{
	/** What the application supplies: undo entries and plain reads and writes of object values. */
	public interface ICallback<D,O>
		{
		UndoFramework.UndoOp getUndoRestoreProp (D md, O obj, Collection<? extends TypedProp<?>> props);
		UndoFramework.UndoOp getUndoRestoreAll (D md, O obj);
		<T> T getObjValue (O obj, TypedProp<T> prop);
		<T> void setObjValue (O obj, TypedProp<T> prop, T value);
		}

	/** Where stored values live: a persistent set (written with the object) and a transient one. */
	public interface IStorage<O>
		{
		Object retrieveValue (O obj, TypedProp<?> prop, boolean persistent);
		void storeValue (O obj, TypedProp<?> prop, Object val, boolean persistent);
		/** Gives obj storage of its own (e.g. a shallow clone that still shares the original's). */
		void reset (O obj);
		}

	/** Storage in property sets held by the object; without a transient set both kinds share one. */
	public static class Storage<O> implements IStorage<O>
		{
		private final Function<O,? extends IPropertySet> d_persistent;
		private final Function<O,? extends IPropertySet> d_transient;
		private final Consumer<O> d_reset;

		public Storage (Function<O,? extends IPropertySet> persistent, Function<O,? extends IPropertySet> trans, Consumer<O> reset)
			{
			d_persistent = persistent;
			d_transient = trans;
			d_reset = reset;
			}

		protected IPropertySet set (O obj, boolean persistent)
			{
			return (persistent || d_transient == null ? d_persistent : d_transient).apply (obj);
			}

		@Override
		public Object retrieveValue (O obj, TypedProp<?> prop, boolean persistent)
			{
			IPropertySet set = set (obj, persistent);
			return set == null ? prop.defVal : set.get (prop);
			}

		@Override
		public void storeValue (O obj, TypedProp<?> prop, Object val, boolean persistent)
			{
			IPropertySet set = set (obj, persistent);
			if (set != null)
				set.set ((TypedProp) prop, val);
			}

		@Override
		public void reset (O obj)
			{
			if (d_reset != null)
				d_reset.accept (obj);
			}
		}

	/** Values in one property set that is written with the object. */
	public static <O> IStorage<O> serializedOnly (Function<O,? extends IPropertySet> get, Consumer<O> reset)
		{
		return new Storage<> (get, null, reset);
		}

	/** No stored values: every prop is derived or reached through getters and setters. */
	public static <O> IStorage<O> none ()
		{
		return legacy (null);
		}

	/**
	 * Objects that keep their values in their own fields, reached through getters and setters; init
	 * sets up a fresh object's fields. Values of props without a getter are kept aside per object.
	 */
	public static <O> IStorage<O> legacy (Consumer<O> init)
		{
		Map<Object,PropertySet> aside = Collections.synchronizedMap (new WeakHashMap<>());
		return new Storage<O> (obj -> aside.computeIfAbsent (obj, o -> new PropertySet()), null, obj ->
			{
			aside.remove (obj);
			if (init != null)
				init.accept (obj);
			});
		}

	/** Compares the values of a prop of two objects for surrogate (by value) equality. */
	@FunctionalInterface
	public interface ISurrogateEquals<O,V>
		{
		boolean test (O o1, V v1, O o2, V v2, HashSet<UnorderedPair<Object,Object>> pending);
		}

	/** Gives the undo entry that restores a prop when the plain value restore does not do. */
	@FunctionalInterface
	public interface IRestoreProp<D,O,V,P>
		{
		Optional<UndoFramework.UndoOp> getUndoOp (D md, O obj, DisplayProp prop);
		}

	/** Attributes given to every prop of a value type defined later in these definitions. */
	public static class DefaultAttributes
		{
		private final Class<?> d_valType;
		private boolean d_surrogateSet;
		private ISurrogateEquals d_surrogate;

		DefaultAttributes (Class<?> valType)
			{
			d_valType = valType;
			}

		public DefaultAttributes attrSurrogateEquals (ISurrogateEquals<?,?> equals)
			{
			d_surrogateSet = true;
			d_surrogate = equals;
			return this;
			}

		void apply (Def def)
			{
			if (d_surrogateSet && d_valType.isAssignableFrom (def.prop.type))
				{
				def.surrogateSet = true;
				def.surrogate = d_surrogate;
				}
			}
		}

	enum Kind { PLAIN, MUTABLE, READ_ONLY, WRAPPER, DIRECT_WRAPPER, TOPO_DIRECT, TOPO_INDIRECT }

	/** One prop's definition. */
	static final class Def implements Cloneable
		{
		final TypedProp prop;
		final Kind kind;
		BiFunction getter;
		final List<TypedProp<?>> deps = new ArrayList<>();
		TriConsumer setter, rawSetter;
		BiConsumer fireEvents;
		Function depFn;
		boolean surrogateSet;
		ISurrogateEquals surrogate;
		boolean undoSelf = true;
		List<TypedProp<?>> undoProps;
		IRestoreProp restore;
		BiFunction cloneFn, restoreFn;
		boolean transientMark;
		IPropComparisonEditorSupplier compEd;
		TypedProp target;
		Function init;

		Def (TypedProp prop, Kind kind)
			{
			this.prop = prop;
			this.kind = kind;
			}

		boolean stored ()
			{
			return kind == Kind.PLAIN || kind == Kind.MUTABLE || kind == Kind.TOPO_DIRECT || kind == Kind.TOPO_INDIRECT;
			}

		@Override
		protected Def clone ()
			{
			try
				{
				return (Def)super.clone();
				}
			catch (CloneNotSupportedException e)
				{
				throw new AssertionError (e);
				}
			}
		}

	/**
	 * The end of every attribute chain. Not generic, so that attrFinish keeps its typing even on a raw
	 * AttributeBuilder (as unchecked calls in a chain leave it).
	 */
	public abstract static class AAttributeBuilder
		{
		final Def d_def;

		AAttributeBuilder (Def def)
			{
			d_def = def;
			}

		/** The prop, as the type the caller expects (e.g. the subclass it made). */
		public <P extends TypedProp<?>> P attrFinish ()
			{
			return (P)d_def.prop;
			}
		}

	/** Sets the attributes of a prop just added to a definitions object; attrFinish gives the prop. */
	public static class AttributeBuilder<D,ObjT,ValT,PropT extends TypedProp<ValT>> extends AAttributeBuilder
		{
		AttributeBuilder (Def def)
			{
			super (def);
			}

		private AttributeBuilder<D,ObjT,ValT,PropT> getter (BiFunction getter, Stream<? extends TypedProp<?>> deps)
			{
			d_def.getter = getter;
			d_def.deps.clear();
			deps.forEach (d_def.deps::add);
			return this;
			}

		public AttributeBuilder<D,ObjT,ValT,PropT> attrGetter (Function<? super ObjT,? extends ValT> getter, TypedProp<?>... deps)
			{
			return attrGetter (getter, Stream.of (deps));
			}

		public AttributeBuilder<D,ObjT,ValT,PropT> attrGetter (Function<? super ObjT,? extends ValT> getter, Stream<? extends TypedProp<?>> deps)
			{
			return getter ((p, o) -> ((Function)getter).apply (o), deps);
			}

		public AttributeBuilder<D,ObjT,ValT,PropT> attrGetter (BiFunction<? super PropT,? super ObjT,? extends ValT> getter, TypedProp<?>... deps)
			{
			return attrGetter (getter, Stream.of (deps));
			}

		public AttributeBuilder<D,ObjT,ValT,PropT> attrGetter (BiFunction<? super PropT,? super ObjT,? extends ValT> getter, Stream<? extends TypedProp<?>> deps)
			{
			return getter (getter, deps);
			}

		/**
		 * setter makes a change (and its events); rawSetter, if given, only puts the value in place. The
		 * value type is loose so that setters of a narrower type fit props declared with a wide one.
		 */
		public AttributeBuilder<D,ObjT,ValT,PropT> attrSetter (BiConsumer<? super ObjT,? extends ValT> setter, BiConsumer<? super ObjT,? extends ValT> rawSetter)
			{
			return attrSetter (setter == null ? null : (TriConsumer<PropT,ObjT,ValT>)(p, o, v) -> ((BiConsumer)setter).accept (o, v),
				rawSetter == null ? null : (TriConsumer<PropT,ObjT,ValT>)(p, o, v) -> ((BiConsumer)rawSetter).accept (o, v));
			}

		public AttributeBuilder<D,ObjT,ValT,PropT> attrSetter (TriConsumer<? super PropT,? super ObjT,? extends ValT> setter, TriConsumer<? super PropT,? super ObjT,? extends ValT> rawSetter)
			{
			d_def.setter = setter;
			d_def.rawSetter = rawSetter;
			return this;
			}

		/** How a change of the value is announced; by default the object reports the prop changed. */
		public AttributeBuilder<D,ObjT,ValT,PropT> attrFireEvents (BiConsumer<? super PropT,? super ObjT> fire)
			{
			d_def.fireEvents = fire;
			return this;
			}

		/** The references the value holds, for dependency snapshots (deletion, replacement). */
		public AttributeBuilder<D,ObjT,ValT,PropT> attrDependency (Function<? super PropT,? extends DepCallback<D,? super ObjT,ValT,?>> dependency)
			{
			d_def.depFn = dependency;
			return this;
			}

		/** A custom surrogate comparison; null leaves the prop out of surrogate equality. */
		public AttributeBuilder<D,ObjT,ValT,PropT> attrSurrogateEquals (ISurrogateEquals<? super ObjT,? super ValT> equals)
			{
			d_def.surrogateSet = true;
			d_def.surrogate = equals;
			return this;
			}

		/** Undo restores these props (and the prop itself when includeSelf) instead of the prop. */
		public AttributeBuilder<D,ObjT,ValT,PropT> attrUndoPropRestore (boolean includeSelf, TypedProp<?>... props)
			{
			d_def.undoSelf = includeSelf;
			d_def.undoProps = List.of (props);
			return this;
			}

		public AttributeBuilder<D,ObjT,ValT,PropT> attrUndoPropRestore (IRestoreProp<? super D,? super ObjT,?,?> restore)
			{
			d_def.restore = restore;
			return this;
			}

		/** How the value is copied into a clone of the object. */
		public AttributeBuilder<D,ObjT,ValT,PropT> attrCloneValue (BiFunction<? super ObjT,? super ValT,?> clone)
			{
			d_def.cloneFn = clone;
			return this;
			}

		/** How the value is copied into and back out of an undo memento. */
		public AttributeBuilder<D,ObjT,ValT,PropT> attrRestoreValue (BiFunction<? super ObjT,? super ValT,?> copy)
			{
			d_def.restoreFn = copy;
			return this;
			}

		public AttributeBuilder<D,ObjT,ValT,PropT> attrCloneAndRestoreValue (BiFunction<? super ObjT,? super ValT,?> copy)
			{
			d_def.cloneFn = copy;
			d_def.restoreFn = copy;
			return this;
			}

		/** The value is not copied, written or restored (it is derived or obsolete). */
		public AttributeBuilder<D,ObjT,ValT,PropT> attrMarkTransient ()
			{
			d_def.transientMark = true;
			return this;
			}

		public AttributeBuilder<D,ObjT,ValT,PropT> attrComparisonEditor (IPropComparisonEditorSupplier<?,?,? extends ValT> editor)
			{
			d_def.compEd = editor;
			return this;
			}

		}

	/** Objects whose derived-prop events are being sent, so sending them does not recurse. */
	private static final ThreadLocal<Set<Object>> s_firing = ThreadLocal.withInitial (() -> Collections.newSetFromMap (new IdentityHashMap<>()));

	private final ICallback<D,? super ObjT> d_cb;
	private final IStorage<? super ObjT> d_storage;
	private final List<PropertyDefsFramework<D,? super ObjT>> d_inherited;
	private final Predicate<? super TypedProp<?>> d_filter;
	private final Map<TypedProp<?>,Def> d_local = new LinkedHashMap<>();
	private final List<DefaultAttributes> d_defaults = new ArrayList<>();

	/** Root definitions with their own storage. */
	protected PropertyDefsFramework (ICallback<D,? super ObjT> cb, Class<ObjT> objType, IStorage<? super ObjT> storage)
		{
		this (cb, objType, storage, List.of(), p -> true);
		}

	/** Inherits the props and the storage of inherited; initLocalStorage sets up a fresh object's own fields. */
	protected PropertyDefsFramework (ICallback<D,? super ObjT> cb, Class<ObjT> objType, Consumer<ObjT> initLocalStorage,
		PropertyDefsFramework<D,? super ObjT> inherited, Predicate<? super TypedProp<?>> filter)
		{
		this (cb, objType, inheritStorage (inherited.d_storage, initLocalStorage), List.of (inherited), filter);
		}

	/** Own storage; inherits the props of inherited that pass filter. */
	protected PropertyDefsFramework (ICallback<D,? super ObjT> cb, Class<ObjT> objType, IStorage<? super ObjT> storage,
		Collection<? extends PropertyDefsFramework<D,? super ObjT>> inherited, Predicate<? super TypedProp<?>> filter)
		{
		d_cb = cb;
		d_storage = storage != null ? storage : none();
		d_inherited = List.copyOf (inherited);
		d_filter = filter != null ? filter : p -> true;
		}

	private static IStorage inheritStorage (IStorage base, Consumer init)
		{
		if (init == null)
			return base;
		return new IStorage()
			{
			@Override
			public Object retrieveValue (Object obj, TypedProp prop, boolean persistent)
				{
				return base.retrieveValue (obj, prop, persistent);
				}

			@Override
			public void storeValue (Object obj, TypedProp prop, Object val, boolean persistent)
				{
				base.storeValue (obj, prop, val, persistent);
				}

			@Override
			public void reset (Object obj)
				{
				base.reset (obj);
				init.accept (obj);
				}
			};
		}

	public IStorage<? super ObjT> getStorage ()
		{
		return d_storage;
		}

	// ---- defining props

	private <P extends TypedProp<?>> AttributeBuilder define (P prop, Kind kind)
		{
		Def def = new Def (prop, kind);
		for (DefaultAttributes da : d_defaults)
			da.apply (def);
		d_local.put (prop, def);
		return new AttributeBuilder<> (def);
		}

	public <V> AttributeBuilder<D,ObjT,V,DisplayProp<V>> storeAsPlainOldData (DisplayProp<V> prop) { return define (prop, Kind.PLAIN); }
	public <V> AttributeBuilder<D,ObjT,V,TypedProp<V>> storeAsPlainOldData (TypedProp<V> prop) { return define (prop, Kind.PLAIN); }
	public <V> AttributeBuilder<D,ObjT,V,DisplayProp<V>> storeAsMutable (DisplayProp<V> prop) { return define (prop, Kind.MUTABLE); }
	public <V> AttributeBuilder<D,ObjT,V,TypedProp<V>> storeAsMutable (TypedProp<V> prop) { return define (prop, Kind.MUTABLE); }
	public <V> AttributeBuilder<D,ObjT,V,DisplayProp<V>> storeAsReadOnly (DisplayProp<V> prop) { return define (prop, Kind.READ_ONLY); }
	public <V> AttributeBuilder<D,ObjT,V,TypedProp<V>> storeAsReadOnly (TypedProp<V> prop) { return define (prop, Kind.READ_ONLY); }
	public <V> AttributeBuilder<D,ObjT,V,DisplayProp<V>> storeAsWrapper (DisplayProp<V> prop) { return define (prop, Kind.WRAPPER); }
	public <V> AttributeBuilder<D,ObjT,V,TypedProp<V>> storeAsWrapper (TypedProp<V> prop) { return define (prop, Kind.WRAPPER); }
	public <V> AttributeBuilder<D,ObjT,V,DisplayProp<V>> storeAsTopologyDirect (DisplayProp<V> prop) { return define (prop, Kind.TOPO_DIRECT); }
	public <V> AttributeBuilder<D,ObjT,V,TypedProp<V>> storeAsTopologyDirect (TypedProp<V> prop) { return define (prop, Kind.TOPO_DIRECT); }

	/** Topology derived from other objects' references; init gives a fresh object's value. */
	public <V> AttributeBuilder<D,ObjT,V,TypedProp<V>> storeAsTopologyIndirect (TypedProp<V> prop, Function<? super ObjT,? extends V> init)
		{
		AttributeBuilder<D,ObjT,V,TypedProp<V>> b = define (prop, Kind.TOPO_INDIRECT);
		b.d_def.init = init;
		return b;
		}

	/** prop is another name for target: it reads, writes and restores target. */
	public <V> AttributeBuilder<D,ObjT,V,DisplayProp<V>> storeDirectWrapper (DisplayProp<V> prop, TypedProp<V> target)
		{
		AttributeBuilder<D,ObjT,V,DisplayProp<V>> b = define (prop, Kind.DIRECT_WRAPPER);
		b.d_def.target = target;
		b.d_def.surrogateSet = true;
		b.d_def.surrogate = null;
		return b;
		}

	/** Defines prop here as src defines it. */
	public <T> TypedProp<T> copyFrom (PropertyDefsFramework<D,? super ObjT> src, TypedProp<T> prop)
		{
		Def def = src.find (prop);
		if (def == null)
			throw new IllegalArgumentException ("Not defined: " + prop);
		d_local.put (prop, def.clone());
		return prop;
		}

	public <ValT> PropertyDefsFramework<D,ObjT> attrDefaults (Class<ValT> valType, Consumer<? super DefaultAttributes> modify)
		{
		DefaultAttributes da = new DefaultAttributes (valType);
		modify.accept (da);
		d_defaults.add (da);
		return this;
		}

	// ---- lookup

	Def find (TypedProp<?> prop)
		{
		Def def = d_local.get (prop);
		if (def != null)
			return def;
		if (!d_filter.test (prop))
			return null;
		for (PropertyDefsFramework<D,? super ObjT> in : d_inherited)
			if ((def = in.find (prop)) != null)
				return def;
		return null;
		}

	public boolean has (TypedProp<?> prop)
		{
		return find (prop) != null;
		}

	/** All props, inherited ones first. */
	public SequencedSet<TypedProp<?>> props ()
		{
		LinkedHashSet<TypedProp<?>> result = new LinkedHashSet<>();
		for (PropertyDefsFramework<D,? super ObjT> in : d_inherited)
			for (TypedProp<?> p : in.props())
				if (d_filter.test (p))
					result.add (p);
		result.addAll (d_local.keySet());
		return result;
		}

	private List<Def> defs ()
		{
		List<Def> result = new ArrayList<>();
		for (TypedProp<?> p : props())
			result.add (find (p));
		return result;
		}

	/** The search comparison editor of prop here, else its own; null when it has none. */
	public IPropComparisonEditorSupplier<D,?,?> getAttrComparisonEditor (TypedProp<?> prop)
		{
		Def def = find (prop);
		if (def == null)
			return null;
		if (def.compEd != null)
			return def.compEd;
		return prop instanceof DisplayProp<?> dp ? (IPropComparisonEditorSupplier)dp.getComparisonEditor() : null;
		}

	// ---- values

	private Object rawGet (Object obj, Def def)
		{
		if (def.getter != null)
			return def.getter.apply (def.prop, obj);
		switch (def.kind)
			{
			case DIRECT_WRAPPER:
				return ((ICallback)d_cb).getObjValue (obj, def.target);
			case READ_ONLY:
			case WRAPPER:
				return def.prop.defVal;
			case TOPO_INDIRECT:
				return def.init != null ? def.init.apply (obj) : def.prop.defVal;
			default:
				return ((IStorage)d_storage).retrieveValue (obj, def.prop, def.kind != Kind.TOPO_DIRECT);
			}
		}

	/** Puts a value in place without announcing it. */
	private void rawSet (Object obj, Def def, Object val)
		{
		if (def.rawSetter != null)
			def.rawSetter.accept (def.prop, obj, val);
		else if (def.kind == Kind.DIRECT_WRAPPER)
			((ICallback)d_cb).setObjValue (obj, def.target, val);
		else if (def.setter != null)
			def.setter.accept (def.prop, obj, val);
		else if (def.stored())
			((IStorage)d_storage).storeValue (obj, def.prop, val, def.kind != Kind.TOPO_DIRECT && def.kind != Kind.TOPO_INDIRECT);
		}

	/** Makes a change and announces it. */
	private void changeValue (Object obj, Def def, Object val)
		{
		if (def.kind == Kind.READ_ONLY)
			return;
		if (def.kind == Kind.DIRECT_WRAPPER)
			((ICallback)d_cb).setObjValue (obj, def.target, val);
		else if (def.setter != null)
			def.setter.accept (def.prop, obj, val);
		else if (def.stored() && !valEquals (rawGet (obj, def), val))
			{
			rawSet (obj, def, val);
			fire (obj, def);
			}
		}

	private void fire (Object obj, Def def)
		{
		if (def.fireEvents != null)
			def.fireEvents.accept (def.prop, obj);
		else if (obj instanceof IDomainObject<?> dobj)
			dobj.changedEvt (def.prop);
		}

	public <T> PropValue<T> getValue (Object obj, TypedProp<T> prop)
		{
		Def def = find (prop);
		return def == null ? PropValue.unsupported() : PropValue.of ((T)rawGet (obj, def));
		}

	/** Changes obj's value of prop (nothing for a prop obj does not have) and announces it. */
	public <T> void setValue (Object obj, TypedProp<T> prop, T val)
		{
		Def def = find (prop);
		if (def != null)
			changeValue (obj, def, val);
		}

	/**
	 * Puts the value in the storage (or, for an unstored prop, in place), past the prop's setter,
	 * and announces it when obj is in a domain; true when it differed from the current one.
	 */
	public <T> boolean compareAndSetDirect (Object obj, TypedProp<T> prop, T val)
		{
		Def def = find (prop);
		if (def == null || valEquals (rawGet (obj, def), val))
			return false;
		if (def.stored())
			((IStorage)d_storage).storeValue (obj, def.prop, val, def.kind != Kind.TOPO_DIRECT && def.kind != Kind.TOPO_INDIRECT);
		else
			rawSet (obj, def, val);
		if (obj instanceof IDomainObject<?> dobj && dobj.getDomain() != null)
			fire (obj, def);
		return true;
		}

	private static boolean valEquals (Object a, Object b)
		{
		if (a != null && b != null && a.getClass().isArray() && b.getClass().isArray())
			return Arrays.deepEquals (new Object[] { a }, new Object[] { b });
		return Objects.equals (a, b);
		}

	// ---- clones, mementos

	private boolean copied (Def def)
		{
		return def.stored() && def.kind != Kind.TOPO_INDIRECT && !def.transientMark;
		}

	/** Fills clone, a shallow copy of src, with copies of src's values in storage of its own. */
	public void cloneValues (Object src, Object clone)
		{
		List<Def> defs = defs();
		Map<Def,Object> vals = new IdentityHashMap<>();
		for (Def def : defs)
			if (copied (def))
				vals.put (def, rawGet (src, def));
		((IStorage)d_storage).reset (clone);
		for (Def def : defs)
			if (vals.containsKey (def))
				{
				Object v = vals.get (def);
				rawSet (clone, def, def.cloneFn != null ? def.cloneFn.apply (clone, v) : v);
				}
		}

	/** Turns memento, a shallow copy of obj, into a record of obj's current values. */
	public Object getRestoreObj (Object obj, Object memento)
		{
		List<Def> defs = defs();
		Map<Def,Object> vals = new IdentityHashMap<>();
		for (Def def : defs)
			if (copied (def))
				vals.put (def, rawGet (obj, def));
		((IStorage)d_storage).reset (memento);
		for (Def def : defs)
			if (vals.containsKey (def))
				{
				Object v = vals.get (def);
				rawSet (memento, def, def.restoreFn != null ? def.restoreFn.apply (obj, v) : v);
				}
		return memento;
		}

	/** Gives obj the values recorded in memento, announcing each change. */
	public void restoreFrom (Object memento, Object obj)
		{
		boolean paused = obj instanceof IDomainObject<?>;
		if (paused)
			((IDomainObject<?>)obj).pauseUpdates();
		try
			{
			for (Def def : defs())
				if (copied (def))
					{
					Object v = rawGet (memento, def);
					if (!valEquals (rawGet (obj, def), v))
						changeValue (obj, def, def.restoreFn != null ? def.restoreFn.apply (obj, v) : v);
					}
			}
		finally
			{
			if (paused)
				((IDomainObject<?>)obj).resumeUpdates();
			}
		}

	// ---- surrogate equality

	public boolean surrogateEquals (Object a, Object b, HashSet<UnorderedPair<Object,Object>> pending)
		{
		for (Def def : defs())
			{
			if (def.surrogateSet && def.surrogate == null)
				continue;
			Object va = rawGet (a, def), vb = rawGet (b, def);
			boolean eq = def.surrogate != null ? def.surrogate.test (a, va, b, vb, pending) : surrogateValEquals (va, vb, pending);
			if (!eq)
				return false;
			}
		return true;
		}

	private static boolean surrogateValEquals (Object a, Object b, HashSet<UnorderedPair<Object,Object>> pending)
		{
		if (a == b)
			return true;
		if (a == null || b == null)
			return false;
		if (a.getClass().isArray() && b.getClass().isArray())
			{
			int n = Array.getLength (a);
			if (n != Array.getLength (b))
				return false;
			for (int i = 0; i < n; i++)
				if (!surrogateValEquals (Array.get (a, i), Array.get (b, i), pending))
					return false;
			return true;
			}
		if (a instanceof List<?> la && b instanceof List<?> lb)
			{
			if (la.size() != lb.size())
				return false;
			Iterator<?> ib = lb.iterator();
			for (Object x : la)
				if (!surrogateValEquals (x, ib.next(), pending))
					return false;
			return true;
			}
		if (a instanceof Set<?> sa && b instanceof Set<?> sb)
			{
			if (sa.size() != sb.size())
				return false;
			for (Object x : sa)
				if (sb.stream().noneMatch (y -> surrogateValEquals (x, y, pending)))
					return false;
			return true;
			}
		if (a instanceof ICyclicSurrogate cs)
			{
			HashSet<UnorderedPair<Object,Object>> set = pending != null ? pending : new HashSet<>();
			return !set.add (new UnorderedPair<> (a, b)) || cs.cyclicEquals (b, set);
			}
		if (a instanceof ISurrogate s)
			return s.surrogateEquals (b);
		return a.equals (b);
		}

	// ---- undo

	/** The undo entry that puts back the given props of obj as they are now. */
	public Optional<UndoFramework.UndoOp> getUndoOpPropRestore (D md, Object obj, Collection<? extends TypedProp<?>> props)
		{
		Set<TypedProp<?>> plain = new LinkedHashSet<>();
		List<UndoFramework.UndoOp> ops = new ArrayList<>();
		boolean[] all = { false };
		Set<TypedProp<?>> seen = new HashSet<>();
		for (TypedProp<?> p : props)
			mapUndo (md, obj, p, plain, ops, all, seen);
		if (all[0])
			ops.add (((ICallback)d_cb).getUndoRestoreAll (md, obj));
		if (!plain.isEmpty())
			ops.add (0, ((ICallback)d_cb).getUndoRestoreProp (md, obj, plain));
		if (ops.isEmpty())
			return Optional.empty();
		return Optional.of (ops.size() == 1 ? ops.get (0) : new CompositeUndo ("", ops));
		}

	private void mapUndo (D md, Object obj, TypedProp<?> prop, Set<TypedProp<?>> plain, List<UndoFramework.UndoOp> ops, boolean[] all, Set<TypedProp<?>> seen)
		{
		if (!seen.add (prop))
			return;
		Def def = find (prop);
		if (def == null)
			{
			plain.add (prop);
			return;
			}
		if (def.restore != null)
			{
			((Optional<UndoFramework.UndoOp>)def.restore.getUndoOp (md, obj, prop instanceof DisplayProp<?> dp ? dp : null)).ifPresent (ops::add);
			return;
			}
		if (def.undoProps != null)
			{
			for (TypedProp<?> p : def.undoProps)
				mapUndo (md, obj, p, plain, ops, all, seen);
			if (def.undoSelf && def.kind != Kind.READ_ONLY)
				plain.add (prop);
			return;
			}
		switch (def.kind)
			{
			case READ_ONLY:
			case TOPO_INDIRECT:
				break;
			case DIRECT_WRAPPER:
				mapUndo (md, obj, def.target, plain, ops, all, seen);
				break;
			case MUTABLE:
				all[0] = true;
				break;
			default:
				plain.add (prop);
			}
		}

	// ---- dependencies, topology, events

	/** Adds the references held in obj's prop values to deps. */
	public void takeDepSnapshot (Object obj, DepList<D> deps)
		{
		for (Def def : defs())
			if (def.depFn != null)
				{
				DepCallback cb = (DepCallback)def.depFn.apply (def.prop);
				if (cb != null)
					cb.addRefs (deps, obj, rawGet (obj, def));
				}
		}

	private List<Def> topoDefs ()
		{
		List<Def> result = new ArrayList<>();
		for (Def def : defs())
			if (def.kind == Kind.TOPO_DIRECT && !def.transientMark)
				result.add (def);
		return result;
		}

	/** Writes obj's topology references; read back by delayReadObj once all objects exist. */
	public void delayWriteObj (ObjectOutputStream oos, Object obj) throws IOException
		{
		List<Def> defs = topoDefs();
		oos.writeInt (defs.size());
		for (Def def : defs)
			{
			oos.writeObject (String.valueOf (def.prop.key));
			oos.writeObject (rawGet (obj, def));
			}
		}

	public void delayReadObj (ObjectInputStream ois, Object obj) throws IOException, ClassNotFoundException
		{
		List<Def> defs = topoDefs();
		for (int n = ois.readInt(); n > 0; n--)
			{
			String key = (String)ois.readObject();
			Object val = ois.readObject();
			for (Def def : defs)
				if (String.valueOf (def.prop.key).equals (key))
					rawSet (obj, def, val);
			}
		}

	/** When props of obj change, also reports the props derived from them as changed. */
	public void changedEvt (Object obj, Object... changes)
		{
		if (!(obj instanceof IDomainObject<?> dobj) || s_firing.get().contains (obj))
			return;
		Set<Object> changed = new HashSet<>(Arrays.asList (changes));
		List<Object> derived = new ArrayList<>();
		List<Def> defs = defs();
		for (boolean more = true; more; )
			{
			more = false;
			for (Def def : defs)
				if (!changed.contains (def.prop) && def.deps.stream().anyMatch (changed::contains))
					{
					changed.add (def.prop);
					derived.add (def.prop);
					more = true;
					}
			}
		if (derived.isEmpty())
			return;
		s_firing.get().add (obj);
		try
			{
			dobj.changedEvt (derived.toArray());
			}
		finally
			{
			s_firing.get().remove (obj);
			}
		}
	}
