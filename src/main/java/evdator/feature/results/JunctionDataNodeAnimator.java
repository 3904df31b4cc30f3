package evdator.feature.results;

import thunderheadeng.util.theUtil;

/** Animates the junction results: flow, temperature, pressure and density at the animation time. */
public class JunctionDataNodeAnimator extends LeafAnimator<DataNode.JunctionVisLeaf, JunctionDataNodeAnimator.FrameData>
{
    record FrameData(double flow, double temperature, double pressure, double density) {}

    public JunctionDataNodeAnimator()
    {
        super(DataNode.JunctionVisLeaf.class);
    }

    @Override
    protected FrameData getFrameData(DataNode.JunctionVisLeaf leaf, int step)
    {
        return new FrameData(leaf.getFlows()[step], leaf.getTemperatures()[step], leaf.getPressures()[step], leaf.getDensities()[step]);
    }

    /** The shown values are those of frame1; the arrow length is interpolated. */
    @Override
    protected void setAnimationData(DataNode.JunctionVisLeaf leaf, FrameData f1, FrameData f2, double t)
    {
        leaf.setAnimationData(f1.flow, theUtil.lerp(f1.flow, f2.flow, t), f1.temperature, f1.pressure, f1.density);
    }
}
