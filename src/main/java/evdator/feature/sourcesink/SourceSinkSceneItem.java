/*
 * Provides the 3D display and a view filter for source/sinks. createDisplayManager pairs a scene
 * provider with a geometry display manager. The provider has a normal render target that is
 * excluded from floor clipping and a clip-caps target, and both use the PROPS overrides.
 * Visibility follows a property and the level through the z of LOCATION. addFilterItems adds a
 * "Show Source/Sinks" toggle, on by default.
 */
package evdator.feature.sourcesink;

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

public class SourceSinkSceneItem implements ISceneItem {
    
    /**
     * Scene overrides: a polygon offset of 1,1, no outlines, no outlines on selected faces, and
     * lighting disabled.
     */
    public static final GlobalDisplayMgr.IScenePropsProvider PROPS = GlobalDisplayMgr.overrideProps(
            ISceneRenderOptions.SOLID_POLYGON_OFFSET, new float[] {1,1},
            ISceneRenderOptions.DRAW_OUTLINES, false,
            ISceneRenderOptions.DRAW_SELECTED_FACES_OUTLINE, false,
            ISceneRenderOptions.LIGHTMODEL, ISceneRenderOptions.LightModel.DISABLED
            );
    
    @Override
    public DisplayManagerInfo<?> createDisplayManager(ModelView mv, EvdatorData md) {
        DefSceneProvider<SourceSink> sceneProvider = new DefSceneProvider<>(
                SceneInfo.normalRenderTarget(PROPS, SceneInfo.SO.EXCLUDE_FLOOR_CLIP),
                Optional.of(SceneInfo.clipCapsRenderTarget(PROPS)));
        return new DisplayManagerInfo<>(
                sceneProvider,
                new GeomDispMgr<>(md, mv, SourceSink.class,
                        sceneProvider,
                        VisInfo.linkVisToPropAndLevel(p -> p.get(SourceSink.LOCATION).z)));
    }
    
    @Override
    public void addFilterItems(ModelView mv, GroupedSequence root) {
        FilterAction<SourceSink> action = new FilterAction<>(Intl.intl("Show Source/Sinks"), SourceSinkFeature.ICON,
                true, SourceSink.class);
        // The action is inserted at position 45 of the filter sequence, which sets where it sits
        // among the other filters.
        root.add(45, action);
    }

}
