/* Stand-in for the framework's display-property factory (thunderheadeng.gui.framework.property):
 * builds DisplayProps (name, description, search comparison editor, value format) and holds the
 * value formatters registered per value class. */
package thunderheadeng.gui.framework.property;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BiFunction;
import java.util.function.Function;

import thunderheadeng.Intl;

public class TeciDisplayProps
	{
	public static final String UNDEFINED = Intl.intl ("<undefined>");

	private static final Map<Class<?>,BiFunction<Object,Object,String>> s_formatters = new LinkedHashMap<>();

	protected TeciDisplayProps ()
		{
		}

	/** Values of type (or a subtype) are shown by formatter, called with the property and the value. */
	public static synchronized void registerValFormatter (Class<?> type, BiFunction<Object,Object,String> formatter)
		{
		s_formatters.put (type, formatter);
		}

	/** The value as text, by the formatter registered for the nearest class of the value. */
	public static String formatValue (Object src, Object val)
		{
		if (val != null)
			{
			BiFunction<Object,Object,String> best = null;
			Class<?> bestType = null;
			synchronized (TeciDisplayProps.class)
				{
				for (Map.Entry<Class<?>,BiFunction<Object,Object,String>> e : s_formatters.entrySet())
					if (e.getKey().isInstance (val) && (bestType == null || bestType.isAssignableFrom (e.getKey())))
						{
						bestType = e.getKey();
						best = e.getValue();
						}
				}
			if (best != null)
				return best.apply (src, val);
			}
		return val == null ? UNDEFINED : String.valueOf (val);
		}

	public static <T> Builder<T> build (Object key, T defVal, String name, String desc)
		{
		return new Builder<> (key, null, defVal, name, desc);
		}

	public static <T> Builder<T> build (Object key, Class<T> type, T defVal, String name, String desc)
		{
		return new Builder<> (key, type, defVal, name, desc);
		}

	/** Collects the attributes of a new DisplayProp, then makes it and hands it on as is or to its definitions. */
	public static class Builder<T>
		{
		private final Object d_key;
		private final Class<? super T> d_type;
		private final T d_defVal;
		private final String d_name, d_desc;
		private final List<Object> d_markers = new ArrayList<>();
		private IPropComparisonEditorSupplier<?,?,? super T> d_comparisonEd;
		private Function<? super T,String> d_format;
		private DisplayProp<T> d_prop;

		public Builder (Object key, Class<? super T> type, T defVal, String name, String desc)
			{
			d_key = key;
			d_type = type;
			d_defVal = defVal;
			d_name = name;
			d_desc = desc;
			}

		/** Tags the property; markers are what event filters look for (e.g. visibility changes). */
		public Builder<T> attrMarkers (Object... markers)
			{
			Collections.addAll (d_markers, markers);
			return this;
			}

		public Builder<T> attrComparisonEditor (IPropComparisonEditorSupplier<?,?,? super T> editor)
			{
			d_comparisonEd = editor;
			return this;
			}

		public Builder<T> attrFormatValue (Function<? super T,String> format)
			{
			d_format = format;
			return this;
			}

		public DisplayProp<T> attrToProp ()
			{
			if (d_prop == null)
				{
				d_prop = new DisplayProp<> (d_key, d_type, d_defVal, d_name, d_desc, d_markers);
				d_prop.d_comparisonEd = d_comparisonEd;
				d_prop.d_format = d_format;
				}
			return d_prop;
			}

		public <D,O> PropertyDefsFramework.AttributeBuilder<D,O,T,DisplayProp<T>> attrStoreAsPlainOldData (PropertyDefsFramework<D,O> defs)
			{
			return defs.storeAsPlainOldData (attrToProp());
			}

		public <D,O> PropertyDefsFramework.AttributeBuilder<D,O,T,DisplayProp<T>> attrStoreAsReadOnly (PropertyDefsFramework<D,O> defs)
			{
			return defs.storeAsReadOnly (attrToProp());
			}

		public <D,O> PropertyDefsFramework.AttributeBuilder<D,O,T,DisplayProp<T>> attrStoreAsWrapper (PropertyDefsFramework<D,O> defs)
			{
			return defs.storeAsWrapper (attrToProp());
			}

		public <D,O> PropertyDefsFramework.AttributeBuilder<D,O,T,DisplayProp<T>> attrStoreAsMutable (PropertyDefsFramework<D,O> defs)
			{
			return defs.storeAsMutable (attrToProp());
			}

		public <D,O> PropertyDefsFramework.AttributeBuilder<D,O,T,DisplayProp<T>> attrStoreAsTopologyDirect (PropertyDefsFramework<D,O> defs)
			{
			return defs.storeAsTopologyDirect (attrToProp());
			}
		}
	}
