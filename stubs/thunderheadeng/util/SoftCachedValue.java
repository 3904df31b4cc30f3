/* Stand-in for the framework's softly cached value (thunderheadeng.util): like CachedValue, but the
   value may be dropped when memory runs short (and is then computed again). */
package thunderheadeng.util;

import java.io.Serializable;
import java.lang.ref.SoftReference;
import java.util.function.Supplier;

public class SoftCachedValue<T> implements Serializable
	{
	private static final long serialVersionUID = 1L;

	private transient SoftReference<T> d_ref;

	public synchronized T get (Supplier<? extends T> compute)
		{
		T val = d_ref != null ? d_ref.get() : null;
		if (val == null)
			{
			val = compute.get();
			d_ref = new SoftReference<> (val);
			}
		return val;
		}

	public synchronized void clear()
		{
		d_ref = null;
		}
	}
