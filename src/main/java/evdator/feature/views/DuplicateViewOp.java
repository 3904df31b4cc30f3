/*
 * Duplicates each selected view inside its own parent group and places each copy directly after
 * its original. run first collects the selected views and their distinct parents, treating the
 * view root as parent when the hierarchy parent is not a Composite. Under a write lock and an undo
 * session, it clones and renames the views through the root's NameGenerator and adds the copies to
 * each parent. A ReorderGroupOp then sets each parent's final order and is recorded for undo. The
 * copies from all parents become the new selection.
 */
package evdator.feature.views;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import thunderheadeng.gui.framework.UndoFramework;
import thunderheadeng.util.Events;
import thunderheadeng.util.GroupedSequence;
import thunderheadeng.util.IEventObserver;
import thunderheadeng.util.LinkedIdentityHashSet;
import thunderheadeng.util.NameGenerator;

import evdator.Intl;
import evdator.EvdatorApp;
import evdator.actions.AMerlinOp;
import evdator.actions.AddObject;
import evdator.actions.ReorderGroupOp;
import evdator.actions.SelectionObserver;
import evdator.actions.Shortcut;
import evdator.actions.ShortcutInfo;
import evdator.actions.UIHook;
import evdator.actions.Undo;
import evdator.data.Composite;
import evdator.data.IMerlinObj;
import evdator.data.EvdatorData;
import evdator.feature.comps.IContextMenuItem;
import evdator.feature.comps.IHotkey;
import evdator.gui.ContextMenuUtils;

public class DuplicateViewOp extends AMerlinOp implements IContextMenuItem, IHotkey<UIHook>, IEventObserver {

	final UIHook uiHook = new UIHook(this, Intl.intl("&Duplicate View,-,Duplicates the selected view(s)"));
	final Shortcut<UIHook> shortcut = new Shortcut<>(new ShortcutInfo("duplicateView", ShortcutInfo.Category.CONTEXT), uiHook);

	public DuplicateViewOp() {}

	@Override
	public void update(Events events) {
		if (SelectionObserver.isSelectionEvent(events)) {
			EvdatorData vd = EvdatorApp.getAppData();
			assert(vd != null);

			updateEnabled(vd);
		}
	}

	private void updateEnabled(EvdatorData vd) {
		// Enabled only when the selection is exclusive to view roots, view nodes and views.
		setEnabled(vd.selection.isExclusive(ViewRoot.class, ViewRoot.ViewNode.class, View.class));
	}

	@Override
	public void run(EvdatorApp app, EvdatorData vd) {
		ViewRoot viewRoot = vd.getComponentData(ViewFeature.GUID);

		// Collect views up front so can be compared to new order
		Set<View> views = new LinkedIdentityHashSet<>(vd.selection.flatten(View.class));
		// Identity set, so a parent with several selected views is processed once.
		Set<Composite<? super View>> affectedParents = new LinkedIdentityHashSet<>();
		for (View view : views) {
			Object parent = vd.hierarchy.getParent(view);
			@SuppressWarnings("unchecked")
			Composite<? super View> cparent = (parent instanceof Composite<?> c ? (Composite<? super View>)c : viewRoot);
			affectedParents.add(cparent);
		} // end for each view

		// Resources close in reverse order, so the undo session ends before the write lock is
		// released.
		try (EvdatorData.WriteLock lock = vd.lockWrite();
			 UndoFramework.UndoSession session = Undo.begin(vd, Intl.intl("Duplicate View(s)"));
		) {
			NameGenerator nameGen = viewRoot.getNameGen();
			List<View> allNewViews = new ArrayList<>(views.size());

			// groups duplicated with groups, nodes with nodes
			for (Composite<? super View> parent : affectedParents) {
				List<View> newViews = new ArrayList<>();
				// newOrder replays the parent's current members, keeping unselected ones where
				// they are.
				List<IMerlinObj> newOrder = new ArrayList<>(parent.getChildren().size());
				for (IMerlinObj child : parent.getMembers()) {
					if (!views.contains(child)) {
						newOrder.add(child);
						continue;
					}
					if (child instanceof View view) {
						View newView = view.clone();

						// Give the copy a name that doesn't clash with existing ones
						String name = nameGen.generateValidName(newView.getName());
						newView.setName(name);
						nameGen.registerName(name);

						newViews.add(newView);

						// Insert the duplict view after the original
						newOrder.add(child);
						newOrder.add(newView);

						allNewViews.add(newView);
					}
				} // end for each _original_ object in parent

				// Add objects to parent...
				AddObject.add(vd, parent, newViews, false);

				// ...and then re-order them
				ReorderGroupOp reorderOp = new ReorderGroupOp(parent, new ArrayList<>(parent.getMembers()), newOrder);
				Undo.insertEntry(vd, reorderOp.perform());
			} // end for each parent

			Undo.insertUndoEntry_restoreSelection(vd);
			// All copies from all parents become the selection, grouped by parent in processing
			// order.
			vd.selection.set(allNewViews);
		} // end write lock
	}

	@Override
	public void addContextMenuItem(GroupedSequence root) {
		root.getNode(ContextMenuUtils.ContextMenuNode.VIEWS_SELECT_BY.id).add(ContextMenuUtils.ContextMenuNode.VIEWS_SELECT_BY.seq+5, uiHook);
	}

	@Override
	public Shortcut<UIHook> getKeyboardShortcut() {
		return shortcut;
	}

	@Override
	public boolean isHeadless() {
		return false;
	}

}
