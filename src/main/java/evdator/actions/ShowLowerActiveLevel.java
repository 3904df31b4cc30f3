/*
 * Flips the model's SHOW_LOWER_FLOOR option and applies the new value to the level below the
 * active one, all in one undo step under the write lock.
 */
package evdator.actions;

import evdator.EvdatorApp;
import evdator.Intl;
import evdator.data.EvdatorData;
import evdator.data.schematics.FloorOptions;

/** Switches the "show lower level" option and shows or hides the level below the active one. */
public class ShowLowerActiveLevel extends AMerlinOp {
	public static final UIHook UI_HOOK = new UIHook(new ShowLowerActiveLevel(), Intl.intl("Show &Lower Level,-,Show or hide the level below the active level"));

	@Override
	public void run(EvdatorApp app, EvdatorData md) {
		try (EvdatorData.WriteLock lock = md.lockWrite()) {
			boolean show = !md.floorOptions.get(FloorOptions.SHOW_LOWER_FLOOR);
			Undo.begin(Intl.intl("Show Lower Level"));
			// The option set is recorded for restore before it is changed, so undoing this step
			// puts back the old flag.
			Undo.insertUndoEntry_restore(md, md.floorOptions);
			md.floorOptions.set(FloorOptions.SHOW_LOWER_FLOOR, show);
			SetActiveFloor.setFloorBelowVisible(md, md.floors.getActive(), show);
			Undo.end(md);
		}
	}
}
