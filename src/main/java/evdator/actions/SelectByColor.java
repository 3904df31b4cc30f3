/*
 * Gathers the colors of the selected objects, flattened by CompElementActions down to objects that
 * define COLOR locally. It then filters the same flattening of the whole model down to those
 * colors and selects the result.
 */
package evdator.actions;

import java.awt.Color;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import evdator.EvdatorApp;
import evdator.Intl;
import evdator.data.EvdatorData;
import evdator.data.IMerlinObj;

/** Selects every object that has one of the colors of the selected objects. */
public class SelectByColor extends ASelectionOp {
	public static final UIHook UI_HOOK = new UIHook(new SelectByColor(), Intl.intl("Select by &Color,-,Select all objects with the same color"));

	private static Set<Color> colors(EvdatorData md) {
		Set<Color> colors = new HashSet<>();
		for (IMerlinObj obj : CompElementActions.flattenToLocallyDefined(EvdatorData.COLOR, md.selection.getSelected(IMerlinObj.class)))
			colors.add(obj.get(EvdatorData.COLOR));
		return colors;
	}

	@Override
	protected boolean canRun(EvdatorData md) {
		return !colors(md).isEmpty();
	}

	@Override
	public void run(EvdatorApp app, EvdatorData md) {
		Set<Color> colors = colors(md);
		List<IMerlinObj> all = CompElementActions.flattenToLocallyDefined(EvdatorData.COLOR, md.getChildren());
		// Set membership uses Color.equals, so objects match on equal RGB and alpha values rather
		// than on the same Color instance.
		all.removeIf(obj -> !colors.contains(obj.get(EvdatorData.COLOR)));
		select(md, Intl.intl("Select by Color"), all);
	}
}
