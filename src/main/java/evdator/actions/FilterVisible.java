package evdator.actions;

import evdator.EvdatorApp;
import evdator.Intl;
import evdator.data.EvdatorData;

/** Shows only the selected objects: everything else is hidden. */
public class FilterVisible extends ASelectionOp {
	public static final UIHook UI_HOOK = new UIHook(new FilterVisible(), Intl.intl("Show &Only Selected,-,Hide everything except the selected objects"));

	@Override
	protected boolean canRun(EvdatorData md) {
		return !Hide.visTargets(md).isEmpty();
	}

	@Override
	public void run(EvdatorApp app, EvdatorData md) {
		try (EvdatorData.WriteLock lock = md.lockWrite()) {
			Undo.begin(Intl.intl("Show Only Selected"));
			// with hideFirst, the selected objects (and groups holding them) end up shown
			Visibility.setVisibility(md, Hide.visTargets(md), md.getChildren(), true);
			Undo.end(md);
		}
	}
}
