/* Stand-in for the framework's insertion-ordered identity set (thunderheadeng.util): members compared
   by reference (==), iterated in insertion order. */
package thunderheadeng.util;

import java.io.Serializable;
import java.util.AbstractSet;
import java.util.Collection;
import java.util.Iterator;

public class LinkedIdentityHashSet<E> extends AbstractSet<E> implements Serializable
	{
	private static final long serialVersionUID = 1L;

	private final LinkedIdentityHashMap<E,Boolean> d_map;

	public LinkedIdentityHashSet()
		{
		d_map = new LinkedIdentityHashMap<>();
		}

	public LinkedIdentityHashSet (int expectedSize)
		{
		d_map = new LinkedIdentityHashMap<> (expectedSize);
		}

	public LinkedIdentityHashSet (Collection<? extends E> src)
		{
		this (src.size());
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
