/*
 * Hooks AHS points into model-view rendering and the filter menu. createDisplayManager builds a
 * scene provider with a normal render target that excludes floor clipping and a clip-cap target,
 * both using PROPS. A GeomDispMgr then draws the AHSPoint objects through that provider, with
 * visibility tied to the property and to the level found from each point's height.
 */
package evdator.feature.ahs;

import java.util.Optional;

import thunderheadeng.scene3d.nativebuffered.ISceneRenderOptions;
import thunderheadeng.util.GroupedSequence;

import evdator.Intl;
import evdator.data.EvdatorData;
import evdator.feature.comps.DisplayManagerInfo;
import evdator.feature.comps.ISceneItem;
import evdator.mv.FilterAction;
import evdator.mv.ModelView;
import evdator.mv.displays.GeomDispMgr;
import evdator.mv.displays.GlobalDisplayMgr;
import evdator.mv.displays.SceneInfo;
import evdator.mv.displays.VisInfo;
import evdator.mv.displays.scenefinders.DefSceneProvider;

public class AHSPointSceneItem implements ISceneItem {

// Render options for the normal and clip-cap targets: polygon offset,
// no outlines and no lighting.
public static final GlobalDisplayMgr.IScenePropsProvider PROPS = GlobalDisplayMgr.overrideProps(
        ISceneRenderOptions.SOLID_POLYGON_OFFSET, new float[] { 1.0f, 1.0f },
        ISceneRenderOptions.DRAW_OUTLINES, false,
        ISceneRenderOptions.DRAW_SELECTED_FACES_OUTLINE, false,
        ISceneRenderOptions.LIGHTMODEL, ISceneRenderOptions.LightModel.DISABLED );

@Override
public DisplayManagerInfo<?> createDisplayManager(ModelView mv, EvdatorData md) {

	@SuppressWarnings("unchecked")
	DefSceneProvider<AHSPoint> sceneProvider = new DefSceneProvider<>(
	        SceneInfo.normalRenderTarget(PROPS, SceneInfo.SO.EXCLUDE_FLOOR_CLIP),
	        Optional.of(SceneInfo.clipCapsRenderTarget(PROPS)));
	
	return new DisplayManagerInfo<>(sceneProvider,
		new GeomDispMgr<>(md, mv, AHSPoint.class, sceneProvider,
				VisInfo.linkVisToPropAndLevel((AHSPoint param) -> param.get(AHSPoint.LOCATION).z))
	);
}

@Override
public void addFilterItems(ModelView mv, GroupedSequence root) {
	
	// Registers a "Show AHS Zone Points" filter for the AHSPoint class, with the feature icon, at
	// slot 50 of the root group.
	FilterAction<AHSPoint> ahsPointFilter = new FilterAction<>(Intl.intl("Show AHS Zone Points"), AHSFeature.ICON, true, AHSPoint.class);
	root.add(50, ahsPointFilter);
}

}
