/*
 * Reports a crash to the user on the event dispatch thread. crashed only queues the work, so any
 * thread may call it. A dialog names the error and the report file. When asked to, and a report
 * exists, a second prompt collects the user's description and appends it to that file.
 */
package evdator;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;

import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import thunderheadeng.gui.CrashCatcher;

/**
 * Tells the user of a crash and where its report is; when the user wants to be asked, their
 * description of what they were doing is added to the report.
 */
public final class CrashHandler implements CrashCatcher.IHandler
	{
	public static final CrashHandler INSTANCE = new CrashHandler();

	private CrashHandler ()
		{
		}

	@Override
	public void crashed (File report, Throwable t, boolean askForInfo)
		{
		// Swing dialogs must be shown on the event dispatch thread, and crashed returns at once
		// without waiting for the user.
		SwingUtilities.invokeLater (() ->
			{
			EvdatorApp app = EvdatorApp.getApp();
			// With no application or active frame the parent is null, and JOptionPane then uses
			// its default frame.
			java.awt.Component parent = app != null ? app.getActiveFrame() : null;
			String where = report != null ? String.format (Intl.intl ("A report was written to %s."), report.getAbsolutePath())
				: Intl.intl ("No report could be written.");
			String msg = String.format (Intl.intl ("An unexpected error occurred:%n%s%n%n%s%nSave your work under a new name and restart the program if it does not respond as expected."),
				t, where);
			JOptionPane.showMessageDialog (parent, msg, Intl.intl ("Unexpected Error"), JOptionPane.ERROR_MESSAGE);
			if (askForInfo && report != null)
				{
				String info = JOptionPane.showInputDialog (parent, Intl.intl ("What were you doing when the error occurred?"), Intl.intl ("Unexpected Error"),
					JOptionPane.QUESTION_MESSAGE);
				// Cancel gives null and blank text adds nothing, so the report file is only
				// touched when there is text to add.
				if (info != null && !info.isBlank())
					{
					try
						{
						Files.writeString (report.toPath(), System.lineSeparator() + "User description:" + System.lineSeparator() + info + System.lineSeparator(),
							StandardCharsets.UTF_8, StandardOpenOption.APPEND);
						}
					catch (IOException e)
						{
						// A failed append is only printed; the crash dialogs have already been
						// shown.
						e.printStackTrace();
						}
					}
				}
			});
		}
	}
