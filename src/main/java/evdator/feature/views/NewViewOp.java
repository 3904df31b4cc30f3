/*
 * Adds a new View whose viewpoint is captured from the model view's camera, as one undoable step.
 * The op is offered in two ways. The context-menu hook follows updateEnabled, which allows an
 * empty selection or a single exclusive ViewRoot or ViewRoot.ViewNode. The static menu hook and
 * shortcut wrap an anonymous instance that is always enabled. run captures the camera first, then
 * under the write lock places the view, copies the active view's section box, selects the new view
 * and makes it active.
 */
package evdator.feature.views;

import java.util.Set;

import thunderheadeng.scene3d.nativebuffered.Camera;
import thunderheadeng.scene3d.nativebuffered.CameraRecord;
import thunderheadeng.util.Events;
import thunderheadeng.util.GroupedSequence;
import thunderheadeng.util.IEventObserver;

import evdator.Intl;
import evdator.EvdatorApp;
import evdator.actions.AMerlinOp;
import evdator.actions.AddObject;
import evdator.actions.SelectionObserver;
import evdator.actions.Shortcut;
import evdator.actions.ShortcutInfo;
import evdator.actions.UIHook;
import evdator.actions.Undo;
import evdator.data.Composite;
import evdator.data.EvdatorData;
import evdator.feature.comps.IAppMenuItem;
import evdator.feature.comps.IContextMenuItem;
import evdator.feature.comps.IHotkey;
import evdator.gui.ContextMenuUtils;
import evdator.mv.ModelView;

public class NewViewOp extends AMerlinOp  implements IAppMenuItem, IContextMenuItem, IHotkey<UIHook>, IEventObserver{

	// i18n: Menu, new view from camera
	static final String name = Intl.intl("New View,-,Add a view initialized to the current perspective view.");
	final UIHook contextHook = new UIHook(this, name, ViewFeature.ICON_CAMERA);
	
	/**
	 * Backs both the main menu and the shortcut. Its update override ignores the selection, so
	 * these entries stay enabled whatever is selected, while contextHook follows updateEnabled.
	 */
	static final UIHook menuHook = new UIHook(new NewViewOp() {
		@Override
		public void update(Events events) {
			setEnabled(true);
		}
	}, name, ViewFeature.ICON_CAMERA);
	
	static final Shortcut<UIHook> shortcut = new Shortcut<>(new ShortcutInfo(
			"newViewFromCamera", ShortcutInfo.Category.VIEW, "ctrl shift V"), menuHook);
	
	public NewViewOp() {
	}
	
	@Override
	public void update(Events events) {
		// Only selection events can change what updateEnabled computes, so all other events are
		// ignored.
		if (SelectionObserver.isSelectionEvent(events)) {
			EvdatorData vd =  EvdatorApp.getAppData();
			assert vd != null;
			updateEnabled(vd);
		} 
	}
	
	private void updateEnabled(EvdatorData vd) {
		setEnabled(vd.selection.isSingleExclusive(ViewRoot.class)
		|| vd.selection.isSingleExclusive(ViewRoot.ViewNode.class)
		|| vd.selection.isEmpty());
	}
	
	@Override
	public void run(EvdatorApp app, EvdatorData vd) {
		// Capture the perspective camera
		final CameraRecord state = vd.ui(() -> {
			ModelView mv	= app.getModelView();
			Camera mvcam	= mv.getPredefCamera(3);
			return mvcam.capture();
		});
		
		// Locate view
		try (EvdatorData.WriteLock lock = vd.lockWrite()) {
			ViewRoot 						root		= vd.getComponentData(ViewFeature.GUID);
			
			Composite<View> group						= null;
			// When one or more ViewNode groups are selected, the first one the set iterates is
			// used. Otherwise the new view goes directly under the root.
			Set<ViewRoot.ViewNode> 			selCamGroups= vd.selection.getSelected(ViewRoot.ViewNode.class);
			if(!selCamGroups.isEmpty())
				group 		= selCamGroups.iterator().next();
			else 
				group 		= root;
			
			// Generate new view under the current group
			Undo.begin(Intl.intl("Add View"));
			
			View newView	= new View(root.nextName());
			// Inserting at the child count appends: a group with 3 children gets the new view at
			// index 3.
			AddObject.add(vd, group, group.getChildren().size(), newView);
			
			Viewpoint vp	= new Viewpoint();
			vp.setViewpointState(state);
			
			// Each property change is preceded by an undo entry holding the old value, so Undo.end
			// records the whole addition as one step.
			Undo.insertUndoEntry_propRestore(vd, newView, View.VIEWPOINT);
			newView.set(View.VIEWPOINT, vp);
			
			// The active view is still the previous one here. If ACTIVE_VIEW were set to newView
			// before this point, the lookup would read the new view's section box instead.
			root.getActiveView().getOptionalSectionBox()
			.ifPresent(activeSB -> {
				// If the most recent active view has a section box, default the new one to a similar one
				SectionBox newSB = activeSB.clone();
				Undo.insertUndoEntry_propRestore(vd, newView, View.SECTION_BOX);
				newView.set(View.SECTION_BOX, newSB);
			});
			
			// Select the new object
			Undo.insertUndoEntry_restoreSelection(vd);
			vd.selection.set(newView);
			
			// Set the active view
			Undo.insertUndoEntry_propRestore(vd, root, ViewRoot.ACTIVE_VIEW);
			root.set(ViewRoot.ACTIVE_VIEW, newView);
			
			Undo.end(vd);
		}
	}

	@Override
	public void addMenuItems(GroupedSequence root) {
		// The same menuHook goes into both the model and view menus. Position 41 in view sits
		// beside 43 and 44, which ResetSectionBoxOp and SaveViewpoint use.
		root.getNode("model").add(50, menuHook);
		root.getNode("view").addAll(41, menuHook);
	}

	@Override
	public void addContextMenuItem(GroupedSequence root) {
		// Offsets +1, +2 and +3 after VIEWS_SELECT_BY are taken by this op, ResetSectionBoxOp and
		// SaveViewpoint respectively.
		root
		.getNode(ContextMenuUtils.ContextMenuNode.VIEWS_SELECT_BY.id)
		.add(ContextMenuUtils.ContextMenuNode.VIEWS_SELECT_BY.seq + 1, contextHook);
	}

	@Override
	public Shortcut getKeyboardShortcut() {
		return shortcut;
	}

	@Override
	public boolean isHeadless() {
		return false;
	}

}
