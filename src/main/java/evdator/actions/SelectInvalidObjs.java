/*
 * Two menu entries share this class, one per error level. Each flattens the selection, asks every
 * object's entry point for its errors, and selects the objects that carry at least one error of
 * that level themselves.
 */
package evdator.actions;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import evdator.EntryPointFactory;
import evdator.EvdatorApp;
import evdator.Intl;
import evdator.data.EvdatorData;
import evdator.data.IMerlinObj;
import evdator.data.schematics.SimError;
import evdator.util.MerlinUtil;

/** Selects the objects, among the selected ones and their members, that have errors of a level. */
public class SelectInvalidObjs extends ASelectionOp {
	public static final UIHook CRITICAL_HOOK = new UIHook(new SelectInvalidObjs(SimError.Level.CRITICAL), Intl.intl("Select Objects with &Errors,-,Select the objects with critical errors"));
	public static final UIHook MODERATE_HOOK = new UIHook(new SelectInvalidObjs(SimError.Level.MODERATE), Intl.intl("Select Objects with &Warnings,-,Select the objects with warnings"));

	/**
	 * The level is matched exactly; errors of any other level do not count.
	 */
	private final SimError.Level d_level;

	public SelectInvalidObjs(SimError.Level level) {
		d_level = level;
	}

	private List<IMerlinObj> invalid(EvdatorData md) {
		List<IMerlinObj> result = new ArrayList<>();
		// Flattening brings group members into the check, so a group and each of its members are
		// tested on their own errors separately.
		Collection<IMerlinObj> objs = MerlinUtil.flatten(md.selection.getSelected(IMerlinObj.class), IMerlinObj.class);
		for (IMerlinObj obj : objs)
			// an object's own errors; those of its members come wrapped (CompositeSimError) and count for the members
			if (EntryPointFactory.get(obj).tvEntryPoint.getErrors(md, obj).stream()
				.anyMatch(e -> !(e instanceof EntryPointFactory.CompositeSimError) && ((SimError) e).level == d_level))
				result.add(obj);
		return result;
	}

	@Override
	protected boolean canRun(EvdatorData md) {
		// A null level keeps the action disabled; otherwise it is enabled only when at least one
		// object qualifies.
		return d_level != null && !invalid(md).isEmpty();
	}

	@Override
	public void run(EvdatorApp app, EvdatorData md) {
		select(md, Intl.intl("Select Invalid Objects"), invalid(md));
	}
}
