/* Stand-in for the framework's displayable property (thunderheadeng.gui.framework.property): a
 * property with a user-visible name and description, usable as its TypedProp. */
package thunderheadeng.gui.framework.property;

import thunderheadeng.util.TypedProp;

public interface IDisplayProp<T>
	{
	String getDisplayName ();

	String getDisplayDesc ();

	TypedProp<T> asProp ();

	default String getNameWithColon ()
		{
		return getDisplayName() + ":";
		}
	}
