/* Stand-in for the framework's licence renewal reminder (thunderheadeng.license3): reminds the user
 * when an authorized licence is about to end. */
package thunderheadeng.license3;

import java.awt.Component;
import java.awt.event.ActionEvent;

import javax.swing.Action;
import javax.swing.JOptionPane;

public final class LicensePrompt
	{
	private LicensePrompt()
		{
		}

	/**
	 * Shows a reminder when lm is authorized and ends within warnDays days, offering licenseAction;
	 * onClose (may be null) runs after it.
	 */
	public static void checkRenewPrompt (Component parent, LicenseManager lm, String product, String renewUrl, String message, Action licenseAction, int warnDays, Runnable onClose)
		{
		int days = lm.getDaysLeft();
		if (!lm.isAuthorized() || days < 0 || days > warnDays)
			return;
		String text = String.format ("The %s licence ends in %d days. Renew it at %s.%s", product, days, renewUrl, message == null ? "" : "\n" + message);
		Object[] options = licenseAction == null ? new Object[] {"OK"} : new Object[] {"OK", licenseAction.getValue (Action.NAME)};
		int choice = JOptionPane.showOptionDialog (parent, text, product, JOptionPane.DEFAULT_OPTION, JOptionPane.WARNING_MESSAGE, null, options, options[0]);
		if (choice == 1)
			licenseAction.actionPerformed (new ActionEvent (parent == null ? lm : parent, ActionEvent.ACTION_PERFORMED, "license"));
		if (onClose != null)
			onClose.run();
		}
	}
