/*
 * Takes the union bounding box of the geometry sources in the flattened selection and asks for the
 * new Z of its bottom. It then moves the selected objects by the difference, using a pure Z
 * translation through TransformAction, all in one undo step.
 */
package evdator.actions;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javax.vecmath.Matrix4d;
import javax.vecmath.Vector3d;

import thunderheadeng.geometry.AABox;
import thunderheadeng.geometry.objs.transform.TransformInfo;
import thunderheadeng.gui.GridBagHelper;
import thunderheadeng.gui.guiDialog;
import thunderheadeng.units.UnitDouble;

import evdator.EvdatorApp;
import evdator.Intl;
import evdator.data.EvdatorData;
import evdator.data.IMerlinObj;
import evdator.data.schematics.geom.SchematicRoom;
import evdator.geom.Geometry;
import evdator.geom.IMerlinGeomSrc;
import evdator.gui.MerlinUDF;
import evdator.util.MerlinUtil;

/** Moves the selected objects up or down so that their lowest point is at a chosen Z. */
public class SetZAction extends ASelectionOp {
	public static final UIHook UI_HOOK = new UIHook(new SetZAction(), Intl.intl("Set &Z...,-,Move the selected objects to an elevation"));

	private static Collection<IMerlinGeomSrc> geom(EvdatorData md) {
		return MerlinUtil.flatten(md.selection.getSelected(IMerlinObj.class), IMerlinGeomSrc.class);
	}

	@Override
	protected boolean canRun(EvdatorData md) {
		return !geom(md).isEmpty();
	}

	@Override
	public void run(EvdatorApp app, EvdatorData md) {
		AABox bounds = new AABox();
		for (IMerlinGeomSrc src : geom(md))
			bounds.add(src.getBounds());
		// An invalid box leaves no bottom to measure, so the action stops before showing the
		// dialog.
		if (!bounds.isValid())
			return;
		MerlinUDF zFld = new MerlinUDF(0);
		zFld.setValue(new UnitDouble(bounds.getMinZ(), Geometry.LENGTH_UNIT));
		guiDialog dlg = new guiDialog(app.getActiveFrame(), Intl.intl("Set Z"), 9);
		GridBagHelper gb = new GridBagHelper(dlg.getDialogPane());
		gb.addRow(Intl.intl("Bottom of the selection at Z:"), zFld);
		gb.finalizeRows();
		if (dlg.doModal() != 1)
			return;
		// Example: with the bottom at 2.5 and the user entering 4.0, dz is 1.5, and everything
		// moves up 1.5 in Geometry.LENGTH_UNIT.
		double dz = ((UnitDouble) zFld.getValue()).getValue(Geometry.LENGTH_UNIT) - bounds.getMinZ();
		// An unchanged value ends the action without opening an undo step.
		if (dz == 0.0)
			return;
		Matrix4d m = new Matrix4d();
		m.setIdentity();
		m.setTranslation(new Vector3d(0, 0, dz));
		try (EvdatorData.WriteLock lock = md.lockWrite()) {
			Undo.begin(Intl.intl("Set Z"));
			// The selection is saved first so that undo restores it along with the moved objects.
			Undo.insertUndoEntry_restoreSelection(md);
			List<SchematicRoom> toClean = new ArrayList<>();
			// The selection itself is what gets moved, not the flattened sources that were
			// measured above.
			List<IMerlinObj> objs = new ArrayList<>(md.selection.<IMerlinObj>getSelected(IMerlinObj.class));
			// Zones that TransformAction reports through toClean::add are handed to
			// SchematicRoom.cleanup, and only after md.updateTopology has run on the moved model.
			TransformAction.transform(app, md, toClean::add, obj -> {}, objs, 0, new TransformInfo(m));
			md.updateTopology();
			SchematicRoom.cleanup(md, toClean);
			Undo.end(md);
		}
	}
}
