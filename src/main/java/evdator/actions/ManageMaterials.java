package evdator.actions;

import evdator.EvdatorApp;
import evdator.Intl;
import evdator.data.EvdatorData;
import evdator.gui.MaterialDlg;

/** Shows the materials dialog, where materials are created, imported and removed. */
public class ManageMaterials extends AMerlinOp {
	public static final UIHook UI_HOOK = new UIHook(new ManageMaterials(), Intl.intl("&Materials...,-,Manage the model's materials"));

	@Override
	public void run(EvdatorApp app, EvdatorData md) {
		new MaterialDlg(app.getMainFrame(), md.materials, null, false).doModal();
	}
}
