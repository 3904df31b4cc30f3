/*
 * Works like selecting by color, but on the MATERIAL array. The materials of the selected objects,
 * flattened to objects that define MATERIAL locally, form one set. An object of the whole model is
 * kept when its own materials share at least one member with that set.
 */
package evdator.actions;

import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Set;

import thunderheadeng.scene3d.geom.IMaterial;

import evdator.EvdatorApp;
import evdator.Intl;
import evdator.data.EvdatorData;
import evdator.data.IMerlinObj;

/** Selects every object that uses one of the materials of the selected objects. */
public class SelectByMaterial extends ASelectionOp {
	public static final UIHook UI_HOOK = new UIHook(new SelectByMaterial(), Intl.intl("Select by &Material,-,Select all objects with the same material"));

	/**
	 * Adds the non-null entries of obj's material array to into and returns into; a missing array
	 * adds nothing.
	 */
	private static Set<IMaterial> materials(IMerlinObj obj, Set<IMaterial> into) {
		IMaterial[] mats = obj.get(EvdatorData.MATERIAL);
		if (mats != null)
			for (IMaterial m : mats)
				if (m != null)
					into.add(m);
		return into;
	}

	private static Set<IMaterial> materials(EvdatorData md) {
		// An identity set compares materials by reference, so two distinct material objects that
		// are equal still count as different.
		Set<IMaterial> mats = Collections.newSetFromMap(new IdentityHashMap<>());
		for (IMerlinObj obj : CompElementActions.flattenToLocallyDefined(EvdatorData.MATERIAL, md.selection.getSelected(IMerlinObj.class)))
			materials(obj, mats);
		return mats;
	}

	@Override
	protected boolean canRun(EvdatorData md) {
		return !materials(md).isEmpty();
	}

	@Override
	public void run(EvdatorApp app, EvdatorData md) {
		Set<IMaterial> mats = materials(md);
		List<IMerlinObj> all = CompElementActions.flattenToLocallyDefined(EvdatorData.MATERIAL, md.getChildren());
		all.removeIf(obj -> Collections.disjoint(mats, materials(obj, Collections.newSetFromMap(new IdentityHashMap<>()))));
		select(md, Intl.intl("Select by Material"), all);
	}
}
