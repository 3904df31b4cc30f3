/*
 * Flattens the selection to zones (ISchematicRoom) and selects the union of what each zone's
 * getConnections returns. A selected zone stays selected only if another selected zone lists it as
 * a connection.
 */
package evdator.actions;

import java.util.LinkedHashSet;
import java.util.Set;

import evdator.EvdatorApp;
import evdator.Intl;
import evdator.data.EvdatorData;
import evdator.data.IMerlinObj;
import evdator.data.schematics.ISchematicObj;
import evdator.data.schematics.geom.ISchematicRoom;
import evdator.util.MerlinUtil;

/** Selects the components connected to the selected zones. */
public class SelectSchematicCompsForZone extends ASelectionOp {
	public static final UIHook UI_HOOK = new UIHook(new SelectSchematicCompsForZone(), Intl.intl("Connected Components,-,Select the components connected to the selected zones"));

	private static Set<ISchematicObj> connected(EvdatorData md) {
		// A component connected to two selected zones is listed once, in the order it was first
		// met.
		Set<ISchematicObj> result = new LinkedHashSet<>();
		for (ISchematicRoom zone : MerlinUtil.flatten(md.selection.getSelected(IMerlinObj.class), ISchematicRoom.class))
			result.addAll(zone.getConnections());
		return result;
	}

	@Override
	protected boolean canRun(EvdatorData md) {
		// Enabled whenever a zone is selected, even one with no connections.
		return !MerlinUtil.flatten(md.selection.getSelected(IMerlinObj.class), ISchematicRoom.class).isEmpty();
	}

	@Override
	public void run(EvdatorApp app, EvdatorData md) {
		select(md, Intl.intl("Select Connected Components"), connected(md));
	}
}
