/*
 * Adds a section box to each target view that has none: the selected views when the selection is
 * non-empty, otherwise the active view. update recomputes the enabled state and short description
 * whenever the selection, the active view or the set of section boxes changes. run works under one
 * write lock and one undo group. It gives each target view a fresh SectionBox sized by
 * SectionBox.generateSectionBoxBounds and then selects the boxes it created.
 */
package evdator.feature.views;

import java.util.Collection;
import java.util.List;
import java.util.Set;
import java.util.function.Supplier;

import thunderheadeng.geometry.AABox;
import thunderheadeng.util.Events;
import thunderheadeng.util.GroupedSequence;
import thunderheadeng.util.IEventObserver;
import thunderheadeng.util.IEventRecord;
import thunderheadeng.util.LinkedIdentityHashSet;

import evdator.Intl;
import evdator.EvdatorApp;
import evdator.actions.AMerlinOp;
import evdator.actions.SelectionObserver;
import evdator.actions.Shortcut;
import evdator.actions.ShortcutInfo;
import evdator.actions.UIHook;
import evdator.actions.Undo;
import evdator.data.EvdatorData;
import evdator.feature.comps.IAppMenuItem;
import evdator.feature.comps.IContextMenuItem;
import evdator.feature.comps.IHotkey;
import evdator.gui.ContextMenuUtils;

public class AddSectionBoxOp extends AMerlinOp implements IAppMenuItem, IContextMenuItem, IHotkey<UIHook>, IEventObserver {

	final UIHook uiHook = new UIHook(this, Intl.intl("&Add Section Box,-,Add a section box to the selected view(s)"));
	final Shortcut<UIHook> shortcut = new Shortcut<>(new ShortcutInfo("addSectionBox", ShortcutInfo.Category.VIEW, "ctrl shift S"), uiHook);

	@Override
	public void update(Events events) {
		EvdatorData vd = EvdatorApp.getAppData();
		assert(vd != null);

		// If the enabled check of this op ever changes we'll have to update entire section
		IEventRecord<SectionBox> sbEvents = events.getEvents(SectionBox.class);

		// Enablement depends only on the selection, the active view and which views own a box, so
		// a property change on an existing box is not a trigger; only added or removed boxes are.
		if (SelectionObserver.isSelectionEvent(events) ||
			events.isChanged(vd.getComponentData(ViewFeature.GUID), ViewRoot.ACTIVE_VIEW) ||
			sbEvents.hasAddedObjs() || sbEvents.hasRemovedObjs())
		{
			updateEnabled(vd);
		}
	}

	private void updateEnabled(EvdatorData vd) {
		// With nothing selected, the op is enabled only while the active view lacks a box.
		if (vd.selection.isEmpty()) {
			setEnabled(vd.getComponentData(ViewFeature.GUID).getActiveView()
					.getOptionalSectionBox().isEmpty());
			uiHook.setShortDesc(Intl.intl("Adds a section box to the active view."));
		} else {
			Set<View> views = vd.selection.getDeepSelected(View.class);
			// Enabled if at least one selected view lacks a box. For example, with two views
			// selected and one already boxed, the op is enabled and run skips the boxed one. An
			// empty view set gives false.
			setEnabled(views.stream().anyMatch(viewRef -> {
				return viewRef.getOptionalSectionBox().isEmpty();
			}));
			uiHook.setShortDesc(Intl.intl("Add a section box to the selected view(s)."));
		}
	}

	@Override
	public void run(EvdatorApp app, EvdatorData vd) {
		ViewRoot root = vd.getComponentData(ViewFeature.GUID);

		Supplier<Collection<View>> getViews = () -> {
			if (vd.selection.isEmpty()) {
				return List.of(root.getActiveView());
			} else {
				return vd.selection.flatten(View.class);
			}
		};

		// Targets are resolved once, before the write lock is taken.
		Collection<View> views = getViews.get();

		try (EvdatorData.WriteLock lock = vd.lockWrite()) {
			Undo.begin(Intl.intl("Add Section Box"));

			// Holds only boxes made in this run; if every target already had a box, the new
			// selection is empty.
			LinkedIdentityHashSet<Object> boxes = new LinkedIdentityHashSet<>();

			for (View view : views) {
				if (view.getOptionalSectionBox().isEmpty()) {
					// Bounds are computed per view, so each view gets its own SectionBox instance
					// rather than a shared one.
					AABox modelSceneBounds = SectionBox.generateSectionBoxBounds(app);
					SectionBox sb = new SectionBox(modelSceneBounds);

					// NB order is important
					Undo.insertUndoEntry_propRestore(vd, view, View.SECTION_BOX);
					view.set(View.SECTION_BOX, sb);
					boxes.add(sb);
				}
			}

			// The restore-selection entry precedes the selection change so undo brings back the
			// earlier selection.
			Undo.insertUndoEntry_restoreSelection(vd);
			vd.selection.set(boxes);

			Undo.end(vd);
		}
	}

	@Override
	public void addContextMenuItem(GroupedSequence root) {
		root.getNode(ContextMenuUtils.ContextMenuNode.VIEWS_SELECT_BY.id).add(ContextMenuUtils.ContextMenuNode.VIEWS_SELECT_BY.seq+2, uiHook);
	}

	@Override
	public void addMenuItems(GroupedSequence root) {
		// Sort key 42 in the "view" menu node; EnableSectionBoxesOp registers at 48 in the same
		// node.
		root.getNode("view").add(42, uiHook);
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
