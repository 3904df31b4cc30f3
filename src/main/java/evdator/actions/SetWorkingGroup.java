package evdator.actions;

import evdator.data.EvdatorData;
import evdator.data.GeomComposite;
import evdator.data.IMerlinObj;
import evdator.data.schematics.Floor;

/** Sets the group of a level that new drawings go into. */
public class SetWorkingGroup {
	/** Makes group the working group of floor (null: the level itself); records an undo entry. */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	public static void setWorkingGroup(EvdatorData md, Floor floor, GeomComposite group) {
		if (floor == null || floor.getWorkingGeomGroup() == group)
			return;
		Undo.insertUndoEntry_propRestore(md, floor, Floor.WORKING_GROUP);
		floor.setWorkingGeomGroup((GeomComposite<IMerlinObj>) group);
	}
}
