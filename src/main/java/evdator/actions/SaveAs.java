package evdator.actions;

import evdator.EvdatorApp;
import evdator.Intl;
import evdator.data.EvdatorData;

/** Saves the model to a file the user chooses. */
public class SaveAs extends AMerlinOp {
	public static final UIHook UI_HOOK = new UIHook(new SaveAs(), Intl.intl("Save &As...,-,Save the model to a new file"));

	@Override
	public void run(EvdatorApp app, EvdatorData md) {
		Save.saveToFile(app, md, true);
	}
}
