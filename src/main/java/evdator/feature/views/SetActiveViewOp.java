/*
 * Makes a chosen view the active one, from the context menu, a double-click or a keyboard
 * shortcut. getView decides the target from the current selection, and update re-runs it on each
 * selection event to enable or disable the action. run repeats that check and calls
 * setActiveViewOp, which changes ViewRoot.ACTIVE_VIEW under a write lock as one undoable step.
 */
package evdator.feature.views;

import java.util.Collection;
import java.util.Collections;
import java.util.Optional;
import java.util.function.Predicate;

import thunderheadeng.util.Events;
import thunderheadeng.util.Filters;
import thunderheadeng.util.GroupedSequence;
import thunderheadeng.util.IEventObserver;
import thunderheadeng.util.IFilteredCollection;

import evdator.Intl;
import evdator.EvdatorApp;
import evdator.actions.AMerlinOp;
import evdator.actions.SelectionObserver;
import evdator.actions.Shortcut;
import evdator.actions.ShortcutInfo;
import evdator.actions.UIHook;
import evdator.actions.Undo;
import evdator.data.EvdatorData;
import evdator.feature.comps.IContextMenuItem;
import evdator.feature.comps.IDefaultAction;
import evdator.feature.comps.IHotkey;
import evdator.gui.ContextMenuUtils;

public class SetActiveViewOp extends AMerlinOp implements IContextMenuItem, IDefaultAction, IHotkey<UIHook>, IEventObserver {

    final UIHook uiHook = new UIHook(this, Intl.intl("&Set Active,-,Set as the active view"));
    final Shortcut<UIHook> shortcut = new Shortcut<>(new ShortcutInfo("setActiveView", ShortcutInfo.Category.CONTEXT), uiHook);

    @Override
    public void update(Events events) {
        if (SelectionObserver.isSelectionEvent(events)) {
            EvdatorData vd = EvdatorApp.getAppData(); assert vd != null;
            updateEnabled(vd);
        }
    }

    /**
     * Target rules: exactly one selected View is used, and two or more Views give nothing. With no
     * View selected, exactly one Viewpoint yields its parent View. In every case the current
     * active view is rejected, so selecting the already-active view alone disables the action.
     */
    private static Optional<View> getView(EvdatorData vd) {
        View activeView = vd.getComponentData(ViewFeature.GUID).getActiveView();
        Predicate<? super View> filter = Filters.reject(activeView);
        IFilteredCollection<View> selViews = vd.selection.flatten(View.class);
        if (selViews.size() == 1) {
            return selViews.stream().filter(filter).findFirst();
        }

        if (!selViews.isEmpty()) {
            return Optional.empty();
        }

        IFilteredCollection<Viewpoint> selViewpoints = vd.selection.flatten(Viewpoint.class);
        if (selViewpoints.size() == 1) {
            Viewpoint vp = selViewpoints.iterator().next();
            // The cast assumes the viewpoint's parent is a View.
            return Optional.of((View) vp.getParent()).filter(filter);
        }

        return Optional.empty();
    }

    private void updateEnabled(EvdatorData vd) {
        Optional<View> view = getView(vd);
        setEnabled(view.isPresent());
    }

    @Override
    public void run(EvdatorApp app, EvdatorData vd) {
        // The selection is read again here rather than relying on the enabled state, and the call
        // does nothing when no target remains.
        Optional<View> view = getView(vd);
        if (!view.isPresent()) {
            return;
        }

        setActiveViewOp(vd, view.get());
    }
    
    public static void setActiveViewOp(EvdatorData vd, View view) {
        ViewRoot viewRoot = vd.getComponentData(ViewFeature.GUID);
        try (EvdatorData.WriteLock lock = vd.lockWrite()) {
            // The restore entry records ACTIVE_VIEW before the set below, so undo returns to the
            // previous active view. The lock is released by try-with-resources after Undo.end.
            Undo.begin(Intl.intl("Set Active View"));
            Undo.insertEntry(vd, Undo.global().newPropRestoreOp(ViewRoot.ACTIVE_VIEW, viewRoot, false));
            viewRoot.set(ViewRoot.ACTIVE_VIEW, view);
            Undo.end(vd);
        }
    }

    @Override
    public void addContextMenuItem(GroupedSequence root) {
        root.getNode(ContextMenuUtils.ContextMenuNode.VIEWS_SELECT_BY.id)
                .add(ContextMenuUtils.ContextMenuNode.VIEWS_SELECT_BY.seq, uiHook);
    }

    @Override
    public Collection<UIHook> getDoubleClickActions() {
        return Collections.singleton(uiHook);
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
