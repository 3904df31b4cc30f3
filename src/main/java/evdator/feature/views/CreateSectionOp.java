/*
 * Builds a section box fitted to the display objects of the selected geometry sources and puts it
 * on a view. If the active view already has a box, run asks whether to modify that box or create a
 * new view, and it remembers the answer as the next default. For a new view, it captures camera
 * state through vd.ui before taking the write lock. It then appends the view to the view root,
 * gives it that viewpoint and makes it active. update relabels the item and enables it only when
 * the selection contains geometry sources.
 */
package evdator.feature.views;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javax.swing.JOptionPane;

import thunderheadeng.geometry.AABox;
import thunderheadeng.scene3d.nativebuffered.BoundsCalculator;
import thunderheadeng.scene3d.nativebuffered.Camera;
import thunderheadeng.scene3d.nativebuffered.CameraRecord;
import thunderheadeng.scene3d.nativebuffered.Object3D;
import thunderheadeng.util.Events;
import thunderheadeng.util.GroupedSequence;
import thunderheadeng.util.IEventObserver;
import thunderheadeng.util.theUtil;

import evdator.Intl;
import evdator.EvdatorApp;
import evdator.actions.AMerlinOp;
import evdator.actions.AddObject;
import evdator.actions.SelectionObserver;
import evdator.actions.Shortcut;
import evdator.actions.ShortcutInfo;
import evdator.actions.UIHook;
import evdator.actions.Undo;
import evdator.data.EvdatorData;
import evdator.feature.comps.IContextMenuItem;
import evdator.feature.comps.IHotkey;
import evdator.geom.IMerlinGeomSrc;
import evdator.gui.ContextMenuUtils;
import evdator.mv.ModelView;

public class CreateSectionOp extends AMerlinOp implements IContextMenuItem, IHotkey<UIHook>, IEventObserver {

	final UIHook uiHook;
	final Shortcut<UIHook> shortcut;

	public CreateSectionOp() {
		uiHook = new UIHook(this, Intl.intl("&Create Section,-,Create Section Box from selection."));

		shortcut = new Shortcut<>(new ShortcutInfo("createSection", ShortcutInfo.Category.CONTEXT), uiHook);
	}

	@Override
	public void update(Events events) {
		// Label and enabled state are refreshed only on selection events.
		if (SelectionObserver.isSelectionEvent(events)) {
			EvdatorData vd = EvdatorApp.getAppData();
			assert(vd != null);

			vd.getComponentData(ViewFeature.GUID).getActiveView()
				.getOptionalSectionBox().ifPresentOrElse(sb -> {
					// The trailing ellipsis matches run, which shows a dialog exactly when the
					// active view already has a box.
					uiHook.setName(Intl.intl("Create Section..."));
				}, () -> {
					uiHook.setName(Intl.intl("Create Section"));
				});

			updateEnabled(vd);
		}
	}

	private void updateEnabled(EvdatorData vd) {
		// Enabled when flattening the selection yields at least one IMerlinGeomSrc, the same
		// objects run measures.
		setEnabled(!vd.selection.flatten(IMerlinGeomSrc.class).isEmpty());
	}

	/**
	 * Last dialog answer for this op instance; null until first answered, so the first dialog
	 * defaults to modifying the existing box.
	 */
	private Object d_prevSel = null;
	@Override
	public void run(EvdatorApp app, EvdatorData vd) {
		ViewRoot viewRoot = vd.getComponentData(ViewFeature.GUID);
		View activeView = viewRoot.getActiveView();

		boolean createNewView = false;

		// If we have a section box in the current view, ask if should modify this section box or swap views.
		if (activeView.getOptionalSectionBox().isPresent()) {
			final String msg = Intl.intl("The active view already has a section box. How would\nyou like to proceed?");
			final String newView = Intl.intl("Create a new view with the section box.");
			final String resetBox = Intl.intl("Modify the section box in the active view.");
			final Object initSel = d_prevSel != null ? d_prevSel : resetBox;

			Object sel = JOptionPane.showInputDialog(app.getActiveFrame(), msg, Intl.intl("Section Box Exists"),
					JOptionPane.QUESTION_MESSAGE, null , new Object[] { resetBox, newView }, initSel);

			// Null means the dialog was cancelled or closed; returning here leaves the model
			// untouched and opens no undo group.
			if (sel == null) {
				return;
			}

			// Any answer other than the new-view string leaves createNewView false, so the active
			// view's existing box gets replaced.
			if (newView.equals(sel)) {
				createNewView = true;
			}
			d_prevSel = sel;
		}

		// Stays null unless a new view is being made; only that branch reads it.
		CameraRecord state = null;
		if (createNewView) {
			state = vd.ui(() -> {
				ModelView mv = app.getModelView();
				Camera mvcam = mv.getPredefCamera(3);
				return mvcam.capture();
			});
		}

		try (EvdatorData.WriteLock lock = vd.lockWrite()) {
			Undo.begin(Intl.intl("Create Section Box"));

			// The selection is copied to an unmodifiable list under the lock, before any changes
			// to the views.
			List<IMerlinGeomSrc> objs = vd.selection.flatten(IMerlinGeomSrc.class).stream().toList();

			View view;

			if (createNewView) {
				View newView = new View(viewRoot.nextName());

				// Passing the current child count as the index appends the new view after all
				// existing children of the root.
				AddObject.add(vd, viewRoot, viewRoot.getChildren().size(), newView);

				Viewpoint vp = new Viewpoint();
				vp.setViewpointState(state);

				Undo.insertUndoEntry_propRestore(vd, newView, View.VIEWPOINT);
				newView.set(View.VIEWPOINT, vp);

				Undo.insertUndoEntry_propRestore(vd, viewRoot, ViewRoot.ACTIVE_VIEW);
				viewRoot.set(ViewRoot.ACTIVE_VIEW, newView);

				view = newView;
			} else {
				view = activeView;
			}

			// Bounds depend only on the selected objects, not on which view receives the box.
			AABox bounds = getSectionBoxBounds(app, objs);
			SectionBox sb = new SectionBox(bounds);

			// In the modify case this replaces the existing box, and undo restores the previous
			// one.
			Undo.insertUndoEntry_propRestore(vd, view, View.SECTION_BOX);
			view.set(View.SECTION_BOX, sb);

			Undo.insertUndoEntry_restoreSelection(vd);
			vd.selection.set(sb);

			Undo.end(vd);
		}
	}

	private static AABox getSectionBoxBounds(EvdatorApp app, Collection<? extends IMerlinGeomSrc> objs) {
		// objs.size() is only a capacity hint; a source may map to any number of display objects.
		List<Object3D> displays = new ArrayList<>(objs.size());

		// Just look at the whole selection, not just the deep selection
		displays.addAll(theUtil.filter(app.getModelView().getDisplayManager().getDisplayObjs(objs), Object3D.class));

		BoundsCalculator boundsCalc = new BoundsCalculator();
		boundsCalc.add(theUtil.toArray(displays, Object3D.class));

		// The raw union of all display-object bounds passes through
		// SectionBox.finalizeSectionBounds before use.
		return SectionBox.finalizeSectionBounds(boundsCalc.getBounds());
	}

	@Override
	public void addContextMenuItem(GroupedSequence root) {
		// Same position offset (seq+5) that DuplicateViewOp uses under this node.
		root.getNode(ContextMenuUtils.ContextMenuNode.VIEWS_SELECT_BY.id).add(ContextMenuUtils.ContextMenuNode.VIEWS_SELECT_BY.seq + 5, uiHook);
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
