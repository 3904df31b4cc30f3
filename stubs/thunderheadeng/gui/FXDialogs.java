/* Part of the stand-in for the framework's JavaFX file choosers (thunderheadeng.gui): runs a chooser
 * on the JavaFX thread while Swing keeps painting, and says when JavaFX cannot be used. */
package thunderheadeng.gui;

import java.awt.EventQueue;
import java.awt.GraphicsEnvironment;
import java.awt.SecondaryLoop;
import java.awt.Toolkit;
import java.awt.Window;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutionException;
import java.util.function.Supplier;

import javafx.application.Platform;

final class FXDialogs
	{
	private static Boolean s_available;

	private FXDialogs () {}

	/** Starts the JavaFX toolkit once; false when it cannot run here. */
	static synchronized boolean available ()
		{
		if (s_available == null)
			{
			if (GraphicsEnvironment.isHeadless() || Boolean.getBoolean ("evdator.noJavaFX"))
				return s_available = false;
			try
				{
				CountDownLatch started = new CountDownLatch (1);
				Platform.startup (started::countDown);
				started.await();
				Platform.setImplicitExit (false);
				s_available = true;
				}
			catch (IllegalStateException alreadyRunning)
				{
				s_available = true;
				}
			catch (Throwable t)
				{
				System.err.println ("JavaFX unavailable, using Swing file choosers: " + t);
				s_available = false;
				}
			}
		return s_available;
		}

	/** Runs the chooser on the JavaFX thread and waits for its answer; Swing windows stay painted but take no input. */
	static <T> T run (Supplier<T> chooser)
		{
		CompletableFuture<T> result = new CompletableFuture<>();
		Window active = java.awt.KeyboardFocusManager.getCurrentKeyboardFocusManager().getActiveWindow();
		if (active != null)
			active.setEnabled (false);
		try
			{
			if (EventQueue.isDispatchThread())
				{
				SecondaryLoop loop = Toolkit.getDefaultToolkit().getSystemEventQueue().createSecondaryLoop();
				Platform.runLater (() -> complete (result, chooser, loop));
				loop.enter();
				}
			else
				Platform.runLater (() -> complete (result, chooser, null));
			return result.get();
			}
		catch (InterruptedException | ExecutionException e)
			{
			throw new IllegalStateException ("File chooser failed", e);
			}
		finally
			{
			if (active != null)
				{
				active.setEnabled (true);
				active.toFront();
				}
			}
		}

	private static <T> void complete (CompletableFuture<T> result, Supplier<T> chooser, SecondaryLoop loop)
		{
		try
			{
			result.complete (chooser.get());
			}
		catch (Throwable t)
			{
			result.completeExceptionally (t);
			}
		if (loop != null)
			loop.exit();
		}
	}
