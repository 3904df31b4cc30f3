/* Stand-in for the framework's uniform element (thunderheadeng.geometry.objs.elem): one value for
 * every primitive. */
package thunderheadeng.geometry.objs.elem;

import java.util.Objects;

public class ElementUniform<T> implements IElemSource<T>
	{
	private static final long serialVersionUID = 1L;

	public final T value;

	public ElementUniform (T value)
		{
		this.value = value;
		}

	@Override
	public T get (int primIx)
		{
		return value;
		}

	@Override
	public boolean equals (Object o)
		{
		return o instanceof ElementUniform<?> u && Objects.equals (u.value, value);
		}

	@Override
	public int hashCode ()
		{
		return Objects.hashCode (value);
		}
	}
