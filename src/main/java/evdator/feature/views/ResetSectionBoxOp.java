/*
 * Sets the BOUNDS of section boxes to padded bounds computed from the current model scene, as one
 * undoable step. With nothing selected it acts on the active view's section box; otherwise it acts
 * on every SectionBox found under the selection. update recomputes the enabled state when the
 * selection, the active view or the set of section boxes changes, and run relies on that state.
 */
package evdator.feature.views;

import java.util.Collection;
import java.util.List;
import java.util.function.Supplier;

import thunderheadeng.util.Events;
import thunderheadeng.util.GroupedSequence;
import thunderheadeng.util.IEventObserver;
import thunderheadeng.util.IEventRecord;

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

/** Resets the selected section boxes (or the active view's one) to the bounds of the visible objects */
public class ResetSectionBoxOp extends AMerlinOp implements IAppMenuItem, IContextMenuItem, IHotkey<UIHook>, IEventObserver {

	final UIHook 			uiHook 		= new UIHook(this, Intl.intl("&Reset Section Box,-,Resets the selected section box(es) to the visible objects."));
	final Shortcut<UIHook> 	shortcut 	= new Shortcut<>(
			new ShortcutInfo("resetSectionBox", ShortcutInfo.Category.VIEW, "ctrl shift R"), uiHook);

	public ResetSectionBoxOp() {}
	
	@Override
	public void update(Events events) {
		EvdatorData vd 					= EvdatorApp.getAppData();
		assert vd != null;

		final IEventRecord<SectionBox> 	sbEvents 	= events.getEvents(SectionBox.class);
		
		// Adding or removing a box, or switching the active view, can change whether a target
		// exists even while the selection stays the same.
		if(SelectionObserver.isSelectionEvent(events) ||
			events.isChanged(vd.getComponentData(ViewFeature.GUID), ViewRoot.ACTIVE_VIEW) ||
			(sbEvents.hasAddedObjs() || sbEvents.hasRemovedObjs()))
			updateEnabled(vd);
	}
	
	private void updateEnabled(EvdatorData vd) {
		// With an empty selection the op is enabled only if the active view has a section box.
		// Otherwise it is enabled when the selection holds at least one SectionBox at any depth.
		if(vd.selection.isEmpty())
			setEnabled(vd.getComponentData(ViewFeature.GUID).getActiveView().getOptionalSectionBox().isPresent());
		else 
			setEnabled(!vd.selection.isDeepEmpty(SectionBox.class));
		
	}
	
	@Override
	public void run(EvdatorApp app, EvdatorData vd) {
		final ViewRoot 							viewRoot 	= vd.getComponentData(ViewFeature.GUID);
		final Supplier<Collection<SectionBox>> 	getSections = () -> {
			// Optional.get assumes the active view has a section box, which is the case
			// updateEnabled requires before enabling with an empty selection.
			if(vd.selection.isEmpty())
				return List.of(viewRoot.getActiveView().getOptionalSectionBox().get());
			else 
				return vd.selection.flatten(SectionBox.class);
		};

		final Collection<SectionBox>			selected	= getSections.get();
		try(EvdatorData.WriteLock lock = vd.lockWrite()) {
			Undo.begin(Intl.intl("Reset Section Box"));
			
			// Bounds are computed again for each box. Each change is preceded by an undo entry, so
			// Undo.end stores the whole reset as one step.
			for(SectionBox sb : selected) {
				Undo.insertUndoEntry_propRestore(vd, sb, SectionBox.BOUNDS);
				sb.set(SectionBox.BOUNDS, SectionBox.generateSectionBoxBounds(app));
			}
			Undo.end(vd);
		}
	}
	
	@Override
	public void addContextMenuItem(GroupedSequence root) {
		root
		.getNode(ContextMenuUtils.ContextMenuNode.VIEWS_SELECT_BY.id)
		.add(ContextMenuUtils.ContextMenuNode.VIEWS_SELECT_BY.seq + 2, uiHook);
	}

	
	@Override
	public void addMenuItems(GroupedSequence root) {
		// Position 43 in the view menu sits between NewViewOp at 41 and SaveViewpoint at 44.
		root
		.getNode("view")
		.add(43, uiHook);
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
