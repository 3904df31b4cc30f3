/* Stand-in for the framework's task progress (thunderheadeng.util): the done fraction and message of a
   long task, and its cancellation (the task calls check, which throws once cancelled). */
package thunderheadeng.util;

public class TaskProgress
	{
	private volatile boolean d_cancelled;
	private volatile double d_done;
	private volatile String d_message = "";

	public void cancel()
		{
		d_cancelled = true;
		}

	/** Throws CancelledException once the task was cancelled. */
	public void check() throws CancelledException
		{
		if (d_cancelled)
			throw new CancelledException();
		}

	/** The part done, 0 to 1. */
	public double getProgress()
		{
		return d_done;
		}

	public void setProgress (double done)
		{
		d_done = Math.max (0, Math.min (1, done));
		}

	public String getMessage()
		{
		return d_message;
		}

	public void setMessage (String message)
		{
		d_message = message == null ? "" : message;
		}

	/** Divides what is left of this task into steps. */
	public SplitProgress split (int steps)
		{
		return new SplitProgress (this, steps);
		}
	}
