package evdator.feature.results;

import thunderheadeng.util.theUtil;

/** Animates the path results: pressure and flows of each path at the animation time. */
public class DataNodeAnimator extends LeafAnimator<DataNode.VisLeaf, DataNodeAnimator.FrameData>
{
    record FrameData(double dp, double flow0, double flow1) {}

    public DataNodeAnimator()
    {
        super(DataNode.VisLeaf.class);
    }

    @Override
    protected FrameData getFrameData(DataNode.VisLeaf leaf, int step)
    {
        return new FrameData(leaf.getDifferentialPressures()[step], leaf.getPrimaryFlows()[step], leaf.getSecondaryFlows()[step]);
    }

    /** The shown values are those of frame1; the arrow lengths are interpolated. */
    @Override
    protected void setAnimationData(DataNode.VisLeaf leaf, FrameData f1, FrameData f2, double t)
    {
        leaf.setAnimationData(f1.dp, theUtil.lerp(f1.dp, f2.dp, t), f1.flow0, theUtil.lerp(f1.flow0, f2.flow0, t),
                f1.flow1, theUtil.lerp(f1.flow1, f2.flow1, t));
    }
}
