/* Stand-in for the framework's cached value (thunderheadeng.util): computed by the supplier given to
   the first get, kept until clear. The cached value is never serialized. */
package thunderheadeng.util;

import java.io.Serializable;
import java.util.Optional;
import java.util.function.Function;
import java.util.function.Supplier;

public class CachedValue<T> implements Serializable
	{
	private static final long serialVersionUID = 1L;

	private transient T d_val;
	private transient boolean d_valid;

	public synchronized T get (Supplier<? extends T> compute)
		{
		if (!d_valid)
			{
			d_val = compute.get();
			d_valid = true;
			}
		return d_val;
		}

	/** fn of the value if one has been computed, else empty. */
	public synchronized <R> Optional<R> map (Function<? super T,? extends R> fn)
		{
		return d_valid ? Optional.ofNullable (fn.apply (d_val)) : Optional.empty();
		}

	public synchronized void clear()
		{
		d_val = null;
		d_valid = false;
		}
	}
