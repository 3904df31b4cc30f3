/*
 * Drives the Help menu of the running test application. Each test first arms a dialog handler with
 * when or answerOption, then opens the menu item, then awaits the handler and checks what it
 * recorded. Lambdas can only capture effectively final locals, so results come out through
 * one-element arrays. Tests that change the licence server preference or the version-check system
 * property put the old value back in a finally block, so later tests see the start-up state.
 */
package evdator.actions;

import static evdator.JobKit.*;
import static org.junit.jupiter.api.Assertions.*;

import java.net.ServerSocket;

import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.text.JTextComponent;

import org.junit.jupiter.api.Test;

import thunderheadeng.gui.guiDialog;
import thunderheadeng.util.TeciProps;

import evdator.EvdatorLM;
import evdator.MerlinPrefs;
import evdator.TestApp;

/** Help menu: licensing and activation, update check, licence cache, About. */
class HelpMenuJobsTest
	{
	@Test
	void activationRefusesKeyAndLicenceServer()
		{
		// The current licence server is read before anything changes so the finally block can
		// restore it, because the test leaves a new server stored in the preferences.
		TeciProps prefs = TestApp.get().getPrefs();
		String server = prefs.get (MerlinPrefs.KEY_LICENSESERVER_PROP);
		try
			{
			// Slot 0 holds the status text after Activate and slot 1 the text after Check Licence;
			// both are read from the status area, the fifth text component.
			String[] status = new String[2];
			var done = when (d -> "Licensing and Activation".equals (d.getTitle()), dlg ->
				{
				// fields: licence folder, server, password, activation key; then the status area
				var fields = all (dlg, JTextComponent.class);
				fields.get (3).setText ("ABCD-1234-EFGH-5678");
				button (dlg, "Activate").doClick();
				status[0] = fields.get (4).getText();
				// The server is typed into the second field before Check Licence, and the
				// assertions expect that exact value in the status text and in the stored
				// preference afterwards.
				fields.get (1).setText ("localhost:5053");
				button (dlg, "Check Licence").doClick();
				status[1] = fields.get (4).getText();
				button (dlg, "Close").doClick();
				});
			// The handler is armed before the menu item is run, so it is already waiting when the
			// dialog opens.
			menu ("Help", "Licensing and Activation...");
			await (done);
			assertTrue (status[0].contains ("activation key refused"), status[0]);
			assertTrue (status[1].contains ("not licensed") && status[1].contains ("localhost:5053"), status[1]);
			assertEquals ("localhost:5053", prefs.get (MerlinPrefs.KEY_LICENSESERVER_PROP));
			assertFalse (EvdatorLM.getInstance().isAuthorized());
			}
		finally
			{
			prefs.set (MerlinPrefs.KEY_LICENSESERVER_PROP, server);
			}
		}

	/** The update dialog's status line (the label after the installed version; the logo is a label too). */
	private static String status (java.awt.Dialog d)
		{
		// Labels with an icon are dropped and the second remaining label is taken: for labels
		// [logo, installed version, status], filtering leaves [installed version, status] and get
		// (1) gives the status.
		return all (d, JLabel.class).stream().filter (l -> l.getIcon() == null).toList().get (1).getText();
		}

	@Test
	void checkForUpdatesReportsItCouldNotCheck() throws Exception
		{
		// Binding port 0 gets a free port, and closing the socket at once leaves nothing listening
		// there, so a request to that port fails.
		int port;
		try (ServerSocket s = new ServerSocket (0))
			{
			port = s.getLocalPort();
			}
		System.setProperty ("versioncheck.url", "http://localhost:" + port + "/version.txt");
		try
			{
			String[] status = new String[1];
			// the check runs in the background: the dialog is answered once it says what came back
			var done = when (d -> "Check for Updates".equals (d.getTitle()) && !status (d).startsWith ("Checking"), dlg ->
				{
				status[0] = status (dlg);
				((guiDialog) dlg).getButton (guiDialog.CLOSE).doClick();
				});
			menu ("Help", "Check for Updates...");
			await (done);
			assertTrue (status[0].startsWith ("Could not check for updates"), status[0]);
			}
		finally
			{
			System.clearProperty ("versioncheck.url");
			}
		}

	@Test
	void clearLicenseCacheAsksFirstAndKeepsSettingsOnNo()
		{
		TeciProps prefs = TestApp.get().getPrefs();
		String server = prefs.get (MerlinPrefs.KEY_LICENSESERVER_PROP);
		prefs.set (MerlinPrefs.KEY_LICENSESERVER_PROP, "localhost:5053");
		try
			{
			// The confirmation is answered No; the returned handle's text() gives the message that
			// was shown.
			var asked = answerOption (JOptionPane.NO_OPTION);
			menu ("Help", "Clear License Cache...");
			String msg = await (asked).text();
			assertTrue (msg.contains ("clears the cached licenses"), msg);
			// The non-default server set above is still stored, so answering No changed no
			// settings.
			assertEquals ("localhost:5053", prefs.get (MerlinPrefs.KEY_LICENSESERVER_PROP));
			}
		finally
			{
			prefs.set (MerlinPrefs.KEY_LICENSESERVER_PROP, server);
			}
		}

	@Test
	void aboutShowsVersionAndLicence()
		{
		String[] shown = new String[1];
		// This handler matches the About dialog by its class rather than by its title.
		var done = when (evdator.gui.AboutDlg.class, dlg ->
			{
			shown[0] = text (dlg);
			button (dlg, "OK").doClick();
			});
		menu ("Help", "About...");
		await (done);
		String text = shown[0];
		assertTrue (text.contains ("Revision: 2026.2.0715"), text);
		// The licence description is taken from the live licence manager, so the check holds
		// whatever licence state the earlier tests left.
		assertTrue (text.contains (EvdatorLM.getInstance().getDescription()), text);
		assertTrue (text.contains ("GPU Information"), text);
		}
	}
