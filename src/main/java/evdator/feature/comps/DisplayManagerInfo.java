package evdator.feature.comps;

import evdator.mv.displays.IMerlinDispMgr;
import evdator.mv.displays.scenefinders.ISceneProvider;

/**
 * Data object comprising the information needed to create a display manager for display of objects from a feature.
 * 
 */
public record DisplayManagerInfo<ObjT>(ISceneProvider<ObjT> sceneProvider, IMerlinDispMgr<ObjT> mgr) {

}
