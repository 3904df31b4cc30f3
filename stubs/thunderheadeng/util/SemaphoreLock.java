/* Stand-in for the framework's semaphore lock (thunderheadeng.util): takes a permit if one is free
   (isValid tells) and gives it back on close. */
package thunderheadeng.util;

import java.util.concurrent.Semaphore;

public final class SemaphoreLock implements AutoCloseable
	{
	private final Semaphore d_sem;
	private boolean d_held;

	public SemaphoreLock (Semaphore sem)
		{
		d_sem = sem;
		d_held = sem.tryAcquire();
		}

	/** True if the permit was obtained. */
	public boolean isValid()
		{
		return d_held;
		}

	@Override
	public void close()
		{
		if (d_held)
			{
			d_held = false;
			d_sem.release();
			}
		}

	/** Runs task holding a permit of sem, or (sem null) at once; while no permit is free, task is skipped. */
	public static void whileHeld (Semaphore sem, Runnable task)
		{
		if (sem == null)
			{
			task.run();
			return;
			}
		try (SemaphoreLock lock = new SemaphoreLock (sem))
			{
			if (lock.isValid())
				task.run();
			}
		}
	}
