package evdator.feature.sourcesink;

import evdator.EvdatorApp;
import evdator.Intl;
import evdator.actions.MenuItemOp;
import evdator.actions.ShortcutInfo;
import evdator.data.EvdatorData;

/** Opens the dialog that manages all source/sink elements, from the Model menu or a shortcut. */
public class EditSourceSinkElementMgrOp extends MenuItemOp {
	public EditSourceSinkElementMgrOp() {
		super("model", 33, Intl.intl("Source/Sink Elements...,-,Edit the source/sink elements"), "editSourceSinkElements", ShortcutInfo.Category.MODEL,
			(app, md) -> showDlg(app, md, null));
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
}
