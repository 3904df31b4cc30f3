/* Stand-in for the framework's identity set (thunderheadeng.util): members compared by reference
   (==), in no particular order. */
package thunderheadeng.util;

import java.io.Serializable;
import java.util.AbstractSet;
import java.util.Collection;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.Map;

public class IdentityHashSet<E> extends AbstractSet<E> implements Serializable
	{
	private static final long serialVersionUID = 1L;

	private final Map<E,Boolean> d_map;

	public IdentityHashSet()
		{
		this (new IdentityHashMap<>());
		}

	/** A set kept as the keys of map, which compares them by reference. */
	IdentityHashSet (Map<E,Boolean> map)
		{
		d_map = map;
		}

	public IdentityHashSet (Collection<? extends E> src)
		{
		this();
		addAll (src);
		}

	@Override
	public Iterator<E> iterator()
		{
		return d_map.keySet().iterator();
		}

	@Override
	public int size()
		{
		return d_map.size();
		}

	@Override
	public boolean contains (Object o)
		{
		return d_map.containsKey (o);
		}

	@Override
	public boolean add (E e)
		{
		return d_map.put (e, Boolean.TRUE) == null;
		}

	@Override
	public boolean remove (Object o)
		{
		return d_map.remove (o) != null;
		}

	@Override
	public void clear()
		{
		d_map.clear();
		}
	}
