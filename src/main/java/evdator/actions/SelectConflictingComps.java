/*
 * For each schematic component found by flattening the selection, collects the first element of
 * every pair its getConflicts returns and selects those. The conflict type in each pair is
 * ignored.
 */
package evdator.actions;

import java.util.LinkedHashSet;
import java.util.Set;

import thunderheadeng.util.Pair;

import evdator.EvdatorApp;
import evdator.Intl;
import evdator.data.EvdatorData;
import evdator.data.IMerlinObj;
import evdator.data.schematics.geom.ISchematicComp;
import evdator.util.MerlinUtil;

/** Selects the components that conflict with (e.g. overlap) the selected ones. */
public class SelectConflictingComps extends ASelectionOp {
	public static final UIHook UI_HOOK = new UIHook(new SelectConflictingComps(), Intl.intl("Select &Conflicting,-,Select the components that overlap the selected ones"));

	private static Set<ISchematicComp> conflicts(EvdatorData md) {
		// The LinkedHashSet keeps a component reported by several selected ones only once, in the
		// order in which it was first found.
		Set<ISchematicComp> result = new LinkedHashSet<>();
		for (ISchematicComp comp : MerlinUtil.flatten(md.selection.getSelected(IMerlinObj.class), ISchematicComp.class))
			for (Pair<ISchematicComp, ISchematicComp.ConflictType> c : comp.getConflicts())
				result.add(c.v1);
		return result;
	}

	@Override
	protected boolean canRun(EvdatorData md) {
		// Enabled whenever the flattened selection holds a component; conflicts are not computed
		// here.
		return !MerlinUtil.flatten(md.selection.getSelected(IMerlinObj.class), ISchematicComp.class).isEmpty();
	}

	@Override
	public void run(EvdatorApp app, EvdatorData md) {
		select(md, Intl.intl("Select Conflicting"), conflicts(md));
	}
}
