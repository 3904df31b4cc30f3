/*
 * Plugs viewpoints into the model view. createDisplayManager pairs a scene provider with a
 * geometry display manager for Viewpoint objects, and addFilterItems adds a filter action for
 * showing viewpoints.
 */
package evdator.feature.views;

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

public class ViewpointSceneItem implements ISceneItem {
	private static final float Z_RESOLVE_DIST = 1;	
	/**
	 * Scene overrides that set a solid polygon offset of 2,2 and turn off outlines, including the
	 * outline on selected faces.
	 */
	public static final GlobalDisplayMgr.IScenePropsProvider PROPS = GlobalDisplayMgr.overrideProps(
		ISceneRenderOptions.SOLID_POLYGON_OFFSET, new float[]{ 2.0F, 2.0F },
		ISceneRenderOptions.DRAW_OUTLINES, false,
		ISceneRenderOptions.DRAW_SELECTED_FACES_OUTLINE, false);
		
	@Override
	public DisplayManagerInfo<?> createDisplayManager( ModelView mv, EvdatorData md ) {
		// Viewpoints render to the normal target with PROPS, without clipping, and are excluded
		// from scene bounds. Their shown state follows only the object's visibility property.
		DefSceneProvider<Viewpoint> sceneProvider = new DefSceneProvider<>(
			SceneInfo.normalRenderTarget( PROPS, SceneInfo.SO.NO_CLIP, SceneInfo.SO.EXCLUDE_BOUNDS ), Optional.empty());
		
		return new DisplayManagerInfo<>( sceneProvider, new GeomDispMgr<>( md, mv, Viewpoint.class, sceneProvider, VisInfo.linkVisToPropOnly() ) );
	}
	
	@Override public void addFilterItems( ModelView mv, GroupedSequence root ) {
		FilterAction<Viewpoint> action = new FilterAction<Viewpoint>(Intl.intl( "Show Viewpoints" ), ViewFeature.ICON_CAMERA, true , Viewpoint.class );
		root.add( 10, action );
	}
}
