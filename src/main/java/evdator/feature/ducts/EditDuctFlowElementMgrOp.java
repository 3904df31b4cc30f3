package evdator.feature.ducts;

import thunderheadeng.util.GroupedSequence;

import evdator.EvdatorApp;
import evdator.Intl;
import evdator.actions.AMerlinOp;
import evdator.actions.Shortcut;
import evdator.actions.ShortcutInfo;
import evdator.actions.UIHook;
import evdator.data.EvdatorData;
import evdator.feature.comps.IAppMenuItem;
import evdator.feature.comps.IHotkey;

/** Opens the dialog that manages all duct flow elements, from the Model menu or a shortcut. */
public class EditDuctFlowElementMgrOp extends AMerlinOp implements IAppMenuItem, IHotkey<UIHook> {
	private final UIHook d_uiHook = new UIHook(this, Intl.intl("Duct Flow Elements...,-,Edit the duct flow elements"));
	private final Shortcut<UIHook> d_shortcut = new Shortcut<>(new ShortcutInfo("editDuctFlowElements", ShortcutInfo.Category.MODEL), d_uiHook);

	@Override
	public void run(EvdatorApp app, EvdatorData md) {
		showDlg(app, md, null);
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

	@Override
	public void addMenuItems(GroupedSequence root) {
		root.getNode("model").add(32, d_uiHook);
	}

	@Override
	public Shortcut<UIHook> getKeyboardShortcut() {
		return d_shortcut;
	}

	@Override
	public boolean isHeadless() {
		return false;
	}
}
