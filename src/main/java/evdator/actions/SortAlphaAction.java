/*
 * Sorts the members of each selected Composite with MerlinUtil.sortByName and records a
 * ReorderGroupOp for each group whose order changed, inside one undo step under the write lock.
 */
package evdator.actions;

import java.util.ArrayList;
import java.util.List;

import evdator.EvdatorApp;
import evdator.Intl;
import evdator.data.Composite;
import evdator.data.EvdatorData;
import evdator.data.IMerlinObj;
import evdator.util.MerlinUtil;

/** Sorts the members of the selected groups by name (numbers in names by value). */
@SuppressWarnings("rawtypes")
public class SortAlphaAction extends ASelectionOp {
	public static final UIHook UI_HOOK = new UIHook(new SortAlphaAction(), Intl.intl("Sort &Alphabetically,-,Sort the members of the selected groups by name"));

	public SortAlphaAction() {
		super(Composite.class);
	}

	@Override
	protected boolean canRun(EvdatorData md) {
		// A group with zero or one member cannot change order, so only a group with two or more
		// members makes the action runnable.
		return md.selection.<Composite>getSelected(Composite.class).stream().anyMatch(c -> c.getMembers().size() > 1);
	}

	@Override
	public void run(EvdatorApp app, EvdatorData md) {
		try (EvdatorData.WriteLock lock = md.lockWrite()) {
			Undo.begin(Intl.intl("Sort Alphabetically"));
			for (Composite<?> group : md.selection.<Composite>getSelected(Composite.class)) {
				List<IMerlinObj> order = new ArrayList<>(group.getMembers());
				List<IMerlinObj> sorted = new ArrayList<>(order);
				sorted.sort(MerlinUtil.sortByName(MerlinUtil::getName));
				// Groups already in sorted order get no entry, so the undo step holds only real
				// changes; for example, members [b, a, c] sort to [a, b, c] and get one reorder
				// entry.
				if (!sorted.equals(order))
					Undo.insertEntry(md, new ReorderGroupOp(group, order, sorted).perform());
			}
			Undo.end(md);
		}
	}
}
