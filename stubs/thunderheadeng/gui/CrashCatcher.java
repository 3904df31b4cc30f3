/* Stand-in for the framework's crash catcher (thunderheadeng.gui): catches exceptions no code
 * handled (on every thread and the event thread), writes a crash report (program, version, system,
 * the handler's extra parameters, the stack trace and the latest logged actions) into the program's
 * app-data folder under "crash", keeps the newest maxReports reports and hands each to the handler. */
package thunderheadeng.gui;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Deque;
import java.util.Map;

import thunderheadeng.util.TypedProp;
import thunderheadeng.util.TypedProps;

public final class CrashCatcher
	{
	/** Preference: always ask the user for more information about a crash. */
	public static final TypedProp<Boolean> PROP_INFO_NAG = TypedProps.newProp ("CrashCatcher.infoNag", false);
	private static final int MAX_ACTIONS = 100;
	private static final DateTimeFormatter STAMP = DateTimeFormatter.ofPattern ("yyyyMMdd-HHmmss-SSS");
	private static final Deque<String> s_actions = new ArrayDeque<>();
	private static final ThreadLocal<Boolean> s_handling = ThreadLocal.withInitial (() -> false);

	/** Told of each crash once its report is written. */
	public interface IHandler
		{
		/**
		 * @param report the crash report file (null if it could not be written)
		 * @param askForInfo whether the user wants to be asked for more information
		 */
		void crashed (File report, Throwable t, boolean askForInfo);
		}

	/** Extra name/value lines for crash reports. */
	public interface ILogParams
		{
		Map<String,String> getParams ();
		}

	private CrashCatcher () {}

	public static void install (String app, String version, IHandler handler, ILogParams params, int maxReports, Thread[] threads)
		{
		Thread.UncaughtExceptionHandler ueh = (t, e) -> crashed (app, version, handler, params, maxReports, t, e);
		Thread.setDefaultUncaughtExceptionHandler (ueh);
		for (Thread t : threads)
			t.setUncaughtExceptionHandler (ueh);
		logAction ("Started " + app + " " + version);
		}

	/** Remembers what the user or program did, for crash reports. */
	public static void logAction (String action)
		{
		synchronized (s_actions)
			{
			if (s_actions.size() == MAX_ACTIONS)
				s_actions.removeFirst();
			s_actions.addLast (LocalDateTime.now() + "  " + action);
			}
		}

	private static void crashed (String app, String version, IHandler handler, ILogParams params, int maxReports, Thread thread, Throwable e)
		{
		e.printStackTrace();
		if (s_handling.get())
			return;
		s_handling.set (true);
		try
			{
			File report = writeReport (app, version, params, maxReports, thread, e);
			Application a = Application.getApp();
			boolean ask = a != null && Boolean.TRUE.equals (a.getPrefs().get (PROP_INFO_NAG));
			if (handler != null)
				handler.crashed (report, e, ask);
			}
		catch (Throwable inner)
			{
			inner.printStackTrace();
			}
		finally
			{
			s_handling.set (false);
			}
		}

	private static File writeReport (String app, String version, ILogParams params, int maxReports, Thread thread, Throwable e)
		{
		File dir = new File (Application.getAppDataDir (app), "crash");
		dir.mkdirs();
		File f = new File (dir, "crash-" + LocalDateTime.now().format (STAMP) + ".log");
		try (PrintWriter w = new PrintWriter (f, StandardCharsets.UTF_8))
			{
			w.println (app + " " + version);
			w.println ("Time: " + LocalDateTime.now());
			w.println ("Java: " + System.getProperty ("java.version") + " (" + System.getProperty ("java.vendor") + ")");
			w.println ("OS: " + System.getProperty ("os.name") + " " + System.getProperty ("os.version") + " " + System.getProperty ("os.arch"));
			Runtime rt = Runtime.getRuntime();
			w.println ("Memory: free " + rt.freeMemory() / 1048576 + " MB, total " + rt.totalMemory() / 1048576 + " MB, max " + rt.maxMemory() / 1048576 + " MB");
			if (params != null)
				params.getParams().forEach ((k, v) -> w.println (k + ": " + v));
			w.println();
			w.println ("Thread: " + thread.getName());
			e.printStackTrace (w);
			w.println();
			w.println ("Recent actions:");
			synchronized (s_actions)
				{
				s_actions.forEach (w::println);
				}
			}
		catch (IOException io)
			{
			io.printStackTrace();
			return null;
			}
		File[] old = dir.listFiles ((d, n) -> n.startsWith ("crash-") && n.endsWith (".log"));
		if (old != null && old.length > maxReports)
			{
			Arrays.sort (old, Comparator.comparing (File::getName));
			for (int i = 0; i < old.length - Math.max (1, maxReports); i++)
				old[i].delete();
			}
		return f;
		}
	}
