package evdator.feature.flowpaths;

import evdator.EvdatorApp;
import evdator.Intl;
import evdator.actions.MenuItemOp;
import evdator.actions.ShortcutInfo;
import evdator.data.EvdatorData;

/** Opens the dialog that manages all flow elements, from the Model menu or a shortcut. */
public class EditFlowElementsMgrOp extends MenuItemOp {
	public EditFlowElementsMgrOp() {
		super("model", 31, Intl.intl("Flow Elements...,-,Edit the flow elements"), "editFlowElements", ShortcutInfo.Category.MODEL,
			(app, md) -> showDlg(app, md, null));
	}

	/**
	 * Shows the manager dialog (modal) on the flow elements of md with init selected; with init null,
	 * the first one is selected.
	 */
	public static void showDlg(EvdatorApp app, EvdatorData md, FlowElement init) {
		FlowElementMgrDlg dlg = new FlowElementMgrDlg(app.getMainFrame(), app, app.getUnitSystem());
		dlg.init(md, new FlowElementManager(md.getComponentData(FlowElementData.GUID)), init);
		dlg.doModal();
	}
}
