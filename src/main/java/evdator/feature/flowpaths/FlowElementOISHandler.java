/*
 * Supplies stream-loading upgrades for flow elements and flow paths. Each call to newSession gives
 * a fresh Session for one load: it re-links each path to an element held in the flow element root,
 * applies numbered version steps that rebuild group nodes and re-add objects recorded by an
 * earlier step, and swaps legacy enum instances for their current values. A legacy class name is
 * also mapped to a legacy type so older streams can be read.
 */
package evdator.feature.flowpaths;

import java.util.ArrayList;
import java.util.Collection;

import thunderheadeng.io.LegacyDictionary;
import thunderheadeng.util.WarningReport;

import evdator.data.IMerlinObj;
import evdator.data.EvdatorData;
import evdator.io.IInputStreamFeatureHandler;
import evdator.io.EvdatorIO;
import evdator.io.EvdatorOIS;

public class FlowElementOISHandler implements IInputStreamFeatureHandler {
    public ISession newSession() {
        return new Session();
    }

    private static class Session implements ISession {
        public boolean applyAlwaysFirstUpdates(EvdatorOIS.DecisionMaker responseHandler, WarningReport warns,
          EvdatorData vd, int streamVersion) {
            var flowPathRoot = vd.getComponentData(FlowPathsFeature.GUID);
            var flowElementRoot = vd.getComponentData(FlowElementData.GUID);

            Collection<FlowPath> deepMembers = flowPathRoot.flatten(FlowPath.class);
            // A mutable copy of the root's elements, so elements added while checking one path are
            // matched by later paths.
            Collection<FlowElement> flowElemDeepMembers = new ArrayList<>(flowElementRoot.flatten(FlowElement.class));
            boolean modified = false;

            for(var elem : deepMembers) {
                var feRoot = elem.getFlowElement();

                // An equal element already in the root needs nothing; otherwise a surrogate-equal
                // element replaces the path's reference, so paths holding copies of one element
                // end up sharing the root's instance.
                var foundElem = flowElemDeepMembers.stream().filter(feRoot::equals).findFirst().orElse(null);
                if(foundElem != null) {
                    /// Handled
                    continue;
                } else {
                    var surrogate = flowElemDeepMembers.stream().filter(
                        feRoot::surrogateEquals
                    ).findFirst().orElse(null);

                    if(surrogate != null) {
                        elem.setFlowElement(surrogate);
                        modified = true;
                        continue;
                    }
                }

                /// No match found; add the path's element to the root.
                flowElementRoot.add(feRoot);
                // Added to the working list too, so a later path holding an equal element links to
                // this one instead of adding a second copy.
                flowElemDeepMembers.add(feRoot);
                modified = true;
            }

            // true tells the caller that at least one path or the root changed.
            return modified;
        }

        public void registerLegacyClass(LegacyDictionary dict) {
            dict.addLegClass(EvdatorIO.Version.VER_0202.num, "evdator.feature.flowpaths.FlowElementRoot$Default",
                evdator.legacy.v0201.feature.flowpaths.FlowElementRoot.Default.class);
        }

        public boolean applyVersionUpdates(int updateVer, int streamVer, EvdatorOIS.DecisionMaker responseHandler,
          EvdatorOIS.ChangeTracker changeTracker, WarningReport warns, EvdatorData vd) {

            var elemRoot = vd.getComponentData(FlowElementData.GUID);
            var pathRoot = vd.getComponentData(FlowPathsFeature.GUID);

            // Each block runs only during its own update step and only for streams older than the
            // version it targets; here plain groups are replaced by the element and path node
            // types.
            if(updateVer == 204 && streamVer < 205) {
                EvdatorOIS.findAndReplaceComposites(elemRoot, name -> new FlowElementRoot.FlowElementNode(name));
                EvdatorOIS.findAndReplaceComposites(pathRoot, name -> new FlowPathRoot.FlowPathNode(name));
            }

            if(updateVer == 205 && streamVer < 205) {
                // Objects recorded under step 204 are re-added to the root matching their type;
                // objects of other types are skipped.
                if(changeTracker.changeObjs.containsKey(204)) {
                    for(IMerlinObj elem : changeTracker.changeObjs.get(204)) {
                        if(elem instanceof FlowElement)
                            elemRoot.add(elem);
                        if(elem instanceof FlowPath)
                            pathRoot.add(elem);
                    }
                }
            }

            if(updateVer == 206 && streamVer < 206) {
                // All flow paths are recorded under 206 for later steps to read; putIfAbsent keeps
                // any list already stored there.
                changeTracker.changeObjs.putIfAbsent(206, new ArrayList<>());
                changeTracker.changeObjs.get(206).addAll(pathRoot.flatten(FlowPath.class));
            }

            // Every step returns false; its effects go only through the roots and the change
            // tracker.
            return false;
        }

        public boolean isResolveObject(int vntsFileVersion, Object obj) {
            // Each legacy enum is replaced only when the stream predates the version listed beside
            // it.
            var defaultEnum = vntsFileVersion < EvdatorIO.Version.VER_217.num &&
                obj instanceof evdator.legacy.v0201.feature.flowpaths.FlowElementRoot.Default;

            var powerlawEnum = vntsFileVersion < EvdatorIO.Version.VER_222.num &&
                obj instanceof evdator.legacy.v221.flowpaths.FlowElement.PowerlawModel;

            var leakageAreaType = vntsFileVersion < EvdatorIO.Version.VER_222.num &&
                obj instanceof evdator.legacy.v221.flowpaths.FlowElement.LeakageAreaType;

            return defaultEnum || powerlawEnum || leakageAreaType;
        }

        public Object getResolveObject(Object obj) {
            if (obj instanceof evdator.legacy.v0201.feature.flowpaths.FlowElementRoot.Default def)
                return def.resolveAs;
            else if(obj instanceof evdator.legacy.v221.flowpaths.FlowElement.PowerlawModel powerlaw)
                return powerlaw.resolveAs;
            else if(obj instanceof evdator.legacy.v221.flowpaths.FlowElement.LeakageAreaType leakageAreaType)
                return leakageAreaType.resolveAs;

            // Only the three types accepted by isResolveObject should reach here; with assertions
            // off anything else is returned unchanged.
            assert false;
            return obj;
        }
    }
}
