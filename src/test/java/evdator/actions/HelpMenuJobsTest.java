package evdator.actions;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.Component;
import java.net.ServerSocket;

import javax.swing.AbstractButton;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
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
	static AbstractButton helpItem (String text)
		{
		JMenuBar bar = TestApp.get().getMainFrame().getJMenuBar();
		JMenu help = bar.getMenu (bar.getMenuCount() - 1);
		for (Component c : help.getMenuComponents())
			if (c instanceof AbstractButton b && text.equals (b.getText()))
				return b;
		throw new AssertionError ("no Help item " + text);
		}

	@Test
	void activationRefusesKeyAndLicenceServer()
		{
		TeciProps prefs = TestApp.get().getPrefs();
		String server = prefs.get (MerlinPrefs.KEY_LICENSESERVER_PROP);
		try
			{
			String[] status = ViewsTestKit.drive (() -> helpItem ("Licensing and Activation...").doClick(), dlg ->
				{
				assertEquals ("Licensing and Activation", dlg.getTitle());
				// fields: licence folder, server, password, activation key; then the status area
				var fields = ViewsTestKit.find (dlg.getContentPane(), JTextComponent.class);
				fields.get (3).setText ("ABCD-1234-EFGH-5678");
				ViewsTestKit.button (dlg.getContentPane(), "Activate").doClick();
				String afterKey = fields.get (4).getText();
				fields.get (1).setText ("localhost:5053");
				ViewsTestKit.button (dlg.getContentPane(), "Check Licence").doClick();
				String afterServer = fields.get (4).getText();
				ViewsTestKit.button (dlg.getContentPane(), "Close").doClick();
				return new String[] { afterKey, afterServer };
				});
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

	@Test
	void checkForUpdatesReportsItCouldNotCheck() throws Exception
		{
		int port;
		try (ServerSocket s = new ServerSocket (0))
			{
			port = s.getLocalPort();
			}
		System.setProperty ("versioncheck.url", "http://localhost:" + port + "/version.txt");
		try
			{
			String status = ViewsTestKit.drive (() -> helpItem ("Check for Updates...").doClick(), dlg ->
				{
				JLabel label = ViewsTestKit.find (dlg.getContentPane(), JLabel.class).get (1);
				// the check runs in the background: ask again until it answered
				if (label.getText().startsWith ("Checking"))
					return null;
				((guiDialog) dlg).getButton (guiDialog.CLOSE).doClick();
				return label.getText();
				});
			assertTrue (status.startsWith ("Could not check for updates"), status);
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
			String msg = ViewsTestKit.drive (() -> helpItem ("Clear License Cache...").doClick(), dlg -> ViewsTestKit.answer (dlg, JOptionPane.NO_OPTION));
			assertTrue (msg.contains ("clears the cached licenses"), msg);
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
		String text = ViewsTestKit.drive (() -> helpItem ("About...").doClick(), dlg ->
			{
			String t = ViewsTestKit.text (dlg.getContentPane());
			ViewsTestKit.button (dlg.getContentPane(), "OK").doClick();
			return t;
			});
		assertTrue (text.contains ("Revision: 2026.2.0715"), text);
		assertTrue (text.contains (EvdatorLM.getInstance().getDescription()), text);
		assertTrue (text.contains ("GPU Information"), text);
		}
	}
