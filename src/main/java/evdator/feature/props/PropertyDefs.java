package evdator.feature.props;

import java.util.Collection;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Predicate;

import thunderheadeng.gui.framework.UndoFramework;
import thunderheadeng.gui.framework.property.PropertyDefsFramework;
import thunderheadeng.util.Predicates;
import thunderheadeng.util.TypedProp;

import evdator.actions.Undo;
import evdator.data.IMerlinObj;
import evdator.data.EvdatorData;

/**
 * Simple concrete implementation of the framework's PropertyDefs class.
 */
public final class PropertyDefs<ObjT extends IMerlinObj>
	extends PropertyDefsFramework<EvdatorData,ObjT>
{
	/**
	 * One stateless callback is shared by every definitions object.
	 */
	private static final Callback CALLBACK = new Callback();
	
	/** Creates a root definitions object. */
	public static <ObjT extends IMerlinObj> PropertyDefs<ObjT> defsRoot(Class<ObjT> objType, IStorage<? super ObjT> storage)
	{
		return new PropertyDefs<>(objType,storage);
	}
	
	/**
	 * Create a new definitions object that has local storage, inherits its base's storage, and inherits all of its
	 * base's properties.
	 */
	public static <ObjT extends IMerlinObj> PropertyDefs<ObjT> defsInheritStorageAndProps(
		Class<ObjT> objType,
		Consumer<ObjT> initLocalStorage,
		PropertyDefs<? super ObjT> inherited
	)
	{
		// alwaysTrue inherits every base property unfiltered.
		return defsInheritStorageAndProps(objType,initLocalStorage,inherited,Predicates.alwaysTrue());
	}
	
	/**
	 * Create a new definitions object that has local storage, inherits its base's storage, and inherits its
	 * base's properties (except those blocked by the filter).
	 */
	public static <ObjT extends IMerlinObj> PropertyDefs<ObjT> defsInheritStorageAndProps(
		Class<ObjT> objType,
		Consumer<ObjT> initLocalStorage,
		PropertyDefs<? super ObjT> inherited,
		Predicate<? super TypedProp<?>> inheritedPropFilter
	)
	{
		return new PropertyDefs<>(objType,initLocalStorage,inherited,inheritedPropFilter);
	}
	
	/**
	 * Create a new definitions object that has its own storage, inherits all of its base's properties, and
	 * does NOT inherit its base's storage.
	 */
	public static <ObjT extends IMerlinObj> PropertyDefs<ObjT> defsInheritPropsOnly(
		Class<ObjT> objType,
		IStorage<? super ObjT> storage,
		PropertyDefs<? super ObjT> inherited
	)
	{
		// alwaysTrue inherits every base property unfiltered.
		return defsInheritPropsOnly(objType,storage,inherited,Predicates.alwaysTrue());
	}
	
	/**
	 * Create a new definitions object that has its own storage, inherits its base's properties only (except
	 * those blocked by the filter), and does NOT inherit its base's storage.
	 */
	public static <ObjT extends IMerlinObj> PropertyDefs<ObjT> defsInheritPropsOnly(
		Class<ObjT> objType,
		IStorage<? super ObjT> storage,
		PropertyDefs<? super ObjT> inherited,
		Predicate<? super TypedProp<?>> inheritedFilter
	)
	{
		// List.of rejects null, so a null base throws NullPointerException here instead of
		// reaching the framework.
		return defsInheritPropsOnlyMultiple(objType,storage,List.of(inherited),inheritedFilter);
	}
	
	/**
	 * Create a new definitions object that has its own storage, inherits its bases' properties only (except
	 * those blocked by the filter), and does NOT inherit its bases' storage.
	 */
	public static <ObjT extends IMerlinObj> PropertyDefs<ObjT> defsInheritPropsOnlyMultiple(
		Class<ObjT> objType,
		IStorage<? super ObjT> storage,
		Collection<PropertyDefs<? super ObjT>> inherited,
		Predicate<? super TypedProp<?>> inheritedFilter
	)
	{
		return new PropertyDefs<>(objType,storage,inherited,inheritedFilter);
	}
	
	///
	
	/** Constructor of a root definitions object. */
	@SuppressWarnings({"unchecked", "rawtypes"})
	private PropertyDefs(Class<ObjT> objType, IStorage<? super ObjT> storage)
	{
		super(CALLBACK,objType,(IStorage)storage);
	}
	
	/**
	 * Constructor of a inheriting definitions object that has local storage, inherits its base's storage,
	 * and inherits its base's properties (except those blocked by the filter).
	 */
	@SuppressWarnings({"unchecked", "rawtypes"}) // raw casts bridge the framework's wildcard signatures
	private PropertyDefs(Class<ObjT> objType, Consumer<ObjT> initLocalStorage, PropertyDefs<? super ObjT> inherited, Predicate<? super TypedProp<?>> inheritedFilter)
	{
		super(CALLBACK,objType,initLocalStorage,(PropertyDefsFramework)inherited,(Predicate)inheritedFilter);
	}
	
	/**
	 * Constructor of a inheriting definitions object that has its own storage, inherits its bases' properties
	 * only (except those blocked by the filter), and does NOT inherit its bases' storage.
	 */
	@SuppressWarnings({"unchecked", "rawtypes"})
	private PropertyDefs(Class<ObjT> objType, IStorage<? super ObjT> storage, Collection<? extends PropertyDefs<? super ObjT>> inherited, Predicate<? super TypedProp<?>> inheritedFilter)
	{
		super(CALLBACK,objType,(IStorage)storage,(Collection)inherited,(Predicate)inheritedFilter);
	}
	
	/**
	 * Overridden only to narrow the return type, so chained calls keep PropertyDefs<ObjT>.
	 */
	@Override
	public <ValT> PropertyDefs<ObjT> attrDefaults(Class<ValT> valType, Consumer<? super DefaultAttributes> modify)
	{
		super.attrDefaults(valType,modify);
		return this;
	}
	
	///
	
	private static class Callback
		implements ICallback<EvdatorData,IMerlinObj>
	{
		/**
		 * Reports IMerlinObj whatever ObjT is, because this single callback serves all
		 * definitions.
		 */
		public Class<IMerlinObj> getObjType() { return IMerlinObj.class; }
		
		@Override
		public UndoFramework.UndoOp getUndoRestoreProp(EvdatorData md, IMerlinObj obj, Collection<? extends TypedProp<?>> props)
		{
			// The restore op is built from the object and properties alone; md is not used.
			return Undo.getRestorePropOp(obj,props);
		}
		
		@Override
		public UndoFramework.UndoOp getUndoRestoreAll(EvdatorData md, IMerlinObj obj)
		{
			return Undo.getRestoreAllOp(md,obj);
		}
		
		@Override
		public <T> T getObjValue(IMerlinObj obj, TypedProp<T> prop)
		{
			// Values are read from the object itself, so definitions hold no copies.
			return obj.get(prop);
		}
		
		@Override
		public <T> void setObjValue(IMerlinObj obj, TypedProp<T> prop, T value)
		{
			// Values are written straight to the object.
			obj.set(prop,value);
		}
		
		/**
		 * Adding a property has no side effect here.
		 */
		public void propAdded(PropertyDefsFramework<EvdatorData, ? extends IMerlinObj> defs, TypedProp<?> prop)
		{
			// nothing
		}
	}
}
