/*
 * Handles model-stream version upgrades for levels. When a stream older than version 204 is
 * loaded, it rebuilds the composites on every floor as GeomComposite instances. It then walks each
 * floor's composite tree and removes objects of four kinds: AHS points, flow elements, flow paths
 * and wind profiles. The removed objects are recorded in the change tracker under version 204.
 */
package evdator.feature.levels;

import java.util.ArrayList;
import java.util.Collection;

import thunderheadeng.util.WarningReport;

import evdator.data.GeomComposite;
import evdator.data.IMerlinObj;
import evdator.data.EvdatorData;
import evdator.data.schematics.Floor;
import evdator.feature.ahs.AHSPoint;
import evdator.feature.flowpaths.FlowElement;
import evdator.feature.flowpaths.FlowPath;
import evdator.feature.windprofiles.WindProfile;
import evdator.io.IInputStreamFeatureHandler;
import evdator.io.EvdatorOIS;

public class LevelsOISHandler implements IInputStreamFeatureHandler {

    @Override
    public ISession newSession() {
        return new Session();
    }

    private static class Session implements IInputStreamFeatureHandler.ISession {
        @Override
        public boolean applyVersionUpdates(int updateVer, int streamVer, EvdatorOIS.DecisionMaker responseHandler, EvdatorOIS.ChangeTracker changes, WarningReport warns, EvdatorData vd) {
            // Runs only for the 204 update step, and only when the stream predates it; newer
            // streams skip this.
            if (updateVer == 204 && streamVer < 204) {
                Collection<IMerlinObj> removedObjs = new ArrayList<>();
                // replace composites on each floor and remove stranded objects from them
                for (Floor floor : vd.floors.flatten(Floor.class)) {
                    // Composites are replaced before the stranded scan so that the scan walks the
                    // replaced tree.
                    EvdatorOIS.findAndReplaceComposites(floor, name -> new GeomComposite<>(name));
                    markAndRemoveStrandedObjs(floor, removedObjs);
                }

                // putIfAbsent keeps any list already stored for 204, so objects recorded elsewhere
                // for that version are appended to rather than replaced.
                changes.changeObjs.putIfAbsent(204, new ArrayList<>());
                changes.changeObjs.get(204).addAll(removedObjs);
            }
            return false;
        }

        @Override
        public boolean applyAlwaysPostUpdates(EvdatorOIS.DecisionMaker responseHandler, WarningReport warns, EvdatorData vd, int streamVersion) {
            boolean modified = false;

            return modified;
        }

        /**
         * The four types are removed from every composite level, nested ones included.
         */
        private static boolean isStrandedObj(IMerlinObj child) {
            return child instanceof AHSPoint
                    || child instanceof FlowElement
                    || child instanceof FlowPath
                    || child instanceof WindProfile;
        }

        /**
         * Recursion into child composites happens inside the loop, so nested levels are cleaned
         * before this level's own removals.
         */
        private static void markAndRemoveStrandedObjs(GeomComposite root, Collection<IMerlinObj> markedObjs) {
            Collection<IMerlinObj> toRemove = new ArrayList<>();
            Collection<IMerlinObj> children = root.getMembers();
            for (IMerlinObj child : children) {
                if (child instanceof GeomComposite) markAndRemoveStrandedObjs((GeomComposite) child, markedObjs);
                // stranded objects are recorded and removed from this composite
                else if (isStrandedObj(child)) {
                    markedObjs.add(child);
                    toRemove.add(child);
                }
            }
            // Removal is deferred until after iteration so the member collection is not changed
            // while it is being walked.
            root.removeAll(toRemove);
        }
    }
}
