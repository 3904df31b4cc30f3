/* Stand-in for the framework's collecting search result (thunderheadeng.geometry.search): adds
 * every found object of the given type to a collection. */
package thunderheadeng.geometry.search;

import java.util.Collection;

public class CollResult<T> implements IResult<Object>
	{
	private final Collection<? super T> d_coll;
	private final Class<T> d_type;

	public CollResult (Collection<? super T> coll, Class<T> type)
		{
		d_coll = coll;
		d_type = type;
		}

	@Override
	public void mark (Object obj, Containment ctmt)
		{
		if (ctmt.positive && d_type.isInstance (obj))
			d_coll.add (d_type.cast (obj));
		}
	}
