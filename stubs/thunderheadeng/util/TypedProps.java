/* Stand-in for the framework's typed-property factory (thunderheadeng.util): makes TypedProps from a
   key (string or number), an optional value type and a default, directly (newProp) or through a
   builder (build) that is then handed to a property-definitions object to say how the prop is stored. */
package thunderheadeng.util;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.function.Function;

import thunderheadeng.gui.framework.property.PropertyDefsFramework;
import thunderheadeng.gui.framework.property.PropertyDefsFramework.AttributeBuilder;

public final class TypedProps
	{
	private TypedProps()
		{
		}

	public static <T> TypedProp<T> newProp (Object key, T defVal)
		{
		return new TypedProp<> (key, null, defVal);
		}

	public static <T> TypedProp<T> newProp (Object key, Class<T> type)
		{
		return new TypedProp<> (key, type, null);
		}

	public static <T> TypedProp<T> newProp (Object key, Class<T> type, T defVal)
		{
		return new TypedProp<> (key, type, defVal);
		}

	public static <T> Builder<T> build (Object key, T defVal)
		{
		return new Builder<> (key, null, defVal);
		}

	public static <T> Builder<T> build (Object key, Class<T> type)
		{
		return new Builder<> (key, type, null);
		}

	public static <T> Builder<T> build (Object key, Class<T> type, T defVal)
		{
		return new Builder<> (key, type, defVal);
		}

	/** As build, for value types given by their raw class (e.g. Set.class for a Set of tags). */
	public static <T> Builder<T> buildGeneric (Object key, Class<? super T> rawType, T defVal)
		{
		return new Builder<> (key, rawType, defVal);
		}

	/** Collects what describes a prop before it is made. */
	public static class Builder<T>
		{
		protected final Object d_key;
		protected final Class<? super T> d_type;
		protected final T d_defVal;
		protected final Set<Object> d_markers = new LinkedHashSet<>();

		protected Builder (Object key, Class<? super T> type, T defVal)
			{
			d_key = key;
			d_type = type;
			d_defVal = defVal;
			}

		/** Tags the prop with marker objects (e.g. "this is a visibility prop"). */
		public Builder<T> attrMarkers (Object... markers)
			{
			Collections.addAll (d_markers, markers);
			return this;
			}

		/** Makes the prop without registering it anywhere. */
		public TypedProp<T> attrToProp()
			{
			return new TypedProp<> (d_key, d_type, d_defVal, d_markers);
			}

		//	the prop made and defined on defs, stored as said

		public <D,O> AttributeBuilder<D,O,T,TypedProp<T>> attrStoreAsPlainOldData (PropertyDefsFramework<D,O> defs)
			{
			return defs.storeAsPlainOldData (attrToProp());
			}

		public <D,O> AttributeBuilder<D,O,T,TypedProp<T>> attrStoreAsReadOnly (PropertyDefsFramework<D,O> defs)
			{
			return defs.storeAsReadOnly (attrToProp());
			}

		public <D,O> AttributeBuilder<D,O,T,TypedProp<T>> attrStoreAsWrapper (PropertyDefsFramework<D,O> defs)
			{
			return defs.storeAsWrapper (attrToProp());
			}

		public <D,O> AttributeBuilder<D,O,T,TypedProp<T>> attrStoreAsMutable (PropertyDefsFramework<D,O> defs)
			{
			return defs.storeAsMutable (attrToProp());
			}

		public <D,O> AttributeBuilder<D,O,T,TypedProp<T>> attrStoreAsTopologyDirect (PropertyDefsFramework<D,O> defs)
			{
			return defs.storeAsTopologyDirect (attrToProp());
			}

		public <D,O> AttributeBuilder<D,O,T,TypedProp<T>> attrStoreAsTopologyIndirect (PropertyDefsFramework<D,O> defs, Function<? super O,? extends T> init)
			{
			return defs.storeAsTopologyIndirect (attrToProp(), init);
			}
		}
	}
