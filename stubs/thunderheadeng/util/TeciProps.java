/* Stand-in for the framework's application preferences (thunderheadeng.util): a java.util.Properties
   read and written through typed props. Values of simple types (text, numbers, booleans, enums,
   colours, files, unit values) are kept as text, so the set round-trips through Properties'
   load/store and loadFromXML/storeToXML; other values are kept as objects (the set is Serializable). */
package thunderheadeng.util;

import java.awt.Color;
import java.io.File;
import java.util.Properties;

import thunderheadeng.units.UnitDouble;

public class TeciProps extends Properties implements IPropertySet
	{
	private static final long serialVersionUID = 1L;

	public TeciProps()
		{
		}

	@Override
	public <T> void set (Prop<T> prop, T val)
		{
		if (val == null)
			super.remove (prop.key);
		else
			put (prop.key, encode (val));
		}

	/** Sets a plain text entry. */
	public void set (String key, String value)
		{
		if (value == null)
			super.remove (key);
		else
			put (key, value);
		}

	@Override
	public <T> void remove (Prop<T> prop)
		{
		super.remove (prop.key);
		}

	@Override
	public <T> T get (Prop<T> prop)
		{
		Object v = super.get (prop.key);
		return v == null ? prop.defVal : decode (v, prop);
		}

	@Override
	public <T> boolean isDefined (Prop<T> prop)
		{
		return containsKey (prop.key);
		}

	public String getString (Prop<String> prop)
		{
		return get (prop);
		}

	public boolean getBoolean (Prop<Boolean> prop)
		{
		Boolean b = get (prop);
		return b != null && b;
		}

	public int getInt (Prop<Integer> prop)
		{
		Integer i = get (prop);
		return i == null ? 0 : i;
		}

	public double getDouble (Prop<Double> prop)
		{
		Double d = get (prop);
		return d == null ? 0 : d;
		}

	/** The number stored under key, or def when there is none. */
	public double getDouble (Object key, double def)
		{
		Object v = super.get (key);
		if (v instanceof Number n)
			return n.doubleValue();
		if (v instanceof String s)
			{
			try
				{
				return Double.parseDouble (s.trim());
				}
			catch (NumberFormatException e)
				{
				return def;
				}
			}
		return def;
		}

	public UnitDouble getUnitDouble (Prop<UnitDouble> prop)
		{
		return get (prop);
		}

	/** The text form of simple values; other values as they are. */
	static Object encode (Object val)
		{
		if (val instanceof String || val instanceof Boolean || val instanceof Number || val instanceof Character)
			return val.toString();
		if (val instanceof Enum<?> e)
			return e.name();
		if (val instanceof Color c)
			return String.format ("#%08X", c.getRGB());
		if (val instanceof File f)
			return f.getPath();
		if (val instanceof UnitDouble u)
			return u.toString();
		return val;
		}

	/** A stored value as the prop's type (text is parsed); the default if it cannot be read. */
	@SuppressWarnings ({ "unchecked", "rawtypes" })
	static <T> T decode (Object v, Prop<T> prop)
		{
		Class<?> type = prop.type;
		if (type.isInstance (v) || !(v instanceof String s))
			return type.isInstance (v) ? (T)v : prop.defVal;
		try
			{
			s = s.trim();
			Object r;
			if (type == Boolean.class)
				r = Boolean.valueOf (s);
			else if (type == Integer.class)
				r = Integer.valueOf (s);
			else if (type == Long.class)
				r = Long.valueOf (s);
			else if (type == Double.class)
				r = Double.valueOf (s);
			else if (type == Float.class)
				r = Float.valueOf (s);
			else if (type == Short.class)
				r = Short.valueOf (s);
			else if (type == Byte.class)
				r = Byte.valueOf (s);
			else if (type == Character.class)
				r = s.isEmpty() ? null : s.charAt (0);
			else if (type.isEnum())
				r = Enum.valueOf ((Class<Enum>)type, s);
			else if (type.isAssignableFrom (Color.class))
				r = new Color ((int)Long.parseLong (s.substring (1), 16), true);
			else if (type == File.class)
				r = new File (s);
			else if (type == UnitDouble.class)
				r = UnitDouble.valueOf (s);
			else
				return prop.defVal;
			return (T)r;
			}
		catch (RuntimeException e)
			{
			return prop.defVal;
			}
		}
	}
