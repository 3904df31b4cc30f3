/* Stand-in for the framework's repeated list (thunderheadeng.util): a read-only list that is another
   list repeated a number of times. */
package thunderheadeng.util;

import java.util.AbstractList;
import java.util.List;

public class RepeatedList<T> extends AbstractList<T>
	{
	private final List<T> d_items;
	private final int d_times;

	public RepeatedList (List<T> items, int times)
		{
		d_items = items;
		d_times = Math.max (0, times);
		}

	@Override
	public T get (int index)
		{
		if (index < 0 || index >= size())
			throw new IndexOutOfBoundsException (index);
		return d_items.get (index % d_items.size());
		}

	@Override
	public int size()
		{
		return d_items.size() * d_times;
		}
	}
