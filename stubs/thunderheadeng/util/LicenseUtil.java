/* Stand-in for the framework's licence helpers (thunderheadeng.util): clearing the licence cache asks
   the user to confirm, closes the licence manager and lets the caller reset its licence settings.
   It never creates, stores or passes a licence. */
package thunderheadeng.util;

import javax.swing.JOptionPane;

import thunderheadeng.Intl;
import thunderheadeng.gui.Application;
import thunderheadeng.license3.LicenseManager;

public final class LicenseUtil
	{
	private LicenseUtil()
		{
		}

	/** Returns true if the user confirmed and the cache was cleared (clearPrefs then ran). */
	public static boolean clearLicenseCache (Application app, LicenseManager lm, Runnable clearPrefs)
		{
		int answer = JOptionPane.showConfirmDialog (app != null ? app.getMainFrame() : null,
			Intl.intl ("This clears the cached licenses and the license settings. Continue?"),
			Intl.intl ("Clear License Cache"), JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE);
		if (answer != JOptionPane.YES_OPTION)
			return false;
		if (lm != null)
			lm.closeLM();
		clearPrefs.run();
		return true;
		}
	}
