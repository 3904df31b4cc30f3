/*
 * Walks the selected objects recursively, descending into each Composite through its members. It
 * selects every non-group object reached, each once, in the order it is first met.
 */
package evdator.actions;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import evdator.EvdatorApp;
import evdator.Intl;
import evdator.data.Composite;
import evdator.data.EvdatorData;
import evdator.data.IMerlinObj;

/** Replaces the selected groups by all the objects in them that are not groups themselves. */
public class SelectNonGroupDescendents extends ASelectionOp {
	public static final UIHook UI_HOOK = new UIHook(new SelectNonGroupDescendents(), Intl.intl("Select &Objects in Group,-,Select all non-group objects within the selected groups"));

	public SelectNonGroupDescendents() {
		super(Composite.class);
	}

	@Override
	protected boolean canRun(EvdatorData md) {
		return !md.selection.isEmpty(Composite.class);
	}

	@Override
	public void run(EvdatorApp app, EvdatorData md) {
		List<IMerlinObj> leaves = new ArrayList<>();
		collect(md.selection.getSelected(IMerlinObj.class), leaves);
		select(md, Intl.intl("Select Objects in Group"), leaves);
	}

	/**
	 * Depth-first, so a nested group's members come right where that group stands among its
	 * siblings. Repeats are checked with List.contains, a linear scan per object, so an object
	 * reached through two groups is listed once.
	 */
	private static void collect(Collection<?> objs, List<IMerlinObj> leaves) {
		for (Object o : objs)
			if (o instanceof Composite<?> group)
				collect(group.getMembers(), leaves);
			else if (o instanceof IMerlinObj obj && !leaves.contains(obj))
				leaves.add(obj);
	}
}
