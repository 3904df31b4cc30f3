/*
 * Turns each leaf's segment result arrays into animation frames keyed by time and, on each
 * animation tick, writes interpolated flow and pressure values back into the leaves. When leaves
 * are added, the event update rebuilds the frame source. When leaves are removed, it drops them
 * from the tracked set. Either way it then posts ANIMATION_CHANGED on the AWT event thread. The
 * tick reads the frame pair around the session time and walks only the tracked leaves.
 */
package evdator.feature.results;

import java.awt.EventQueue;
import java.util.Collection;
import java.util.IdentityHashMap;
import java.util.Map;
import java.util.Set;

import thunderheadeng.animate.DefaultFrameSrc;
import thunderheadeng.animate.IAnimSession;
import thunderheadeng.animate.IAnimator;
import thunderheadeng.animate.IFrameSrc;
import thunderheadeng.animate.InterpInfo;
import thunderheadeng.util.Events;
import thunderheadeng.util.IEventObserver;
import thunderheadeng.util.IEventRecord;
import thunderheadeng.util.LinkedIdentityHashSet;
import thunderheadeng.util.Pair;
import thunderheadeng.util.theUtil;

import evdator.EvdatorApp;
import evdator.data.EvdatorData;
import evdator.feature.comps.IFeatureAnimator;

/// Animates segment results by storing frame data for each leaf and interpolating it for the animation time.
public class SegmentDataNodeAnimator implements IFeatureAnimator, IEventObserver, IAnimator
{
    /**
     * One time sample for one leaf: differential pressure, flow and flow density.
     */
    private record FrameData(double dp, double flow, double flowDensity) {}

    // FrameData for leaves, interpolated and swapped out as needed.
    private static class DataNodeFrame
    {
        // Maps all the known leaves to their frame data (null means that the leaf has no frame data for this time period)
        private final Map<DataNode.SegmentVisLeaf, FrameData> d_vals = new IdentityHashMap<>();

        public FrameData getData(DataNode.SegmentVisLeaf leaf)
        {
            return d_vals.get(leaf);
        }

        public void add(DataNode.SegmentVisLeaf leaf, FrameData val)
        {
            d_vals.put(leaf, val);
        }
    }

    private IFrameSrc<DataNodeFrame> d_frameSrc = new DefaultFrameSrc<>();
    // All the DataNodeLeafs that have been converted into animation frames
    private final Set<DataNode.SegmentVisLeaf> d_dataLeaves = new LinkedIdentityHashSet<>();

    @Override
    public void update(Events events)
    {
        IEventRecord<DataNode.SegmentVisLeaf> leafRecords = events.getEvents(DataNode.SegmentVisLeaf.class);

        boolean leavesAdded = leafRecords.hasAddedObjs();
        if (leavesAdded)
        {
            EvdatorData data = EvdatorApp.getAppData();
            Collection<DataNode.SegmentVisLeaf> visLeaves = data.getComponentData(ResultsDataComp.GUID).flatten(DataNode.SegmentVisLeaf.class);
            d_dataLeaves.addAll(visLeaves);
            // The frame source is rebuilt from all SegmentVisLeafs under the results root, not
            // only the added ones, so it matches the full current set.
            d_frameSrc = createFrameSrc(visLeaves);
            EventQueue.invokeLater(() -> events.changed(EvdatorApp.getAppData(), ANIMATION_CHANGED));
        }

        boolean leavesRemoved = events.getEvents(DataNode.SegmentVisLeaf.class).hasRemovedObjs();
        if (leavesRemoved)
        {
            // Removal only shrinks the tracked set; frames keep the removed leaves' samples, but
            // the tick never visits them.
            d_dataLeaves.removeAll(leafRecords.getRemovedObjs());
            EventQueue.invokeLater(() -> events.changed(EvdatorApp.getAppData(), ANIMATION_CHANGED));
        }
    }

    private IFrameSrc<DataNodeFrame> createFrameSrc(Collection<DataNode.SegmentVisLeaf> leaves)
    {
        DefaultFrameSrc<DataNodeFrame> frameSrc = new DefaultFrameSrc<>();
        for(DataNode.SegmentVisLeaf leaf : leaves)
        {
            // The pressure, flow and flow-density arrays are read at the same index as the times,
            // so each must be at least as long as getTimes().
            for (int i = 0; i < leaf.getTimes().length; i++)
            {
                // The lambda needs an effectively final copy of i.
                final int currFrame = i;
                frameSrc.computeFrame(leaf.getTimes()[currFrame], (time, oldFrame) -> {
                    // If another leaf already made a frame at this time, oldFrame is that frame
                    // and the samples share it: leaf A at times 0 and 10 with leaf B at 10 gives a
                    // frame at 0 holding A and one at 10 holding A and B.
                    DataNodeFrame frame = oldFrame == null ? new DataNodeFrame() : oldFrame;

                    frame.add(leaf, new FrameData(leaf.getPressures()[currFrame], leaf.getFlows()[currFrame], leaf.getFlowDensities()[currFrame]));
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
        // Leaf setters run with updates paused, and the finally block resumes them even if a
        // lookup throws.
        data.pauseUpdates();
        try
        {
            double time = session.get(IAnimSession.TIME);

            // Find the frames around the current time
            InterpInfo<DataNodeFrame> ii = d_frameSrc.getFrames(time);

            for (DataNode.SegmentVisLeaf leaf : d_dataLeaves)
            {
                FrameData frame1Data = ii.frame1().getData(leaf); /*(null if the leaf doesn't have data for this time range)*/
                FrameData frame2Data = ii.frame2().getData(leaf);
                // A leaf with no sample in the earlier frame is left untouched; a missing later
                // sample holds the earlier value.
                if (frame1Data == null)
                    continue;
                if (frame2Data == null)
                    frame2Data = frame1Data;
                // Flow and dP each pass the frame1 value and a linear blend, e.g. flows 2.0 and
                // 4.0 at interpT 0.25 give 2.5; flow density is not blended.
                leaf.setAnimationData(frame1Data.flow, theUtil.lerp(frame1Data.flow, frame2Data.flow, ii.interpT()),
                                      frame1Data.dp, theUtil.lerp(frame1Data.dp, frame2Data.dp, ii.interpT()), frame1Data.flowDensity );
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
        // With no tracked leaves the range is inverted, starting at +infinity and ending at
        // -infinity, so it spans no time.
        if (d_dataLeaves.isEmpty())
            return new Pair<>(Double.POSITIVE_INFINITY, Double.NEGATIVE_INFINITY);
        return d_frameSrc.getTimeRange();
    }
}
