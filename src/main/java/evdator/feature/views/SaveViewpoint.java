/*
 * Writes the model view camera's current state into the viewpoint of one or more views, as one
 * undoable step. getViews picks the targets: the active view when nothing is selected, otherwise
 * the selected views plus the views owning selected viewpoints. update refreshes the enabled state
 * and the menu description on selection events. run hands the targets to updateViewpointOnView,
 * which is public and static and accepts any view collection.
 */
package evdator.feature.views;

import java.util.Collection;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import thunderheadeng.scene3d.nativebuffered.Camera;
import thunderheadeng.scene3d.nativebuffered.CameraRecord;
import thunderheadeng.util.Events;
import thunderheadeng.util.GroupedSequence;
import thunderheadeng.util.IEventObserver;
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

public class SaveViewpoint extends AMerlinOp implements IAppMenuItem, IContextMenuItem, IHotkey<UIHook>, IEventObserver {

	final UIHook 			uiHook 		= new UIHook(this, Intl.intl("Save Viewpoint,-,Saves the current viewpoint to the selected view(s)."));
	final Shortcut<UIHook> 	shortcut 	= new Shortcut<>(new ShortcutInfo("captureCamera", ShortcutInfo.Category.VIEW, "ctrl shift P"), uiHook);
	
	@Override
	public void update(Events events) {
		if (SelectionObserver.isSelectionEvent(events)) {
			EvdatorData vd =  EvdatorApp.getAppData();
			assert vd != null;
			updateEnabled(vd);
		} 
	}
	
	private void updateEnabled(EvdatorData vd) {
		final Collection<View> views = getViews(vd);
		
		setEnabled(!views.isEmpty());
		// The description names the active view only when the single target is the active view,
		// for example with an empty selection or with just the active view selected.
		if(views.size() == 1 && views.contains(getActiveView(vd)))
			uiHook.setShortDesc(Intl.intl("Saves the current viewpoint to the active view."));
		else
			uiHook.setShortDesc(Intl.intl("Saves the current viewpoint to the selected view(s)."));
	}
	
	private View getActiveView(EvdatorData vd) {
		return vd.getComponentData(ViewFeature.GUID).getActiveView();
	}
	
	/**
	 * Collecting into an identity set removes duplicates, so selecting a view together with its
	 * own viewpoint yields that view once. Viewpoints with a null parent are dropped, and each
	 * remaining parent is cast to View.
	 */
	private Collection<View> getViews(EvdatorData vd) {
		if(vd.selection.isEmpty())
			return List.of(getActiveView(vd));
		else 
			return Stream.concat(
				vd.selection.flatten(View.class).stream(),
				vd.selection.flatten(Viewpoint.class).stream().map(vp -> (View) vp.getParent()).filter(Objects::nonNull))
				.collect(Collectors.toCollection(LinkedIdentityHashSet::new));
	}
	
	@Override
	public void run(EvdatorApp app, EvdatorData md) {
		final Collection<View> views = getViews(md);
		
		// Nothing to do when no target view is found.
		if(views.isEmpty())
			return;
		
		updateViewpointOnView(app, md, views);
	}
	
	public static void updateViewpointOnView(EvdatorApp app, EvdatorData md, Collection<View> views) {
		// A single capture, taken through md.ui before the write lock, is applied to every target
		// view.
		final CameraRecord state = md.ui(() -> {
			Camera cam 	= app.getModelView().getCamera(3);
			return cam.capture();
		});
		
		try(EvdatorData.WriteLock lock = md.lockWrite()) {
			Undo.begin(Intl.intl("Save Viewpoint"));
			for(View view : views) {
				// An existing viewpoint is updated in place, with undo on its camera data. A view
				// without one gets a new Viewpoint, with undo on the view's VIEWPOINT property.
				// All changes form one Save Viewpoint undo step.
				view.getOptionalViewpoint().ifPresentOrElse(existingVP -> {
					Undo.insertUndoEntry_propRestore(md, existingVP, Viewpoint.PROP_CAMDATA);
					existingVP.setViewpointState(state);
				}, () -> {
					Viewpoint vp = new Viewpoint();
					vp.setViewpointState(state);
					
					Undo.insertUndoEntry_propRestore(md, view, View.VIEWPOINT);
					view.set(View.VIEWPOINT, vp);
				});
			}
			Undo.end(md);
		}
	}

	@Override
	public void addContextMenuItem(GroupedSequence root) {
		root
		.getNode(ContextMenuUtils.ContextMenuNode.VIEWS_SELECT_BY.id)
		.add(ContextMenuUtils.ContextMenuNode.VIEWS_SELECT_BY.seq + 3, uiHook);
	}
	
	@Override
	public void addMenuItems(GroupedSequence root) {
		root
		.getNode("view")
		.add(44, uiHook);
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
