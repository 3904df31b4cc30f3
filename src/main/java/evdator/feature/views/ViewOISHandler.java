/*
 * Upgrades older saved files while they are read: when update step 223 runs on a stream older than
 * 223, the legacy CameraList tree from the file is converted into View objects under a new
 * ViewRoot, which replaces the view component data. newSession hands out a separate Session
 * object, and registerLegacyClass maps the old class names so the legacy camera objects can be
 * deserialized before that conversion.
 */
package evdator.feature.views;

import java.util.List;

import thunderheadeng.io.LegacyDictionary;
import thunderheadeng.util.TypeFilter;
import thunderheadeng.util.WarningReport;

import evdator.data.Composite;
import evdator.data.NamedMerlinObj;
import evdator.data.EvdatorData;
import evdator.io.IInputStreamFeatureHandler;
import evdator.io.EvdatorIO;
import evdator.io.EvdatorOIS;
import evdator.legacy.v222.data.camera.Camera;
import evdator.legacy.v222.data.camera.CameraList;

public class ViewOISHandler implements IInputStreamFeatureHandler {
    
    @Override
    public IInputStreamFeatureHandler.ISession newSession() {
        return new Session();
    }
    
    private static class Session implements IInputStreamFeatureHandler.ISession {
        @Override
        public boolean applyVersionUpdates(int updateVer, int streamVer, EvdatorOIS.DecisionMaker responseHandler, EvdatorOIS.ChangeTracker changes, WarningReport warns, EvdatorData vdata) {
            boolean modified = false;
            // Only the 223 step on an older stream does any work; every other call returns false
            // and changes nothing.
            if( updateVer == 223 && streamVer < 223 ){
                // The new root already holds its own "Default" view from its constructor, so
                // converted views are added next to it.
                ViewRoot updated = new ViewRoot();
                vdata.setComponentData(ViewFeature.GUID, updated);
                CameraList cl = (CameraList) vdata.getVer222Cameras();
                Composite<?> newViews = Pre223.convertViews(vdata, updated, cl);
                // Only the members of the converted top group are added, so the outer camera list
                // does not become an extra group level.
                updated.addAll(newViews.getMembers());
                // The load is reported as modified only when the converted top group has members.
                modified |= !newViews.isEmpty();
                // deselect legacy camera objects
                List<Object> toRemove = vdata.selection.flatten(Object.class, new TypeFilter(new Class[]{CameraList.class, Camera.class})).stream().toList();
                vdata.selection.deselectAll(toRemove);
            } 
            return modified;
        }
        
        private static class Pre223 {
            /**
             * Recurses through the camera tree: each CameraList becomes a group made by the
             * parent's newGroup, and each Camera becomes a View through asView. newGroup does not
             * attach the group, so the caller adds it. Null results, which come only from the
             * default branch with assertions off, are skipped.
             */
            private static Composite<?> convertViews(EvdatorData md, Composite<?> parent, CameraList group){
                Composite<?> newNode = parent.newGroup(group.getName());
                for(var m : group.getMembers() ){
                    NamedMerlinObj newMember = switch( m ){
                        case CameraList child -> convertViews(md,newNode,child);
                        case Camera c -> c.asView(md);
                        default -> {assert false; yield null; }
                    };
                    if( newMember != null ){
                        newNode.add(newMember);
                    }
                }
                return newNode;
            }
        }

        @Override
        public void registerLegacyClass(LegacyDictionary dict) {
            // Old class names are mapped to the legacy camera classes under the version 223 number
            // so streams written before that step can still be read.
            dict.addLegClass(EvdatorIO.Version.VER_223.num, "evdator.data.camera.CameraList", CameraList.class);
            dict.addLegClass(EvdatorIO.Version.VER_223.num, "evdator.data.camera.Camera", Camera.class);
        }
    }
}
