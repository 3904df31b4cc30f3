/* Stand-in for the framework's elements of one primitive (thunderheadeng.geometry.objs.elem). */
package thunderheadeng.geometry.objs.elem;

import java.util.Optional;

public interface IPrimElements
	{
	/** No elements at all. */
	IPrimElements NONE = new IPrimElements ()
		{
		@Override
		public <T> Optional<T> getElement (Elements.ElemProp<T> prop)
			{
			return Optional.empty ();
			}
		};

	/** The primitive's value of the element, empty when it has none. */
	<T> Optional<T> getElement (Elements.ElemProp<T> prop);
	}
