package evdator.feature.results;

import java.awt.EventQueue;
import java.util.Collection;
import java.util.IdentityHashMap;
import java.util.Map;
import java.util.Set;

import thunderheadeng.animate.DefaultFrameSrc;
import thunderheadeng.animate.IAnimSession;
import thunderheadeng.animate.IFrameSrc;
import thunderheadeng.animate.InterpInfo;
import thunderheadeng.util.Events;
import thunderheadeng.util.IEventObserver;
import thunderheadeng.util.IEventRecord;
import thunderheadeng.util.LinkedIdentityHashSet;
import thunderheadeng.util.Pair;

import evdator.EvdatorApp;
import evdator.data.EvdatorData;
import evdator.feature.comps.IFeatureAnimator;

/**
 * Animates the result leaves of one type: keeps, for every time step, the values of each leaf at
 * that step, and gives the leaves the values of the animation time. As the segment animator, but
 * for any leaf type.
 *
 * @param <L> leaf type
 * @param <D> values of one leaf at one time step
 */
abstract class LeafAnimator<L extends DataNode.ObjectLeaf, D> implements IFeatureAnimator, IEventObserver
{
    private final Class<L> d_type;
    /** Frames by time: the values of each leaf with results at that time. Replaced when leaves are added. */
    private IFrameSrc<Map<L, D>> d_frameSrc = new DefaultFrameSrc<>();
    private final Set<L> d_leaves = new LinkedIdentityHashSet<>();

    protected LeafAnimator(Class<L> type)
    {
        d_type = type;
    }

    /** The values of leaf at time step step (an index into its times). */
    protected abstract D getFrameData(L leaf, int step);

    /** Gives leaf the values between frame1 and frame2 (interpT 0 at frame1, 1 at frame2). */
    protected abstract void setAnimationData(L leaf, D frame1, D frame2, double interpT);

    @Override
    public void update(Events events)
    {
        IEventRecord<L> records = events.getEvents(d_type);
        if (records.hasAddedObjs())
        {
            // The frames are rebuilt from every leaf of the results, not only the new ones.
            Collection<L> leaves = EvdatorApp.getAppData().getComponentData(ResultsDataComp.GUID).flatten(d_type);
            d_leaves.addAll(leaves);
            d_frameSrc = createFrameSrc(leaves);
            EventQueue.invokeLater(() -> events.changed(EvdatorApp.getAppData(), ANIMATION_CHANGED));
        }
        if (records.hasRemovedObjs())
        {
            d_leaves.removeAll(records.getRemovedObjs());
            EventQueue.invokeLater(() -> events.changed(EvdatorApp.getAppData(), ANIMATION_CHANGED));
        }
    }

    private IFrameSrc<Map<L, D>> createFrameSrc(Collection<L> leaves)
    {
        DefaultFrameSrc<Map<L, D>> frameSrc = new DefaultFrameSrc<>();
        for (L leaf : leaves)
        {
            double[] times = leaf.getTimes();
            for (int i = 0; i < times.length; i++)
            {
                final int step = i;
                frameSrc.computeFrame(times[step], (time, old) -> {
                    Map<L, D> frame = old == null ? new IdentityHashMap<>() : old;
                    frame.put(leaf, getFrameData(leaf, step));
                    return frame;
                });
            }
        }
        return frameSrc;
    }

    @Override
    public boolean update(IAnimSession session)
    {
        EvdatorData data = EvdatorApp.getAppData();
        InterpInfo<Map<L, D>> ii = d_frameSrc.getFrames(session.get(IAnimSession.TIME));
        if (ii.frame1() == null)
            return true;
        // All leaves get their values in one batch of changes.
        data.pauseUpdates();
        try
        {
            for (L leaf : d_leaves)
            {
                D frame1 = ii.frame1().get(leaf), frame2 = ii.frame2().get(leaf);
                // A leaf without values at this time (another run's times) keeps its values.
                if (frame1 != null)
                    setAnimationData(leaf, frame1, frame2 != null ? frame2 : frame1, ii.interpT());
            }
        }
        finally
        {
            data.resumeUpdates();
        }
        return true;
    }

    @Override
    public Pair<Double, Double> getTimeRange()
    {
        if (d_leaves.isEmpty())
            return new Pair<>(Double.POSITIVE_INFINITY, Double.NEGATIVE_INFINITY);
        return d_frameSrc.getTimeRange();
    }
}
