/* Stand-in for the framework's nullable holder (thunderheadeng.util): carries a value that may be null
   (e.g. inside an Optional). */
package thunderheadeng.util;

public final class Nullable<T>
	{
	public final T val;

	public Nullable (T val)
		{
		this.val = val;
		}
	}
