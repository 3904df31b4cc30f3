/* Stand-in for the framework's update check (thunderheadeng.util), kept plain: the newest version is
   read as text ("version" on the first line, an optional download address on the second) from the
   address in the system property "versioncheck.url", which defaults to a server on this machine.
   When that cannot be reached the check reports that it could not check; it never goes further. */
package thunderheadeng.util;

import java.awt.BorderLayout;
import java.awt.Window;
import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.URI;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.CompletableFuture;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Supplier;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

import thunderheadeng.Intl;
import thunderheadeng.gui.guiDialog;
import thunderheadeng.license3.LicenseManager;

public final class VersionUtil
	{
	public static final String URL_PROPERTY = "versioncheck.url";
	public static final String DEFAULT_URL = "http://localhost:47931/version.txt";
	private static final int TIMEOUT_MS = 3000;

	private VersionUtil()
		{
		}

	/** What a version check found. */
	public interface IVersionSource
		{
		/** The newest version offered, or null when the check failed. */
		String getLatestVersion();

		/** Where the newest version can be had, or null. */
		String getDownloadUrl();

		/** Why the check failed, or null when it worked. */
		String getError();
		}

	private record Result (String getLatestVersion, String getDownloadUrl, String getError) implements IVersionSource
		{
		}

	/** Checks, when called, for the newest version of the licensed product. */
	public static Supplier<IVersionSource> getVersionSupplier (LicenseManager lm)
		{
		String product = lm != null ? lm.getProduct() : "";
		return () -> fetch (System.getProperty (URL_PROPERTY, DEFAULT_URL), product);
		}

	private static IVersionSource fetch (String address, String product)
		{
		try
			{
			String query = (address.contains ("?") ? "&" : "?") + "product=" + URLEncoder.encode (product, StandardCharsets.UTF_8);
			URLConnection con = URI.create (address + query).toURL().openConnection();
			con.setConnectTimeout (TIMEOUT_MS);
			con.setReadTimeout (TIMEOUT_MS);
			try (BufferedReader in = new BufferedReader (new InputStreamReader (con.getInputStream(), StandardCharsets.UTF_8)))
				{
				String version = in.readLine();
				String url = in.readLine();
				if (version == null || version.isBlank())
					return new Result (null, null, Intl.intl ("The update service gave no version."));
				new RevisionToInt (version);
				return new Result (version.trim(), url == null || url.isBlank() ? null : url.trim(), null);
				}
			}
		catch (Exception e)
			{
			return new Result (null, null, String.format (Intl.intl ("Could not check for updates (%s)."), e.getMessage() != null ? e.getMessage() : e.toString()));
			}
		}

	/** True if latest is a later revision than current. */
	public static boolean isNewer (String latest, String current)
		{
		return latest != null && new RevisionToInt (latest).compareTo (new RevisionToInt (current)) > 0;
		}

	/**
	 * If the preferences ask for it, checks in the background and, when a newer version than the
	 * one the user chose to skip is found, shows the dialog newDialog makes; what the user then
	 * chooses for checking at start-up goes to setCheckOnStartup. Failed checks are not shown.
	 */
	public static void checkForUpdatesOnStartup (String appName, TeciProps prefs, TypedProp<Boolean> checkOnStartupProp,
		TypedProp<Boolean> skipProp, TypedProp<String> skipVersionProp, Supplier<? extends IVersionSource> supplier,
		Function<IVersionSource,? extends CheckForUpdatesDlg> newDialog, Consumer<Boolean> setCheckOnStartup)
		{
		if (!Boolean.TRUE.equals (prefs.get (checkOnStartupProp)))
			return;
		CompletableFuture.supplyAsync (supplier).thenAccept (src -> SwingUtilities.invokeLater (() ->
			{
			if (src.getError() != null)
				return;
			boolean skipped = Boolean.TRUE.equals (prefs.get (skipProp)) && src.getLatestVersion().equals (prefs.get (skipVersionProp));
			if (skipped)
				return;
			CheckForUpdatesDlg dlg = newDialog.apply (src);
			if (!dlg.isUpdateAvailable())
				{
				dlg.dispose();
				return;
				}
			dlg.setTitle (appName + " - " + dlg.getTitle());
			dlg.doModal();
			setCheckOnStartup.accept (dlg.isCheckOnStartup());
			}));
		}

	/** Shows the result of a version check, with a way to check again or skip the offered version. */
	public static class CheckForUpdatesDlg extends guiDialog
		{
		private static final long serialVersionUID = 1L;

		private final String d_current;
		private final transient Supplier<? extends IVersionSource> d_recheck;
		private final transient Consumer<String> d_onSkip;
		private final JLabel d_status = new JLabel();
		private final JLabel d_download = new JLabel();
		private final JButton d_checkAgain = new JButton (Intl.intl ("Check Again"));
		private final JButton d_skip = new JButton (Intl.intl ("Skip This Version"));
		private final JCheckBox d_checkOnStart = new JCheckBox (Intl.intl ("Check for updates at start-up"), true);
		private transient IVersionSource d_result;

		public CheckForUpdatesDlg (Window owner, CompletableFuture<IVersionSource> source, boolean isCheckOnStart, Icon icon,
			Supplier<? extends IVersionSource> recheck, String currentVersion, Consumer<String> onSkipVersion)
			{
			super (owner, Intl.intl ("Check for Updates"), CLOSE);
			d_current = currentVersion;
			d_recheck = recheck;
			d_onSkip = onSkipVersion;
			JPanel text = new JPanel();
			text.setLayout (new BoxLayout (text, BoxLayout.Y_AXIS));
			text.add (new JLabel (String.format (Intl.intl ("Installed version: %s"), currentVersion)));
			text.add (Box.createVerticalStrut (6));
			text.add (d_status);
			text.add (d_download);
			text.add (Box.createVerticalStrut (6));
			text.add (d_checkOnStart);
			d_checkOnStart.setVisible (isCheckOnStart);
			JPanel pane = new JPanel (new BorderLayout (12, 0));
			pane.setBorder (BorderFactory.createEmptyBorder (6, 6, 6, 6));
			if (icon != null)
				pane.add (new JLabel (icon), BorderLayout.WEST);
			pane.add (text, BorderLayout.CENTER);
			setDialogComponent (pane);
			d_checkAgain.addActionListener (e -> check (CompletableFuture.supplyAsync (d_recheck)));
			d_skip.addActionListener (e ->
				{
				d_onSkip.accept (d_result.getLatestVersion());
				getButton (CLOSE).doClick();
				});
			getActionPanel().add (d_checkAgain, 0);
			getActionPanel().add (d_skip, 1);
			if (source.isDone())
				show (source.join());
			else
				check (source);
			}

		private void check (CompletableFuture<? extends IVersionSource> source)
			{
			d_result = null;
			d_status.setText (Intl.intl ("Checking for updates..."));
			d_download.setText ("");
			d_checkAgain.setEnabled (false);
			d_skip.setEnabled (false);
			source.thenAccept (src -> SwingUtilities.invokeLater (() -> show (src)));
			}

		private void show (IVersionSource src)
			{
			d_result = src;
			d_checkAgain.setEnabled (true);
			boolean newer = isUpdateAvailable();
			d_skip.setEnabled (newer);
			if (src.getError() != null)
				d_status.setText (src.getError());
			else if (newer)
				d_status.setText (String.format (Intl.intl ("Version %s is available."), src.getLatestVersion()));
			else
				d_status.setText (Intl.intl ("You have the newest version."));
			d_download.setText (newer && src.getDownloadUrl() != null ? src.getDownloadUrl() : "");
			pack();
			}

		/** True once a check found a version newer than the installed one. */
		public boolean isUpdateAvailable()
			{
			return d_result != null && d_result.getError() == null && isNewer (d_result.getLatestVersion(), d_current);
			}

		public boolean isCheckOnStartup()
			{
			return d_checkOnStart.isSelected();
			}
		}
	}
