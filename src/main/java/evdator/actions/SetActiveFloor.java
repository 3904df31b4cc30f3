package evdator.actions;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Optional;

import evdator.EvdatorApp;
import evdator.Intl;
import evdator.data.EvdatorData;
import evdator.data.schematics.Floor;
import evdator.data.schematics.FloorComposite;
import evdator.data.schematics.FloorOptions;

/**
 * Makes the selected level the active one. The active level is shown; of the other levels only the
 * one below it stays visible, and only while "show lower level" is on.
 */
public class SetActiveFloor extends ASelectionOp {
	public static final UIHook UI_HOOK = new UIHook(new SetActiveFloor(), Intl.intl("Set &Active Level,-,Make the selected level the active level"));

	public SetActiveFloor() {
		super(Floor.class);
	}

	@Override
	protected boolean canRun(EvdatorData md) {
		return md.selection.getSelectionCount() == 1 && md.selection.isExclusive(Floor.class)
			&& md.selection.getSelected(Floor.class).iterator().next() != md.floors.getActive();
	}

	@Override
	public void run(EvdatorApp app, EvdatorData md) {
		Floor floor = md.selection.getSelected(Floor.class).iterator().next();
		try (EvdatorData.WriteLock lock = md.lockWrite()) {
			Undo.begin(Intl.intl("Set Active Level"));
			setActiveFloor2(md, floor);
			Undo.end(md);
		}
	}

	/** Makes floor the active level and updates the levels' visibility; records undo entries. */
	public static void setActiveFloor2(EvdatorData md, Floor floor) {
		Undo.insertUndoEntry_propRestore(md, md.floors, FloorComposite.ACTIVE_FLOOR);
		md.floors.setActive(floor);
		Optional<Floor> below = md.floorOptions.get(FloorOptions.SHOW_LOWER_FLOOR) ? getFloorBelow(md, floor) : Optional.empty();
		List<Floor> show = new ArrayList<>();
		List<Floor> hide = new ArrayList<>();
		for (Floor f : md.floors.getMembers(Floor.class))
			(f == floor || below.orElse(null) == f ? show : hide).add(f);
		Visibility.setVisibility(md, show, hide, false);
	}

	/** The level directly below floor (next lower working Z), if any. */
	public static Optional<Floor> getFloorBelow(EvdatorData md, Floor floor) {
		if (floor == null)
			return Optional.empty();
		Floor best = null;
		for (Floor f : md.floors.getMembers(Floor.class))
			if (f != floor && f.getWorkingZ().compareTo(floor.getWorkingZ()) < 0
				&& (best == null || f.getWorkingZ().compareTo(best.getWorkingZ()) > 0))
				best = f;
		return Optional.ofNullable(best);
	}

	/** Shows or hides the level below floor; records undo entries. */
	public static void setFloorBelowVisible(EvdatorData md, Floor floor, boolean visible) {
		Optional<Floor> below = getFloorBelow(md, floor);
		if (below.isEmpty())
			return;
		Collection<Floor> one = List.of(below.get());
		Visibility.setVisibility(md, visible ? one : List.of(), visible ? List.of() : one, false);
	}
}
