/*
 * Hides the selected objects as one undo step. visTargets gives the selected objects that can be
 * shown or hidden; this action and the show-only action use it to decide availability and what to
 * change.
 */
package evdator.actions;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

import evdator.EvdatorApp;
import evdator.Intl;
import evdator.data.EvdatorData;
import evdator.data.IMerlinObj;

/** Hides the selected objects. */
public class Hide extends ASelectionOp {
	public static final UIHook UI_HOOK = new UIHook(new Hide(), Intl.intl("&Hide,H,Hide the selected objects"));

	/** The selected objects that show or hide (directly or through their members). */
	static Set<IMerlinObj> visTargets(EvdatorData md) {
		Set<IMerlinObj> sel = new LinkedHashSet<>(md.selection.<IMerlinObj>getSelected(IMerlinObj.class));
		// Objects flattening to nothing that defines VISIBILITY are dropped; the set keeps
		// selection order without duplicates.
		sel.removeIf(obj -> CompElementActions.flattenToLocallyDefined(EvdatorData.VISIBILITY, Collections.singleton(obj)).isEmpty());
		return sel;
	}

	@Override
	protected boolean canRun(EvdatorData md) {
		return !visTargets(md).isEmpty();
	}

	@Override
	public void run(EvdatorApp app, EvdatorData md) {
		try (EvdatorData.WriteLock lock = md.lockWrite()) {
			Undo.begin(Intl.intl("Hide"));
			Visibility.setVisibility(md, Collections.emptyList(), visTargets(md), true);
			Undo.end(md);
		}
	}
}
