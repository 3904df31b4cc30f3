/* Stand-in for the framework's serializable property set (thunderheadeng.util): values kept in an
   ordered map by prop key; an undefined prop reads as its default. */
package thunderheadeng.util;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.Map;

public class PropertySet implements IPropertySet, Serializable, Cloneable
	{
	private static final long serialVersionUID = 1L;

	private LinkedHashMap<Object,Object> d_map = new LinkedHashMap<>();

	@Override
	public <T> void set (Prop<T> prop, T val)
		{
		d_map.put (prop.key, val);
		}

	@Override
	public <T> void remove (Prop<T> prop)
		{
		d_map.remove (prop.key);
		}

	@Override
	@SuppressWarnings ("unchecked")
	public <T> T get (Prop<T> prop)
		{
		return d_map.containsKey (prop.key) ? (T)d_map.get (prop.key) : prop.defVal;
		}

	@Override
	public <T> boolean isDefined (Prop<T> prop)
		{
		return d_map.containsKey (prop.key);
		}

	/** The backing map, keyed by prop key. */
	public Map<Object,Object> getMap()
		{
		return d_map;
		}

	/** Copies every value of other into this set. */
	public void merge (PropertySet other)
		{
		if (other != null)
			d_map.putAll (other.d_map);
		}

	public void clear()
		{
		d_map.clear();
		}

	@Override
	public PropertySet clone()
		{
		PropertySet copy = new PropertySet();
		copy.d_map.putAll (d_map);
		return copy;
		}

	@Override
	public String toString()
		{
		return d_map.toString();
		}
	}
