package evdator.actions;

import evdator.EvdatorApp;
import evdator.Intl;
import evdator.data.EvdatorData;

/** Quits the program; the user may still cancel at the save prompt. */
public class Exit extends AMerlinOp {
	public static final UIHook UI_HOOK = new UIHook(new Exit(), Intl.intl("E&xit,-,Exit the program"));

	@Override
	public void run(EvdatorApp app, EvdatorData md) {
		app.quit(true);
	}
}
