/*
 * Passes every direct child of the model to Visibility.setVisibility, holding the write lock for
 * the whole undo step, so one undo reverts it all.
 */
package evdator.actions;

import java.util.Collections;

import evdator.EvdatorApp;
import evdator.Intl;
import evdator.data.EvdatorData;

/** Shows every object of the model. */
public class ShowAll extends AMerlinOp {
	public static final UIHook UI_HOOK = new UIHook(new ShowAll(), Intl.intl("Show &All,-,Show all objects"));

	@Override
	public void run(EvdatorApp app, EvdatorData md) {
		try (EvdatorData.WriteLock lock = md.lockWrite()) {
			Undo.begin(Intl.intl("Show All"));
			Visibility.setVisibility(md, md.getChildren(), Collections.emptyList(), false);
			Undo.end(md);
		}
	}
}
