/*
 * Selects, for each selected object, the direct children that the model hierarchy gives, one level
 * down only; children that are not model objects are skipped.
 */
package evdator.actions;

import java.util.LinkedHashSet;
import java.util.Set;

import evdator.EvdatorApp;
import evdator.Intl;
import evdator.data.EvdatorData;
import evdator.data.IMerlinObj;

/** Replaces the selected objects by their direct sub-items. */
public class SelectSubitems extends ASelectionOp {
	public static final UIHook UI_HOOK = new UIHook(new SelectSubitems(), Intl.intl("Select &Subitems,-,Select the items that make up the selected objects"));

	private static Set<IMerlinObj> subitems(EvdatorData md) {
		// A child shared by two selected objects is kept once, in the order it was first reached.
		Set<IMerlinObj> items = new LinkedHashSet<>();
		for (IMerlinObj obj : md.selection.<IMerlinObj>getSelected(IMerlinObj.class))
			for (Object child : md.hierarchy.getChildren(obj))
				if (child instanceof IMerlinObj c)
					items.add(c);
		return items;
	}

	@Override
	protected boolean canRun(EvdatorData md) {
		// Disabled when no selected object has a child that is a model object.
		return !subitems(md).isEmpty();
	}

	@Override
	public void run(EvdatorApp app, EvdatorData md) {
		select(md, Intl.intl("Select Subitems"), subitems(md));
	}
}
