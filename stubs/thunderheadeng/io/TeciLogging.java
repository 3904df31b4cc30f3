/* Stand-in for the framework's logging set-up (thunderheadeng.io): after init, everything the
 * program prints (System.out, System.err and java.util.logging records) also goes to the output
 * log file, kept under the user's home (or the temp folder), which can be saved elsewhere. */
package thunderheadeng.io;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.logging.ConsoleHandler;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.io.output.TeeOutputStream;

public final class TeciLogging
	{
	private static final Logger LOGGER = Logger.getLogger (TeciLogging.class.getName());
	private static File s_logFile;
	private static OutputStream s_logStream;

	private TeciLogging()
		{
		}

	/** Starts the output log (once; later calls do nothing). */
	public static synchronized void init()
		{
		if (s_logFile != null)
			return;
		for (File dir : new File[] {new File (System.getProperty ("user.home"), ".evdator"), new File (System.getProperty ("java.io.tmpdir"))})
			{
			File f = new File (dir, "evdator-output.log");
			try
				{
				dir.mkdirs();
				s_logStream = new FileOutputStream (f);
				s_logFile = f;
				break;
				}
			catch (IOException e)
				{
				// not writable: try the next folder
				}
			}
		if (s_logFile == null)
			return;
		System.setOut (new PrintStream (new TeeOutputStream (System.out, s_logStream), true, StandardCharsets.UTF_8));
		System.setErr (new PrintStream (new TeeOutputStream (System.err, s_logStream), true, StandardCharsets.UTF_8));
		// console handlers bind System.err when made: remake them on the teed stream
		Logger root = Logger.getLogger ("");
		for (Handler h : root.getHandlers())
			if (h instanceof ConsoleHandler)
				{
				root.removeHandler (h);
				ConsoleHandler ch = new ConsoleHandler();
				ch.setLevel (h.getLevel());
				root.addHandler (ch);
				}
		}

	/** The output log file, its content written out; null before init or when no folder was writable. */
	public static synchronized File getLogFile()
		{
		System.out.flush();
		System.err.flush();
		return s_logFile;
		}

	public static void log (Logger logger, Throwable t)
		{
		logger.log (Level.SEVERE, String.valueOf (t), t);
		}

	/** Logs String.format(format, args) at the given level. */
	public static void log (Logger logger, Level level, String format, Object... args)
		{
		if (logger.isLoggable (level))
			logger.log (level, String.format (format, args));
		}

	/** Logs an exception that was caught but not otherwise handled. */
	public static void logUnhandledException (Throwable t)
		{
		LOGGER.log (Level.WARNING, "Unhandled exception: " + t, t);
		}

	/** Logs an exception thrown only to end an operation early (expected; detail level). */
	public static void logFlowControlException (Throwable t)
		{
		LOGGER.log (Level.FINE, "Operation ended early: " + t, t);
		}
	}
