/*
 * Offers two View menu items, each with a hotkey, that set the visibility of every flow path at
 * once. One shows only the paths to ambient; the other shows only the paths between zones. The
 * package-level fields expose the menu item and the two hotkeys for registration.
 */
package evdator.feature.flowpaths;

import java.util.Collection;

import thunderheadeng.util.GroupedSequence;

import evdator.EvdatorApp;
import evdator.Intl;
import evdator.actions.AMerlinOp;
import evdator.actions.ShortcutInfo;
import evdator.actions.UIHook;
import evdator.actions.Undo;
import evdator.data.EvdatorData;
import evdator.feature.comps.BasicHotkey;
import evdator.feature.comps.IAppMenuItem;
import evdator.feature.comps.IHotkey;

/**
 * Shows either the flow paths to ambient or those between zones, hiding the others: two View menu
 * items with shortcuts.
 */
public class ShowFlowPaths {
	private final UIHook d_showAmbient = new UIHook(new ShowOp(true),
		Intl.intl("Show &Exterior Flow Paths,-,Show only the flow paths to ambient"));
	private final UIHook d_showInternal = new UIHook(new ShowOp(false),
		Intl.intl("Show &Interior Flow Paths,-,Show only the flow paths between zones"));

	/**
	 * Both items go in with one call at position 46 of the View menu, exterior first.
	 */
	final IAppMenuItem appMenuItems = root -> root.getNode("view").addAll(46, d_showAmbient, d_showInternal);
	final IHotkey<UIHook> hkShowAmbient = new BasicHotkey<>("showExteriorFlowPaths", ShortcutInfo.Category.VIEW, d_showAmbient, true);
	final IHotkey<UIHook> hkShowInternal = new BasicHotkey<>("showInteriorFlowPaths", ShortcutInfo.Category.VIEW, d_showInternal, true);

	/** Makes the exterior (or the interior) flow paths visible and the others hidden, as one undo step. */
	private static class ShowOp extends AMerlinOp {
		private final boolean d_exterior;

		ShowOp(boolean exterior) {
			d_exterior = exterior;
		}

		@Override
		public void run(EvdatorApp app, EvdatorData md) {
			FlowPathRoot root = md.getComponentData(FlowPathsFeature.GUID);
			Collection<FlowPath> paths = root.flatten(FlowPath.class);
			try (EvdatorData.WriteLock lock = md.lockWrite()) {
				Undo.begin(d_exterior ? Intl.intl("Show Exterior Flow Paths") : Intl.intl("Show Interior Flow Paths"));
				// Only the visibility property is recorded for undo, for every path, before any
				// path changes.
				Undo.insertUndoEntry_propRestore(md, paths, FlowPath.VISIBILITY);
				for (FlowPath fp : paths)
					fp.set(FlowPath.VISIBILITY, fp.isExterior() == d_exterior);
				Undo.end(md);
			}
		}
	}
}
