/*
 * A toolbar drop-down that starts with no actions and rebuilds its action list from every
 * registered IPlotSrc component. A rebuild happens when domain objects are added or removed and
 * when the model is reset or loaded.
 */
package evdator.feature.plot;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import thunderheadeng.gui.DropDownButton;
import thunderheadeng.gui.IDomainObject;
import thunderheadeng.util.Events;
import thunderheadeng.util.GroupedSequence;
import thunderheadeng.util.IEventObserver;
import thunderheadeng.util.IEventRecord;

import evdator.EvdatorApp;
import evdator.actions.UIHook;
import evdator.data.EvdatorData;
import evdator.feature.comps.IAppToolbarButton;

public class PlotToolbarButton extends DropDownButton implements IEventObserver, IAppToolbarButton {
    public PlotToolbarButton() {
        // The list starts empty and is filled only by the first qualifying update event.
        super(Collections.emptyList(), 2);
    }

    @Override
    public void update(Events events) {
        IEventRecord<IDomainObject> changelog = events.getEvents(IDomainObject.class);
        if (changelog.hasAddedObjs() || changelog.hasRemovedObjs() || changelog.containsChange(EvdatorData.MODEL_RESET) || changelog.containsChange(EvdatorData.MODEL_LOADED)) {
            updatePlotList();
        }
    }

    @Override
    public void addToolbarButtons(GroupedSequence root) {
        // 150 is the order key that places the button among toolbar groups.
        root.add(150, this);
    }

    private void updatePlotList() {
        // A fresh, throwaway tree is built on each refresh, so actions from earlier refreshes
        // never carry over. Each source adds its actions to it, and traversal then collects only
        // the nodes whose data is a UIHook, in traversal order. Other nodes, such as groups, are
        // skipped.
        GroupedSequence root = new GroupedSequence("root", 0, null);
        for (IPlotSrc src : EvdatorApp.getApp().getComponents(IPlotSrc.class)) {
            src.addPlotActions(root);
        }
        List<UIHook> hooks = new ArrayList<>();
        root.traverse(triplet -> {
            Object data = triplet.current.data;
            if (data instanceof UIHook uiHook) hooks.add(uiHook);
        });
        updateAvailableActions(hooks);
    }
}
