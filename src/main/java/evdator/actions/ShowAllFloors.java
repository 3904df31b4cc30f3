/*
 * Passes each Floor member of the model's level list to Visibility.setVisibility inside the write
 * lock and a single undo step, so all levels are shown together and undone together.
 */
package evdator.actions;

import java.util.List;

import evdator.EvdatorApp;
import evdator.Intl;
import evdator.data.EvdatorData;
import evdator.data.schematics.Floor;

/** Shows every level. */
public class ShowAllFloors extends AMerlinOp {
	public static final UIHook UI_HOOK = new UIHook(new ShowAllFloors(), Intl.intl("Show All &Levels,-,Show all levels"));

	@Override
	public void run(EvdatorApp app, EvdatorData md) {
		try (EvdatorData.WriteLock lock = md.lockWrite()) {
			Undo.begin(Intl.intl("Show All Levels"));
			Visibility.setVisibility(md, md.floors.getMembers(Floor.class), List.of(), false);
			Undo.end(md);
		}
	}
}
