/* Stand-in for the framework's split progress (thunderheadeng.util): the remaining part of a task
   divided into steps; each incrementParent moves the task on by one step, close completes it. */
package thunderheadeng.util;

public class SplitProgress implements AutoCloseable
	{
	private final TaskProgress d_parent;
	private final double d_start, d_step;
	private int d_done;

	SplitProgress (TaskProgress parent, int steps)
		{
		d_parent = parent;
		d_start = parent.getProgress();
		d_step = steps > 0 ? (1 - d_start) / steps : 0;
		}

	public void check() throws CancelledException
		{
		d_parent.check();
		}

	public void setMessage (String message)
		{
		d_parent.setMessage (message);
		}

	public void incrementParent()
		{
		d_done++;
		d_parent.setProgress (d_start + d_done * d_step);
		}

	@Override
	public void close()
		{
		d_parent.setProgress (1);
		}
	}
