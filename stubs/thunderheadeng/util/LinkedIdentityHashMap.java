/* Stand-in for the framework's insertion-ordered identity map (thunderheadeng.util): keys compared by
   reference (==), iterated in insertion order. */
package thunderheadeng.util;

import java.io.Serializable;
import java.util.AbstractMap;
import java.util.AbstractSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

public class LinkedIdentityHashMap<K,V> extends AbstractMap<K,V> implements Serializable
	{
	private static final long serialVersionUID = 1L;

	/** Wraps a key so that hashing and equality go by reference. */
	static final class Ref implements Serializable
		{
		private static final long serialVersionUID = 1L;
		final Object obj;

		Ref (Object obj)
			{
			this.obj = obj;
			}

		@Override
		public int hashCode()
			{
			return System.identityHashCode (obj);
			}

		@Override
		public boolean equals (Object o)
			{
			return o instanceof Ref r && r.obj == obj;
			}
		}

	private final LinkedHashMap<Ref,V> d_map;

	public LinkedIdentityHashMap()
		{
		d_map = new LinkedHashMap<>();
		}

	public LinkedIdentityHashMap (int expectedSize)
		{
		d_map = new LinkedHashMap<> (Math.max (16, expectedSize * 4 / 3 + 1));
		}

	public LinkedIdentityHashMap (Map<? extends K,? extends V> src)
		{
		this (src.size());
		putAll (src);
		}

	@Override
	public int size()
		{
		return d_map.size();
		}

	@Override
	public boolean containsKey (Object key)
		{
		return d_map.containsKey (new Ref (key));
		}

	@Override
	public V get (Object key)
		{
		return d_map.get (new Ref (key));
		}

	@Override
	public V put (K key, V value)
		{
		return d_map.put (new Ref (key), value);
		}

	@Override
	public V remove (Object key)
		{
		return d_map.remove (new Ref (key));
		}

	@Override
	public void clear()
		{
		d_map.clear();
		}

	@Override
	public Set<Map.Entry<K,V>> entrySet()
		{
		return new AbstractSet<>()
			{
			@Override
			public Iterator<Map.Entry<K,V>> iterator()
				{
				Iterator<Map.Entry<Ref,V>> it = d_map.entrySet().iterator();
				return new Iterator<>()
					{
					@Override
					public boolean hasNext()
						{
						return it.hasNext();
						}

					@Override
					@SuppressWarnings ("unchecked")
					public Map.Entry<K,V> next()
						{
						Map.Entry<Ref,V> e = it.next();
						return new SimpleEntry<> ((K)e.getKey().obj, e.getValue())
							{
							@Override
							public V setValue (V value)
								{
								super.setValue (value);
								return e.setValue (value);
								}
							};
						}

					@Override
					public void remove()
						{
						it.remove();
						}
					};
				}

			@Override
			public int size()
				{
				return d_map.size();
				}

			@Override
			public void clear()
				{
				d_map.clear();
				}
			};
		}
	}
