/* Stand-in for the framework's stopwatch (thunderheadeng.util): seconds since creation or the last
   reset. */
package thunderheadeng.util;

public final class theTimer
	{
	private long d_start = System.nanoTime();

	public void reset()
		{
		d_start = System.nanoTime();
		}

	/** Seconds elapsed. */
	public double curr()
		{
		return (System.nanoTime() - d_start) / 1e9;
		}
	}
