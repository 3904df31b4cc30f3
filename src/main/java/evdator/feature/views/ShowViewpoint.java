/*
 * Moves the 3D scene camera to a viewpoint, triggered from the view menu, the context menu, a
 * double-click or ctrl shift I. getViewpoint picks the viewpoint and is used both to enable the
 * action and to find what run applies. showIn3DView copies the viewpoint's stored camera state
 * into the application's model view.
 */
package evdator.feature.views;

import java.util.Collection;
import java.util.Collections;
import java.util.Optional;

import thunderheadeng.util.Events;
import thunderheadeng.util.GroupedSequence;
import thunderheadeng.util.IEventObserver;
import thunderheadeng.util.IEventRecord;
import thunderheadeng.util.IFilteredCollection;

import evdator.Intl;
import evdator.EvdatorApp;
import evdator.actions.AMerlinOp;
import evdator.actions.SelectionObserver;
import evdator.actions.Shortcut;
import evdator.actions.ShortcutInfo;
import evdator.actions.UIHook;
import evdator.data.EvdatorData;
import evdator.feature.comps.IAppMenuItem;
import evdator.feature.comps.IContextMenuItem;
import evdator.feature.comps.IDefaultAction;
import evdator.feature.comps.IHotkey;
import evdator.gui.ContextMenuUtils;

public class ShowViewpoint extends AMerlinOp implements IAppMenuItem, IContextMenuItem, IHotkey<UIHook>, IDefaultAction, IEventObserver {

    final UIHook uiHook = new UIHook(this, Intl.intl("Show Viewpoint,-,Resets the scene camera to the selected viewpoint."));
    final Shortcut<UIHook> shortcut = new Shortcut<>(new ShortcutInfo("showView", ShortcutInfo.Category.VIEW, "ctrl shift I"), uiHook);

    @Override
    public void update(Events events) {
        IEventRecord<Viewpoint> vpEvents = events.getEvents(Viewpoint.class);
        // Viewpoint additions and removals also trigger a recheck, because with an empty selection
        // the result depends on whether the active view has a viewpoint.
        if (SelectionObserver.isSelectionEvent(events) || vpEvents.hasAddedObjs() || vpEvents.hasRemovedObjs()) {
            EvdatorData vd = EvdatorApp.getAppData(); assert vd != null;
            updateEnabled(vd);
        }
    }

    /**
     * With nothing selected, this falls back to the active view's viewpoint, which may be absent.
     * Otherwise exactly one Viewpoint must be in the flattened selection, so two viewpoints, or a
     * selection without any, gives empty.
     */
    private Optional<Viewpoint> getViewpoint(EvdatorData vd) {
        if (vd.selection.isEmpty()) {
            return vd.getComponentData(ViewFeature.GUID).getActiveView().getOptionalViewpoint();

        } else {
            IFilteredCollection<Viewpoint> viewpoints = vd.selection.flatten(Viewpoint.class);
            return viewpoints.size() == 1 ? viewpoints.stream().findFirst() : Optional.empty();
        }
    }

    private void updateEnabled(EvdatorData vd) {
        setEnabled(getViewpoint(vd).isPresent());
    }

    @Override
    public void run(EvdatorApp app, EvdatorData vd) {
        Optional<Viewpoint> viewpoint = getViewpoint(vd);
        if (viewpoint.isEmpty()) {
            return;
        }

        Viewpoint vp = viewpoint.get();
        showIn3DView(vd, vp);
    }

    public static void showIn3DView(EvdatorData md, Viewpoint vp) {
        EvdatorApp.getApp().getModelView().applyCamera(vp.getViewpointState());
    }

    @Override
    public void addContextMenuItem(GroupedSequence root) {
        root.getNode(ContextMenuUtils.ContextMenuNode.VIEWS_SELECT_BY.id)
                .add(ContextMenuUtils.ContextMenuNode.VIEWS_SELECT_BY.seq + 4, uiHook);
    }

    @Override
    public Collection<UIHook> getDoubleClickActions() {
        return Collections.singleton(uiHook);
    }

    @Override
    public void addMenuItems(GroupedSequence root) {
        root.getNode("view").add(45, uiHook);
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
