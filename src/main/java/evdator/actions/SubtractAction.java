package evdator.actions;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Set;
import java.util.function.Consumer;

import thunderheadeng.geometry.AABox;

import evdator.EvdatorApp;
import evdator.data.EvdatorData;
import evdator.data.schematics.geom.SchematicRoom;

/**
 * Cuts the area of rooms out of the other rooms of the model they overlap. Rooms left without any
 * face are deleted. Must run inside an undo step.
 */
public class SubtractAction {
	private static final double TOL = 1e-6;

	public static void subtract(EvdatorApp app, EvdatorData md, int options, Consumer<? super SchematicRoom> toClean, SchematicRoom... subtractors) {
		subtract(app, md, options, toClean, Arrays.asList(subtractors));
	}

	/**
	 * Subtracts each room of subtractors from every other room it shares faces with; each changed
	 * room goes to toClean. options (bit 1: the subtracting rooms were moved without scaling) is
	 * informational.
	 */
	public static void subtract(EvdatorApp app, EvdatorData md, int options, Consumer<? super SchematicRoom> toClean, Collection<? extends SchematicRoom> subtractors) {
		if (subtractors.isEmpty())
			return;
		Set<SchematicRoom> subs = Collections.newSetFromMap(new IdentityHashMap<>());
		subs.addAll(subtractors);
		Collection<SchematicRoom> rooms = md.floors.getDeepMembers(SchematicRoom.class);
		Set<SchematicRoom> recorded = Collections.newSetFromMap(new IdentityHashMap<>());
		List<SchematicRoom> emptied = new ArrayList<>();
		for (SchematicRoom sub : subtractors) {
			AABox subBounds = sub.getBounds();
			for (SchematicRoom room : rooms) {
				if (subs.contains(room) || emptied.contains(room) || !room.getBounds().intersects(subBounds, TOL))
					continue;
				if (room.haveCommonFaces(sub.getModel(), false).isEmpty())
					continue;
				if (recorded.add(room))
					Undo.insertUndoEntry_restore(md, room);
				if (room.sub(sub)) {
					if (room.getModel().getFaces().isEmpty())
						emptied.add(room);
					else
						toClean.accept(room);
				}
			}
		}
		if (!emptied.isEmpty())
			Delete.headlessDelete(md, emptied, true);
	}
}
