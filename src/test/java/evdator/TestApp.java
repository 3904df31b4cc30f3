package evdator;

import java.awt.EventQueue;
import java.io.File;
import java.util.concurrent.Callable;

import evdator.data.EvdatorData;

/**
 * Builds the program once per test run as Run does, behind the licence check: the main frame is
 * never shown, so the start-up finish step (and with it the licence check) does not run.
 */
public final class TestApp
	{
	private static EvdatorApp s_app;

	private TestApp()
		{
		}

	public static synchronized EvdatorApp get()
		{
		if (s_app == null)
			{
			// each test class starts with no saved preferences (the build points user.home at its own folder)
			File home = new File (System.getProperty ("user.home"));
			if (new File (home.getParentFile(), "test-classes").isDirectory())
				deleteTree (new File (home, ".evdator"));
			s_app = onEdt (() -> new EvdatorApp (new String[0]));
			}
		return s_app;
		}

	/** The program's model, emptied as File > New does (without the save prompt). */
	public static EvdatorData newModel()
		{
		EvdatorData md = get().getData();
		onEdt (() ->
			{
			md.modified = false;
			evdator.actions.New.UI_HOOK.actionPerformed (null);
			return null;
			});
		return md;
		}

	private static void deleteTree (File f)
		{
		File[] children = f.listFiles();
		if (children != null)
			for (File c : children)
				deleteTree (c);
		f.delete();
		}

	public static void onEdt (Runnable r)
		{
		onEdt (() -> { r.run(); return null; });
		}

	public static <T> T onEdt (Callable<T> c)
		{
		Object[] result = new Object[1];
		Throwable[] error = new Throwable[1];
		Runnable r = () ->
			{
			try
				{
				result[0] = c.call();
				}
			catch (Throwable t)
				{
				error[0] = t;
				}
			};
		try
			{
			if (EventQueue.isDispatchThread())
				r.run();
			else
				EventQueue.invokeAndWait (r);
			}
		catch (Exception e)
			{
			throw new IllegalStateException (e);
			}
		if (error[0] instanceof RuntimeException re)
			throw re;
		if (error[0] instanceof Error err)
			throw err;
		if (error[0] != null)
			throw new IllegalStateException (error[0]);
		@SuppressWarnings ("unchecked")
		T t = (T) result[0];
		return t;
		}
	}
