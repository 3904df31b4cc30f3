/*
 * Registers duct junctions with the 3D scene in two ways. It creates a display manager that draws
 * Junction geometry using shared render overrides, with visibility tied to level through the
 * location's z value. It also adds a filter toggle to the view menu.
 */
package evdator.feature.ducts;

import java.util.Optional;

import thunderheadeng.scene3d.nativebuffered.ISceneRenderOptions;
import thunderheadeng.scene3d.nativebuffered.ISceneRenderOptions.LightModel;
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
import evdator.mv.displays.SceneInfo.SO;
import evdator.mv.displays.VisInfo;
import evdator.mv.displays.scenefinders.DefSceneProvider;

/**
 * Scene component for duct junction.
 */
public class JunctionSceneItem implements ISceneItem {

	/**
	 * Render overrides shared by both render targets: a polygon offset of {1, 1} on solid faces,
	 * no outlines, no selected-face outline, and lighting disabled.
	 */
	public static final GlobalDisplayMgr.IScenePropsProvider PROPS = GlobalDisplayMgr.overrideProps(
			ISceneRenderOptions.SOLID_POLYGON_OFFSET, new float[] { 1, 1 },
			ISceneRenderOptions.DRAW_OUTLINES, false,
			ISceneRenderOptions.DRAW_SELECTED_FACES_OUTLINE, false,
			ISceneRenderOptions.LIGHTMODEL, LightModel.DISABLED);

	@Override
	public DisplayManagerInfo<?> createDisplayManager(ModelView mv, EvdatorData md) {
		// The normal render target excludes floor clipping. The clip-caps target is built with the
		// same overrides.
		final DefSceneProvider<Junction> sceneProvider = new DefSceneProvider<Junction>(SceneInfo
				.normalRenderTarget(PROPS, SO.EXCLUDE_FLOOR_CLIP), Optional.of(SceneInfo.clipCapsRenderTarget(PROPS)));
		return new DisplayManagerInfo<Junction>(sceneProvider, new GeomDispMgr<Junction>(md, mv, Junction.class,
				sceneProvider, VisInfo.linkVisToPropAndLevel(e -> e.get(Junction.LOCATION).z)));
	}

	@Override
	public void addFilterItems(ModelView mv, GroupedSequence root) {
		FilterAction<Junction> action = new FilterAction<Junction>(Intl.intl("Show Duct Junctions"),
				DuctObjectsData.JUNCTION_ICON, true, Junction.class);
		// The number 60 places this entry within the grouped sequence relative to other filter
		// entries.
		root.add(60, action);
	}

}
