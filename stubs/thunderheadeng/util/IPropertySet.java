/* Stand-in for the framework's property-set interface (thunderheadeng.util): a store of values
   keyed by Prop (key, value type, default); a missing value reads as the prop's default. */
package thunderheadeng.util;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public interface IPropertySet
	{
	<T> void set (Prop<T> prop, T val);

	<T> void remove (Prop<T> prop);

	<T> T get (Prop<T> prop);

	<T> boolean isDefined (Prop<T> prop);

	/** Sets the value only when it differs from the prop's default. */
	default <T> void setIfNotDefault (Prop<T> prop, T val)
		{
		if (!Objects.equals (val, prop.defVal))
			this.set (prop, val);
		}

	/** The public static Prop fields declared by a class, in declaration order. */
	static List<Prop<?>> getAllDeclaredPublicStaticProps (Class<?> clazz)
		{
		List<Prop<?>> result = new ArrayList<>();
		for (Field f : clazz.getDeclaredFields())
			{
			int mod = f.getModifiers();
			if (Modifier.isPublic (mod) && Modifier.isStatic (mod) && Prop.class.isAssignableFrom (f.getType()))
				{
				try
					{
					Object val = f.get (null);
					if (val != null)
						result.add ((Prop<?>)val);
					}
				catch (IllegalAccessException e)
					{
					throw new IllegalStateException (e);
					}
				}
			}
		return result;
		}

	/** A property key: identified by its key, carrying the value type and default. */
	class Prop<T>
		{
		public final Object key;
		public final Class<T> type;
		public final T defVal;

		@SuppressWarnings ("unchecked")
		public Prop (Object key, Class<? super T> type, T defVal)
			{
			this.key = Objects.requireNonNull (key);
			this.type = (Class<T>)(type != null ? type : defVal != null ? defVal.getClass() : Object.class);
			this.defVal = defVal;
			}

		@Override
		public String toString()
			{
			return String.valueOf (key);
			}
		}
	}
