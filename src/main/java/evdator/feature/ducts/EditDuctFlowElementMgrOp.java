package evdator.feature.ducts;

import evdator.EvdatorApp;
import evdator.Intl;
import evdator.actions.MenuItemOp;
import evdator.actions.ShortcutInfo;
import evdator.data.EvdatorData;

/** Opens the dialog that manages all duct flow elements, from the Model menu or a shortcut. */
public class EditDuctFlowElementMgrOp extends MenuItemOp {
	public EditDuctFlowElementMgrOp() {
		super("model", 32, Intl.intl("Duct Flow Elements...,-,Edit the duct flow elements"), "editDuctFlowElements", ShortcutInfo.Category.MODEL,
			(app, md) -> showDlg(app, md, null));
	}

	/**
	 * Shows the manager dialog (modal) on the duct flow elements of md with init selected; with init null,
	 * the first one is selected.
	 */
	public static void showDlg(EvdatorApp app, EvdatorData md, DuctFlowElement init) {
		DuctFlowElementMgrDlg dlg = new DuctFlowElementMgrDlg(app.getMainFrame(), app, app.getUnitSystem());
		dlg.init(md, new DuctFlowElementManager(md.getComponentData(DuctFlowElementData.GUID)), init);
		dlg.doModal();
	}
}
