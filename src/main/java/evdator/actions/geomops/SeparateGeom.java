package evdator.actions.geomops;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import thunderheadeng.util.LinkedIdentityHashMap;

import evdator.EvdatorApp;
import evdator.Intl;
import evdator.actions.ASelectionOp;
import evdator.actions.UIHook;
import evdator.actions.Undo;
import evdator.data.Composite;
import evdator.data.EvdatorData;
import evdator.data.IMerlinObj;
import evdator.data.schematics.geom.SchematicRoom;
import evdator.util.MerlinUtil;

/** Splits rooms made of disjoint pieces into one room per piece. */
public class SeparateGeom extends ASelectionOp {
	public static final UIHook UI_HOOK = new UIHook(new SeparateGeom(), Intl.intl("&Separate Zones,-,Split the selected zones into their disconnected pieces"));

	public SeparateGeom() {
		super(SchematicRoom.class);
	}

	private static Collection<SchematicRoom> rooms(EvdatorData md) {
		return MerlinUtil.flatten(md.selection.getSelected(IMerlinObj.class), SchematicRoom.class);
	}

	@Override
	protected boolean canRun(EvdatorData md) {
		return !rooms(md).isEmpty();
	}

	@Override
	public void run(EvdatorApp app, EvdatorData md) {
		try (EvdatorData.WriteLock lock = md.lockWrite()) {
			Undo.begin(Intl.intl("Separate Zones"));
			List<SchematicRoom> toClean = new ArrayList<>();
			separate(md, rooms(md), toClean::add);
			SchematicRoom.cleanup(md, toClean);
			Undo.end(md);
		}
	}

	/**
	 * Splits each room into its disconnected pieces: the room keeps the largest, the others are
	 * added beside it as new rooms. Records undo entries; every resulting room goes to toClean.
	 *
	 * @return for each room, the rooms it became (itself first)
	 */
	@SuppressWarnings("unchecked")
	public static Map<SchematicRoom, List<SchematicRoom>> separate(EvdatorData md, Collection<? extends SchematicRoom> rooms, Consumer<? super SchematicRoom> toClean) {
		Map<SchematicRoom, List<SchematicRoom>> result = new LinkedIdentityHashMap<>();
		for (SchematicRoom room : rooms) {
			List<SchematicRoom> pieces = room.separate();
			List<SchematicRoom> became = new ArrayList<>();
			became.add(room);
			if (pieces.size() > 1 && md.hierarchy.getParent(room) instanceof Composite<?> parent) {
				Undo.insertUndoEntry_restore(md, room);
				room.setModel(pieces.get(0).getModel());
				for (SchematicRoom piece : pieces.subList(1, pieces.size())) {
					piece.setName(md.roomNameGen.nextName());
					Undo.insertUndoEntry_delete(parent, piece);
					((Composite<IMerlinObj>) parent).add(piece);
					became.add(piece);
				}
			}
			became.forEach(toClean);
			result.put(room, became);
		}
		return result;
	}
}
