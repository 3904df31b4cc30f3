/*
 * Takes the selected objects that FloorSortActions counts as sortable components and reassigns
 * them among all the model's levels with resortComponents, under the write lock in a single undo
 * step.
 */
package evdator.actions;

import java.util.Collection;

import evdator.EvdatorApp;
import evdator.Intl;
import evdator.data.EvdatorData;
import evdator.data.IMerlinObj;
import evdator.data.schematics.Floor;
import evdator.data.schematics.geom.ISchematicComp;

/** Moves the selected components onto the levels their elevation falls in. */
public class SortByFloor extends ASelectionOp {
	public static final UIHook UI_HOOK = new UIHook(new SortByFloor(), Intl.intl("Sort by &Level,-,Move the selected components to the levels they lie on"));

	/**
	 * canRun and run share this lookup, so the action is runnable exactly when run would have
	 * components to move.
	 */
	private static Collection<ISchematicComp> comps(EvdatorData md) {
		return FloorSortActions.getSortableObjs(md, md.selection.getSelected(IMerlinObj.class));
	}

	@Override
	protected boolean canRun(EvdatorData md) {
		return !comps(md).isEmpty();
	}

	@Override
	public void run(EvdatorApp app, EvdatorData md) {
		try (EvdatorData.WriteLock lock = md.lockWrite()) {
			Collection<ISchematicComp> comps = comps(md);
			Undo.begin(Intl.intl("Sort by Level"));
			FloorSortActions.resortComponents(md, comps, md.floors.getMembers(Floor.class));
			Undo.end(md);
		}
	}
}
