package evdator.feature.ducts;

import evdator.Intl;
import evdator.actions.EditSelectedOp;

/**
 * Opens the duct flow element dialog on the selected duct flow element, from the context menu, a double click
 * or a shortcut. Enabled while exactly one duct flow element is selected.
 */
public class EditDuctFlowElementOp extends EditSelectedOp<DuctFlowElement> {
	public EditDuctFlowElementOp() {
		super(DuctFlowElement.class, Intl.intl("&Edit Duct Flow Element...,-,Edit the selected duct flow element"), "editDuctFlowElement",
			EditDuctFlowElementMgrOp::showDlg);
	}
}
