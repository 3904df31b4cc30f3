package evdator.feature.flowpaths;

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

/** Opens the dialog that manages all flow elements, from the Model menu or a shortcut. */
public class EditFlowElementsMgrOp extends AMerlinOp implements IAppMenuItem, IHotkey<UIHook> {
	private final UIHook d_uiHook = new UIHook(this, Intl.intl("Flow Elements...,-,Edit the flow elements"));
	private final Shortcut<UIHook> d_shortcut = new Shortcut<>(new ShortcutInfo("editFlowElements", ShortcutInfo.Category.MODEL), d_uiHook);

	@Override
	public void run(EvdatorApp app, EvdatorData md) {
		showDlg(app, md, null);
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

	@Override
	public void addMenuItems(GroupedSequence root) {
		root.getNode("model").add(31, d_uiHook);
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
