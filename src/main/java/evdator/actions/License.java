/*
 * Opens the modal licensing and activation dialog over the main window, working on the licence
 * manager returned by getInstance.
 */
package evdator.actions;

import evdator.EvdatorApp;
import evdator.EvdatorLM;
import evdator.Intl;
import evdator.data.EvdatorData;
import evdator.gui.ActivationDlg;

/** Shows the licensing and activation dialog. */
public class License extends AMerlinOp {
	public static final UIHook UI_HOOK = new UIHook(new License(), Intl.intl("&Licensing and Activation...,-,Manage the program's licence"));

	@Override
	public void run(EvdatorApp app, EvdatorData md) {
		new ActivationDlg(app.getMainFrame(), EvdatorLM.getInstance()).doModal();
	}
}
