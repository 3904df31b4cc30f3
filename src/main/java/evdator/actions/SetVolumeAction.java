/*
 * Shows one dialog seeded from the first selected zone, then applies its answer to every
 * SchematicRoom in the flattened selection inside one undo step. Both volume properties of each
 * room are saved beforehand so that undo restores them.
 */
package evdator.actions;

import java.util.Collection;

import thunderheadeng.gui.GridBagHelper;
import thunderheadeng.gui.LinkStatus;
import thunderheadeng.gui.guiCheckBox;
import thunderheadeng.gui.guiDialog;
import thunderheadeng.units.UnitDouble;

import evdator.EvdatorApp;
import evdator.Intl;
import evdator.data.EvdatorData;
import evdator.data.IMerlinObj;
import evdator.data.schematics.geom.ISchematicRoom;
import evdator.data.schematics.geom.SchematicRoom;
import evdator.gui.MerlinUDF;
import evdator.util.MerlinUtil;

/** Gives the selected zones a volume of their own, or goes back to the volume of their geometry. */
public class SetVolumeAction extends ASelectionOp {
	public static final UIHook UI_HOOK = new UIHook(new SetVolumeAction(), Intl.intl("Set &Volume...,-,Set a custom volume for the selected zones"));

	private static Collection<SchematicRoom> rooms(EvdatorData md) {
		return MerlinUtil.flatten(md.selection.getSelected(IMerlinObj.class), SchematicRoom.class);
	}

	@Override
	protected boolean canRun(EvdatorData md) {
		return !rooms(md).isEmpty();
	}

	@Override
	public void run(EvdatorApp app, EvdatorData md) {
		Collection<SchematicRoom> rooms = rooms(md);
		// Only the first room seeds the dialog; other rooms with different settings receive the
		// same values when the dialog is confirmed.
		SchematicRoom first = rooms.iterator().next();
		guiCheckBox customCB = new guiCheckBox(Intl.intl("Use custom volume:"), first.getUseManualVolume());
		MerlinUDF volFld = new MerlinUDF(16);
		// The field shows the manual volume when one is in use and otherwise the room's getVolume,
		// so switching to a custom volume starts from the current value.
		volFld.setValue(first.getUseManualVolume() ? first.getManualVolume() : first.getVolume());
		LinkStatus.link(customCB, volFld);
		guiDialog dlg = new guiDialog(app.getActiveFrame(), Intl.intl("Set Volume"), 9);
		GridBagHelper gb = new GridBagHelper(dlg.getDialogPane());
		gb.addRow(customCB, volFld);
		gb.finalizeRows();
		// Any result other than 1 is treated as a cancel and changes nothing.
		if (dlg.doModal() != 1)
			return;
		boolean custom = customCB.isSelected();
		UnitDouble vol = (UnitDouble) volFld.getValue();
		try (EvdatorData.WriteLock lock = md.lockWrite()) {
			Undo.begin(Intl.intl("Set Volume"));
			for (SchematicRoom room : rooms) {
				Undo.insertUndoEntry_propRestore(md, room, java.util.List.of(ISchematicRoom.USE_MANUAL_VOLUME, ISchematicRoom.MANUAL_VOLUME));
				room.set(ISchematicRoom.USE_MANUAL_VOLUME, custom);
				// With custom off, only the flag is cleared and the stored manual volume stays as
				// it was; undo restores both properties either way.
				if (custom)
					room.set(ISchematicRoom.MANUAL_VOLUME, vol);
			}
			Undo.end(md);
		}
	}
}
