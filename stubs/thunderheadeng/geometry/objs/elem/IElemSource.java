/* Stand-in for the framework's per-primitive element source (thunderheadeng.geometry.objs.elem):
 * a value for each primitive of a geometry. */
package thunderheadeng.geometry.objs.elem;

import java.io.Serializable;
import java.util.Iterator;

public interface IElemSource<T> extends Serializable
	{
	T get (int primIx);

	/** Values of primitives 0, 1, 2 ... (the iterator never ends). */
	default Iterator<T> getPerPrimIterator ()
		{
		return new Iterator<T> ()
			{
			private int d_ix;

			@Override
			public boolean hasNext ()
				{
				return true;
				}

			@Override
			public T next ()
				{
				return get (d_ix++);
				}
			};
		}
	}
