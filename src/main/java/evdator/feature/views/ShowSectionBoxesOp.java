/*
 * Toggles whether section boxes are drawn by hiding or showing every SectionBox through the data's
 * display filter, and keeps the toggle's checked state in step with that filter.
 */
package evdator.feature.views;

import thunderheadeng.util.Events;
import thunderheadeng.util.GroupedSequence;
import thunderheadeng.util.IEventObserver;

import evdator.Intl;
import evdator.EvdatorApp;
import evdator.actions.AMerlinBoolAction;
import evdator.actions.Shortcut;
import evdator.actions.ShortcutInfo;
import evdator.actions.UIHook;
import evdator.data.DisplayFilter;
import evdator.data.EvdatorData;
import evdator.feature.comps.IAppMenuItem;
import evdator.feature.comps.IHotkey;
import evdator.gui.guiUtil;

/**
 * Shows or hides section boxes (works like a filter)
 *
 */
public class ShowSectionBoxesOp extends AMerlinBoolAction implements IAppMenuItem, IHotkey<UIHook>, IEventObserver {

    private static final long serialVersionUID = 1L;

    final UIHook uiHook = new UIHook(this, getName());
    final Shortcut<UIHook> shortcut = new Shortcut<>(
            new ShortcutInfo("showSectionBoxes", ShortcutInfo.Category.VIEW, "ctrl shift D"),
            uiHook);

    public ShowSectionBoxesOp() {
        super(Intl.intl("Show Section Boxes"), true);
    }

    @Override
    protected void work(EvdatorData data, boolean selected) {
        // Checked clears the SectionBox filter, while unchecked filters out every section box. The
        // change is made under the data write lock.
        try (EvdatorData.WriteLock lock = data.lockWrite()) {
            if (!selected) {
                data.displayFilter.filterAllOfType(SectionBox.class);
            } else {
                data.displayFilter.filterNoneOfType(SectionBox.class);
            }
        }
    }

    @Override
    public void update(Events events) {
        // Any display filter change, including one made elsewhere, re-syncs the checked state: it
        // is checked unless all section boxes are filtered.
        if (events.getEvents(DisplayFilter.class).isModified()) {
            updateState();
        }
    }

    private void updateState() {
        EvdatorData md = EvdatorApp.getAppData();
        setSelected(!md.displayFilter.isFilteringAllOf(SectionBox.class));
    }

    @Override
    public void addMenuItems(GroupedSequence root) {
        // Added to the view menu at position 47 as a checkable item; its default key is ctrl shift
        // D.
        root.getNode("view").add(47, guiUtil.createSelectableMenuItem(this));
    }

    @Override
    public Shortcut<UIHook> getKeyboardShortcut() {
        return shortcut;
    }

    @Override
    public boolean isHeadless() {
        return true;
    }
}
