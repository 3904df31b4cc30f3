/*
 * Listens to each batch of events and, when model objects, data nodes, views, viewpoints or
 * section boxes were changed, added or removed, schedules an op on the AWT event thread that sets
 * the stale flag on every StaleLeaf under the results root. It skips a batch that resets, loads or
 * saves the model, one that holds only selection, preference, animation, active-view, active-floor
 * or visibility changes, and one that reports a finished simulation.
 */
package evdator.feature.results;

import java.awt.EventQueue;
import java.util.Collection;
import java.util.function.Predicate;

import thunderheadeng.gui.IDomainObject;
import thunderheadeng.util.Events;
import thunderheadeng.util.Filters;
import thunderheadeng.util.IEventObserver;
import thunderheadeng.util.IEventRecord;
import thunderheadeng.util.Predicates;

import evdator.EvdatorApp;
import evdator.actions.AMerlinOp;
import evdator.actions.UIHook;
import evdator.data.IMerlinObj;
import evdator.data.EvdatorData;
import evdator.data.schematics.FloorComposite;
import evdator.feature.EvdatorEvents;
import evdator.feature.views.SectionBox;
import evdator.feature.views.View;
import evdator.feature.views.ViewRoot;
import evdator.feature.views.Viewpoint;
import evdator.util.MerlinUtil;

// Watches all events for changes that need to mark the results as stale.
public class ResultsModelChangeObserver implements IEventObserver
{
    /**
     * Matches either one of the listed change kinds or any change that MerlinUtil reports as a
     * visibility event.
     */
    private static final Predicate<Object> s_ignoreFilter = Predicates.or(Filters.accept(
        EvdatorData.SELECTION_CHANGED, EvdatorData.PREFS_CHANGED, DataNodeAnimator.ANIMATION_CHANGED, ViewRoot.ACTIVE_VIEW,
        FloorComposite.ACTIVE_FLOOR), MerlinUtil::isVisibilityEvent
    );

    @Override
    public void update(Events events)
    {
        IEventRecord<IDomainObject> domainRecord = events.getEvents(IDomainObject.class);
        // A batch holding a model reset, load or save returns before any staleness check, even if
        // it also carries edits.
        if (domainRecord.containsChange(EvdatorData.MODEL_RESET) || domainRecord.containsChange(EvdatorData.MODEL_LOADED) || domainRecord.containsChange(EvdatorData.MODEL_SAVED))
            return;

        // filter out typical events that shouldn't result in stale status.
        boolean canIgnore = domainRecord.allChangesMatch(s_ignoreFilter);
        if (canIgnore)
            return;

        IEventRecord<IMerlinObj> eventRecord = events.getEvents(IMerlinObj.class, DataNode.class, ViewRoot.class, View.class, Viewpoint.class, SectionBox.class);

        // Ignore if the changes include a simulation completion
        if (eventRecord.containsChange(EvdatorEvents.SimulationComplete.class))
            return;

        // Any changed, added or removed object in the gathered record counts, and the op then runs
        // later on the event thread through UIHook rather than inside this observer call.
        boolean isStale = eventRecord.hasChangedObjs() || eventRecord.hasAddedObjs() || eventRecord.hasRemovedObjs();
        if (isStale)
        {
            EventQueue.invokeLater(() -> {
                MarkStaleOp op = new MarkStaleOp(true);
                UIHook.run(null, op.getName(), op, 20);
            });
        }
    }

    // Helper op to actually mark the results edit state as stale.
    private static class MarkStaleOp extends AMerlinOp
    {
        private final boolean stale;
        public MarkStaleOp(boolean stale)
        {
            this.stale = stale;
        }

        public String getName()
        {
            // The class name plus the flag, ending in "::stale" when the flag is true, becomes the
            // op name handed to UIHook.
            return getClass() + "::" + (stale?"stale":"fresh");
        }

        @Override
        public void run(EvdatorApp evdatorApp, EvdatorData evdatorData)
        {
            // The write lock is held for the whole walk, so every leaf is flagged under one lock,
            // and try-with-resources releases it even if a setter throws.
            try (EvdatorData.WriteLock lock = evdatorData.lockWrite())
            {
                DataNode.ResultsRoot root = evdatorData.getComponentData(ResultsDataComp.GUID);
                Collection<DataNode.StaleLeaf> leaves = root.flatten(DataNode.StaleLeaf.class);
                for (DataNode.StaleLeaf leaf : leaves)
                    leaf.setStale(stale);
            }
        }
    }
}
