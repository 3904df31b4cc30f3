/*
 * Empties the selection as one undo step through ASelectionOp.select. The base class enables the
 * operation only while something is selected and asks again on selection changes.
 */
package evdator.actions;

import java.util.Collections;

import evdator.EvdatorApp;
import evdator.Intl;
import evdator.data.EvdatorData;

/** Empties the selection. */
public class ClearSelection extends ASelectionOp {
	public static final UIHook UI_HOOK = new UIHook(new ClearSelection(), Intl.intl("Clear Selection,-,Deselect all objects"));

	@Override
	protected boolean canRun(EvdatorData md) {
		return !md.selection.isEmpty();
	}

	@Override
	public void run(EvdatorApp app, EvdatorData md) {
		select(md, Intl.intl("Clear Selection"), Collections.emptyList());
	}
}
