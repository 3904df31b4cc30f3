package evdator.feature.flowpaths;

import evdator.Intl;
import evdator.actions.EditSelectedOp;

/**
 * Opens the flow element dialog on the selected flow element, from the context menu, a double click
 * or a shortcut. Enabled while exactly one flow element is selected.
 */
public class EditFlowElementOp extends EditSelectedOp<FlowElement> {
	public EditFlowElementOp() {
		super(FlowElement.class, Intl.intl("&Edit Flow Element...,-,Edit the selected flow element"), "editFlowElement",
			EditFlowElementsMgrOp::showDlg);
	}
}
