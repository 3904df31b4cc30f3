/*
 * Runs the room cleanup on the rooms found by flattening the current selection, as one undoable
 * step. The action is enabled only while that flattening yields at least one room.
 */
package evdator.actions.geomops;

import java.util.ArrayList;
import java.util.List;

import evdator.EvdatorApp;
import evdator.Intl;
import evdator.actions.ASelectionOp;
import evdator.actions.UIHook;
import evdator.actions.Undo;
import evdator.data.EvdatorData;
import evdator.data.IMerlinObj;
import evdator.data.schematics.geom.SchematicRoom;
import evdator.util.MerlinUtil;

/** Removes surplus vertices and edges from the selected rooms' geometry. */
public class CleanupRooms extends ASelectionOp {
	public static final UIHook UI_HOOK = new UIHook(new CleanupRooms(), Intl.intl("&Clean Up Zones,-,Remove surplus vertices from the selected zones"));

	public CleanupRooms() {
		super(SchematicRoom.class);
	}

	@Override
	protected boolean canRun(EvdatorData md) {
		return !MerlinUtil.flatten(md.selection.getSelected(IMerlinObj.class), SchematicRoom.class).isEmpty();
	}

	@Override
	public void run(EvdatorApp app, EvdatorData md) {
		try (EvdatorData.WriteLock lock = md.lockWrite()) {
			// The rooms are copied once, so the set recorded for undo and the set that is cleaned
			// are the same.
			List<SchematicRoom> rooms = new ArrayList<>(MerlinUtil.flatten(md.selection.getSelected(IMerlinObj.class), SchematicRoom.class));
			Undo.begin(Intl.intl("Clean Up Zones"));
			// Recorded before cleanup changes the rooms, so undo can restore their earlier
			// geometry.
			Undo.insertUndoEntry_restore(md, rooms);
			SchematicRoom.cleanup(md, rooms);
			Undo.end(md);
		}
	}
}
