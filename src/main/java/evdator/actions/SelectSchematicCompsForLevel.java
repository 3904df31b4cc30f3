/*
 * For each level in the deep selection, gathers the schematic components among that level's deep
 * members and selects them all. The action is enabled while any level is deep-selected.
 */
package evdator.actions;

import java.util.LinkedHashSet;
import java.util.Set;

import evdator.EvdatorApp;
import evdator.Intl;
import evdator.data.EvdatorData;
import evdator.data.IMerlinObj;
import evdator.data.schematics.Floor;
import evdator.data.schematics.geom.ISchematicComp;

/** Selects the zones and other schematic components on the selected levels. */
public class SelectSchematicCompsForLevel extends ASelectionOp {
	public static final UIHook UI_HOOK = new UIHook(new SelectSchematicCompsForLevel(), Intl.intl("Zones,-,Select the zones within the selected levels"));

	public SelectSchematicCompsForLevel() {
		super(Floor.class);
	}

	@Override
	protected boolean canRun(EvdatorData md) {
		return !md.selection.isDeepEmpty(Floor.class);
	}

	@Override
	public void run(EvdatorApp app, EvdatorData md) {
		// The LinkedHashSet removes repeats and keeps level order, then member order within each
		// level.
		Set<IMerlinObj> comps = new LinkedHashSet<>();
		for (Floor floor : md.selection.<Floor>getDeepSelected(Floor.class))
			comps.addAll(floor.getDeepMembers(ISchematicComp.class));
		select(md, Intl.intl("Select Zones within Level"), comps);
	}
}
