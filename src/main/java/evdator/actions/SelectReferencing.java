/*
 * Finds the objects whose references point at a selected object and selects them. Objects that are
 * themselves selected are left out, and so are those whose entry point says they should not show
 * in referencing lists.
 */
package evdator.actions;

import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.LinkedHashSet;
import java.util.Set;

import evdator.EntryPointFactory;
import evdator.EvdatorApp;
import evdator.Intl;
import evdator.data.EvdatorData;
import evdator.data.IMerlinObj;
import evdator.util.Dependencies;

/** Selects the objects that refer to (depend on) the selected objects. */
public class SelectReferencing extends ASelectionOp {
	public static final UIHook UI_HOOK = new UIHook(new SelectReferencing(), Intl.intl("Select &Referencing Objects,-,Select the objects that refer to the selected objects"));

	/** The objects, not themselves selected, that refer to a selected object; in model order. */
	static Set<IMerlinObj> referencing(EvdatorData md) {
		// An identity set, so the filter passed to getObjReferences matches the selected instances
		// themselves, not other objects that are equal to them.
		Set<Object> sel = Collections.newSetFromMap(new IdentityHashMap<>());
		sel.addAll(md.selection.getSelected(IMerlinObj.class));
		Set<IMerlinObj> result = new LinkedHashSet<>();
		Dependencies.getObjReferences(md, sel::contains, (src, link, target) -> {
			IMerlinObj obj = src;
			// A referencing object that is itself selected is skipped, so selecting two objects
			// that only refer to each other selects nothing.
			if (!sel.contains(obj) && EntryPointFactory.get(obj).canShowInReferencingLists(md, obj))
				result.add(obj);
		});
		return result;
	}

	@Override
	protected boolean canRun(EvdatorData md) {
		return !md.selection.isEmpty();
	}

	@Override
	public void run(EvdatorApp app, EvdatorData md) {
		select(md, Intl.intl("Select Referencing Objects"), referencing(md));
	}
}
