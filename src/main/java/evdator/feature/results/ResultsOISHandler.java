package evdator.feature.results;

import java.util.Collection;
import java.util.Map;
import java.util.stream.Collectors;

import thunderheadeng.util.WarningReport;

import evdator.data.EvdatorData;
import evdator.feature.flowpaths.FlowPath;
import evdator.io.IInputStreamFeatureHandler;
import evdator.io.EvdatorOIS;

public class ResultsOISHandler implements IInputStreamFeatureHandler
{
    @Override
    public ISession newSession()
    {
        return new Session();
    }

    private static class Session implements ISession
    {
        @Override
        public boolean applyVersionUpdates(int updateVer, int streamVer, EvdatorOIS.DecisionMaker responseHandler, EvdatorOIS.ChangeTracker changes, WarningReport warns, EvdatorData vd)
        {
            DataNode.ResultsRoot resRoot = vd.getComponentData(ResultsDataComp.GUID);

            // Runs only at the 207 update step, and only for streams written before 207.
            if (updateVer == 207 && streamVer < 207)
            {
                // Resources node has been converted from a hierarchy of VisNode to VisRoot
                // v 206
                //  ExampleBuilding
                //    - Segment0 [VisNode]
                //      - Flow0dP [VisLeaf]
                //      - Flow0Metrics [VisLeaf]
                //    - Inlet1 [VisNode]
                //      - Flow0dP [VisLeaf]
                //      - Flow0Metrics [VisLeaf]
                // v 207
                //  ExampleBuilding [VisRoot .. each of these is actually a VisRoot]
                //    - Segment0 [VisRoot]
                //      - Flow0dP [VisLeaf]
                //      - Flow0Metrics [VisLeaf]
                //    - Inlet1 [VisRoot]
                //      - Flow0dP [VisLeaf]
                //      - Flow0Metrics [VisLeaf]
                //
                // Problem is that the VisNode objects are ended up thrown onto the OIS queue mixed in with the VisLeaf objects.
                // We have to reconstruct the proper leaf parent by looking for the flow paths.

                Map<String, FlowPath> paths = changes.changeObjs.get(206).stream()
                        .filter(o -> o instanceof FlowPath)
                        .map(o -> (FlowPath)o)
                        .collect(Collectors.toMap(FlowPath::getName, f -> f, (a,b) -> a));


                // Flow paths are taken from the objects changed at 206 and keyed by name; on
                // duplicate names the first path is kept.
                Collection<DataNode.VisRoot> roots = resRoot.flatten(DataNode.VisRoot.class);
                for (DataNode.VisRoot pathVisRoot : roots)
                {
                    for (DataNode.VisLeaf leaf : pathVisRoot.flatten(DataNode.VisLeaf.class))
                    {
                        // A leaf is attached to a flow path only when its name matches a path name
                        // exactly; leaves with no match stay where they are.
                        if (paths.containsKey(leaf.getName()))
                            pathVisRoot.addLeaf(paths.get(leaf.getName()), leaf);
                    }
                }
            }

            // Every path returns false, including after the 207 rebuild.
            return false;
        }
    }
}
