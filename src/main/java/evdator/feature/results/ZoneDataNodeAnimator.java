package evdator.feature.results;

/** Animates the zone results: temperature, pressure and density of each zone at the animation time. */
public class ZoneDataNodeAnimator extends LeafAnimator<DataNode.ZoneVisLeaf, ZoneDataNodeAnimator.FrameData>
{
    record FrameData(double temperature, double pressure, double density) {}

    public ZoneDataNodeAnimator()
    {
        super(DataNode.ZoneVisLeaf.class);
    }

    @Override
    protected FrameData getFrameData(DataNode.ZoneVisLeaf leaf, int step)
    {
        return new FrameData(leaf.getTemperatures()[step], leaf.getPressures()[step], leaf.getDensities()[step]);
    }

    /** Zones show the values of the time step reached (frame1). */
    @Override
    protected void setAnimationData(DataNode.ZoneVisLeaf leaf, FrameData f1, FrameData f2, double t)
    {
        leaf.setAnimationData(f1.temperature, f1.pressure, f1.density);
    }
}
