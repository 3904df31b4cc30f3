/*
 * Adds duct segments to the 3D model view. createDisplayManager pairs a scene provider, which uses
 * the PROPS render overrides and is excluded from floor clipping, with a geometry display manager
 * for ISegmentObj. That manager's visibility follows the property and the level elevation from
 * getLevelZ. addFilterItems adds a "Show Duct Segments" toggle to the view's filter menu.
 */
package evdator.feature.ducts;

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

public class SegmentSceneItem implements ISceneItem
{
	/**
	 * Render overrides for segment geometry: polygon offset 1,1, no outlines, no outline on
	 * selected faces, and lighting disabled.
	 */
	public static final GlobalDisplayMgr.IScenePropsProvider PROPS = GlobalDisplayMgr.overrideProps(
			ISceneRenderOptions.SOLID_POLYGON_OFFSET, new float[] {1f, 1f},
			ISceneRenderOptions.DRAW_OUTLINES, false,
			ISceneRenderOptions.DRAW_SELECTED_FACES_OUTLINE, false,
			ISceneRenderOptions.LIGHTMODEL, ISceneRenderOptions.LightModel.DISABLED);
	
	@Override
	public DisplayManagerInfo<?> createDisplayManager(ModelView mv, EvdatorData md)
	{
		// No scene finder is supplied beyond the render target, so Optional.empty() is passed.
		DefSceneProvider<ISegmentObj> sceneProvider = new DefSceneProvider<>(SceneInfo.normalRenderTarget(PROPS, SceneInfo.SO.EXCLUDE_FLOOR_CLIP), Optional.empty());
		return new DisplayManagerInfo<>(sceneProvider,
				new GeomDispMgr<>(md, mv, ISegmentObj.class, sceneProvider, VisInfo.linkVisToPropAndLevel(ISegmentObj::getLevelZ)));
	}
	
	@Override
	public void addFilterItems(ModelView mv, GroupedSequence root)
	{
		FilterAction<ISegmentObj> action = new FilterAction<>(Intl.intl("Show Duct Segments"), DuctObjectsData.SEGMENT_ICON, true, ISegmentObj.class);
		root.add(61, action);
	}
}
