/* Stand-in for the framework's cancellation exception (thunderheadeng.util): thrown when the user or
   a progress check stops a task. */
package thunderheadeng.util;

public class CancelledException extends Exception
	{
	private static final long serialVersionUID = 1L;

	public CancelledException()
		{
		super ("Cancelled");
		}
	}
