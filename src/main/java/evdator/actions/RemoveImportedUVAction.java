/*
 * Clears the imported texture coordinates of each imported geometry object found by flattening the
 * selection. All objects change under a write lock as a single undo step.
 */
package evdator.actions;

import java.util.Collection;

import thunderheadeng.geometry.objs.elem.Elements;

import evdator.EvdatorApp;
import evdator.Intl;
import evdator.data.EvdatorData;
import evdator.data.IMerlinObj;
import evdator.data.ImportedGeom;
import evdator.geom.GeomUtil;
import evdator.util.MerlinUtil;

/**
 * Drops the texture coordinates that came with the selected imported geometry; textures are then
 * laid on with the program's default planar mapping.
 */
public class RemoveImportedUVAction extends ASelectionOp {
	public static final UIHook UI_HOOK = new UIHook(new RemoveImportedUVAction(), Intl.intl("Remove Imported Texture Coordinates,-,Use the default texture mapping on the selected imported geometry"));

	public RemoveImportedUVAction() {
		super(ImportedGeom.class);
	}

	private static Collection<ImportedGeom> geom(EvdatorData md) {
		return MerlinUtil.flatten(md.selection.getSelected(IMerlinObj.class), ImportedGeom.class);
	}

	@Override
	protected boolean canRun(EvdatorData md) {
		return !geom(md).isEmpty();
	}

	@Override
	public void run(EvdatorApp app, EvdatorData md) {
		try (EvdatorData.WriteLock lock = md.lockWrite()) {
			Undo.begin(Intl.intl("Remove Imported Texture Coordinates"));
			for (ImportedGeom ig : geom(md)) {
				// Each object's restore entry is recorded before its geometry is replaced, so undo
				// brings back the imported coordinates.
				Undo.insertUndoEntry_restore(md, ig);
				// Every UV element is set to NO_UV, then finalizeTexCoords, given the object's
				// display properties, produces the final coordinates.
				ig.setGeom(GeomUtil.finalizeTexCoords(ig.getGeom().applyUVElements((uvset, ix, old) -> Elements.NO_UV), ig.getDisplayProps()));
			}
			Undo.end(md);
		}
	}
}
