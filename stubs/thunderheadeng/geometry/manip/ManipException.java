/* Stand-in for the framework's manipulation failure (thunderheadeng.geometry.manip): a handle
 * move that cannot be applied. */
package thunderheadeng.geometry.manip;

public class ManipException extends Exception
	{
	private static final long serialVersionUID = 1L;

	public ManipException ()
		{
		}

	public ManipException (String msg)
		{
		super (msg);
		}
	}
