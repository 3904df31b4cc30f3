/* Stand-in for the framework's progress monitor (thunderheadeng.gui): a Swing ProgressMonitor, and
 * the form of a task that reports to one. */
package thunderheadeng.gui;

import java.awt.Component;

import javax.swing.ProgressMonitor;

public class guiProgressMonitor extends ProgressMonitor
	{
	/** Work that reports its progress to a monitor and checks it for cancelling. */
	public interface PMRunnable
		{
		void run (guiProgressMonitor pm) throws Exception;
		}

	public guiProgressMonitor (Component parent, String message)
		{
		super (parent, message, null, 0, 100);
		}
	}
