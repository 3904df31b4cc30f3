/*
 * Opens the modal About dialog over the main frame. It passes the EvdatorLM instance and a
 * supplier of the model view's graphics information.
 */
package evdator.actions;

import evdator.EvdatorApp;
import evdator.EvdatorLM;
import evdator.Intl;
import evdator.data.EvdatorData;
import evdator.gui.AboutDlg;

/** Shows the About dialog (version, licence, graphics card). */
public class AboutAction extends AMerlinOp {
	public static final UIHook UI_HOOK = new UIHook(new AboutAction(), Intl.intl("&About...,-,About this program"));

	@Override
	public void run(EvdatorApp app, EvdatorData md) {
		new AboutDlg(app.getMainFrame(), EvdatorLM.getInstance(), EditPreferences.renderInfo(app)).doModal();
	}
}
