package evdator.actions.geomops;

import java.util.ArrayList;
import java.util.List;

import javax.swing.JOptionPane;

import evdator.EvdatorApp;
import evdator.Intl;
import evdator.actions.ASelectionOp;
import evdator.actions.Delete;
import evdator.actions.UIHook;
import evdator.actions.Undo;
import evdator.data.EvdatorData;
import evdator.data.IMerlinObj;
import evdator.data.schematics.geom.SchematicRoom;
import evdator.util.MerlinUtil;

/**
 * Joins the selected rooms into the first of them. Rooms join only where they touch (share an
 * edge); those that touch none of the others stay as they are.
 */
public class MergeGeom extends ASelectionOp {
	public static final UIHook UI_HOOK = new UIHook(new MergeGeom(), Intl.intl("&Merge Zones,-,Join the selected touching zones into one"));

	public MergeGeom() {
		super(SchematicRoom.class);
	}

	private static List<SchematicRoom> rooms(EvdatorData md) {
		return new ArrayList<>(MerlinUtil.flatten(md.selection.getSelected(IMerlinObj.class), SchematicRoom.class));
	}

	@Override
	protected boolean canRun(EvdatorData md) {
		return rooms(md).size() > 1;
	}

	@Override
	public void run(EvdatorApp app, EvdatorData md) {
		List<SchematicRoom> rest = rooms(md);
		SchematicRoom target = rest.remove(0);
		List<SchematicRoom> merged = new ArrayList<>();
		try (EvdatorData.WriteLock lock = md.lockWrite()) {
			Undo.begin(Intl.intl("Merge Zones"));
			Undo.insertUndoEntry_restoreSelection(md);
			Undo.insertUndoEntry_restore(md, target);
			// a room may touch the target only after another one has joined it
			for (boolean progress = true; progress && !rest.isEmpty(); ) {
				progress = false;
				for (SchematicRoom room : new ArrayList<>(rest))
					if (target.add(room)) {
						rest.remove(room);
						merged.add(room);
						progress = true;
					}
			}
			if (!merged.isEmpty()) {
				Delete.headlessDelete(md, merged, true);
				SchematicRoom.cleanup(md, List.of(target));
				md.selection.set(target);
			}
			Undo.end(md);
		}
		if (!rest.isEmpty())
			JOptionPane.showMessageDialog(app.getActiveFrame(),
				String.format(Intl.intl("%d zone(s) do not touch the others and were not merged."), rest.size()),
				Intl.intl("Merge Zones"), JOptionPane.INFORMATION_MESSAGE);
	}
}
