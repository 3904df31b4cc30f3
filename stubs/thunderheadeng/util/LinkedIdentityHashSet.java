/* Stand-in for the framework's insertion-ordered identity set (thunderheadeng.util): members compared
   by reference (==), iterated in insertion order. */
package thunderheadeng.util;

import java.util.Collection;

public class LinkedIdentityHashSet<E> extends IdentityHashSet<E>
	{
	private static final long serialVersionUID = 1L;

	public LinkedIdentityHashSet()
		{
		super (new LinkedIdentityHashMap<>());
		}

	public LinkedIdentityHashSet (int expectedSize)
		{
		super (new LinkedIdentityHashMap<> (expectedSize));
		}

	public LinkedIdentityHashSet (Collection<? extends E> src)
		{
		this (src.size());
		addAll (src);
		}
	}
