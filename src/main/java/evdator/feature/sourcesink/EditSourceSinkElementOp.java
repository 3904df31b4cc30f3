package evdator.feature.sourcesink;

import evdator.Intl;
import evdator.actions.EditSelectedOp;

/**
 * Opens the source/sink element dialog on the selected source/sink element, from the context menu, a double click
 * or a shortcut. Enabled while exactly one source/sink element is selected.
 */
public class EditSourceSinkElementOp extends EditSelectedOp<SourceSinkElement> {
	public EditSourceSinkElementOp() {
		super(SourceSinkElement.class, Intl.intl("&Edit Source/Sink Element...,-,Edit the selected source/sink element"), "editSourceSinkElement",
			EditSourceSinkElementMgrOp::showDlg);
	}
}
