/*
 * Makes the objects that Hide.visTargets picks from the model visible, inside a write lock and one
 * undo step; canRun is true only while that list is non-empty.
 */
package evdator.actions;

import java.util.Collections;

import evdator.EvdatorApp;
import evdator.Intl;
import evdator.data.EvdatorData;

/** Shows the selected objects. */
public class Show extends ASelectionOp {
	public static final UIHook UI_HOOK = new UIHook(new Show(), Intl.intl("&Show,-,Show the selected objects"));

	@Override
	protected boolean canRun(EvdatorData md) {
		return !Hide.visTargets(md).isEmpty();
	}

	@Override
	public void run(EvdatorApp app, EvdatorData md) {
		// Undo.begin and Undo.end both run while the write lock is held, so the change is recorded
		// as a single undo step.
		try (EvdatorData.WriteLock lock = md.lockWrite()) {
			Undo.begin(Intl.intl("Show"));
			Visibility.setVisibility(md, Hide.visTargets(md), Collections.emptyList(), true);
			Undo.end(md);
		}
	}
}
