/*
 * Turns the ENABLED property of the selected objects on or off, with one instance for each
 * direction. The availability check and the run use the same target list: the selection flattened
 * to the objects that define ENABLED locally. The run changes all targets under a write lock as
 * one undo step.
 */
package evdator.actions;

import java.util.List;

import evdator.EvdatorApp;
import evdator.Intl;
import evdator.data.EvdatorData;
import evdator.data.IMerlinObj;

/** Enables or disables the selected components (the {@link EvdatorData#ENABLED} property). */
public class EnableAction extends ASelectionOp {
	public static final UIHook UI_ENABLE_HOOK = new UIHook(new EnableAction(true), Intl.intl("&Enable,-,Enable the selected objects"));
	public static final UIHook UI_DISABLE_HOOK = new UIHook(new EnableAction(false), Intl.intl("D&isable,-,Disable the selected objects"));

	private final boolean d_enable;

	public EnableAction(boolean enable) {
		d_enable = enable;
	}

	private static List<IMerlinObj> targets(EvdatorData md) {
		return CompElementActions.flattenToLocallyDefined(EvdatorData.ENABLED, md.selection.getSelected(IMerlinObj.class));
	}

	@Override
	protected boolean canRun(EvdatorData md) {
		// offered when at least one selected object is in the other state
		return targets(md).stream().anyMatch(obj -> !Boolean.valueOf(d_enable).equals(obj.get(EvdatorData.ENABLED)));
	}

	@Override
	public void run(EvdatorApp app, EvdatorData md) {
		try (EvdatorData.WriteLock lock = md.lockWrite()) {
			List<IMerlinObj> objs = targets(md);
			Undo.begin(d_enable ? Intl.intl("Enable") : Intl.intl("Disable"));
			// The restore entry is recorded before any value changes, so undo brings back each
			// object's earlier ENABLED value.
			Undo.insertUndoEntry_propRestore(md, objs, EvdatorData.ENABLED);
			for (IMerlinObj obj : objs)
				obj.set(EvdatorData.ENABLED, d_enable);
			Undo.end(md);
		}
	}
}
