package evdator.feature.sourcesink;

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

/** Opens the dialog that manages all source/sink elements, from the Model menu or a shortcut. */
public class EditSourceSinkElementMgrOp extends AMerlinOp implements IAppMenuItem, IHotkey<UIHook> {
	private final UIHook d_uiHook = new UIHook(this, Intl.intl("Source/Sink Elements...,-,Edit the source/sink elements"));
	private final Shortcut<UIHook> d_shortcut = new Shortcut<>(new ShortcutInfo("editSourceSinkElements", ShortcutInfo.Category.MODEL), d_uiHook);

	@Override
	public void run(EvdatorApp app, EvdatorData md) {
		showDlg(app, md, null);
	}

	/**
	 * Shows the manager dialog (modal) on the source/sink elements of md with init selected; with init null,
	 * the first one is selected.
	 */
	public static void showDlg(EvdatorApp app, EvdatorData md, SourceSinkElement init) {
		SourceSinkElementMgrDlg dlg = new SourceSinkElementMgrDlg(app.getMainFrame(), app, app.getUnitSystem());
		dlg.init(md, new SourceSinkElementManager(md.getComponentData(SourceSinkElementData.GUID)), init);
		dlg.doModal();
	}

	@Override
	public void addMenuItems(GroupedSequence root) {
		root.getNode("model").add(33, d_uiHook);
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
