/*
 * Registers section boxes with the 3D model view as their own scene, creating a display manager
 * that draws SectionBox objects using the PROPS render overrides, which turn on wireframe and turn
 * off outlines and lighting.
 */
package evdator.feature.views;

import java.util.Optional;

import thunderheadeng.scene3d.nativebuffered.ISceneRenderOptions;
import thunderheadeng.util.GroupedSequence;

import evdator.data.EvdatorData;
import evdator.feature.comps.DisplayManagerInfo;
import evdator.feature.comps.ISceneItem;
import evdator.mv.ModelView;
import evdator.mv.displays.GeomDispMgr;
import evdator.mv.displays.GlobalDisplayMgr;
import evdator.mv.displays.SceneInfo;
import evdator.mv.displays.VisInfo;
import evdator.mv.displays.scenefinders.DefSceneProvider;

/**
 * Scene item for displaying section boxes.
 *
 */
public class SectionBoxSceneItem implements ISceneItem {

    /**
     * Properties used for rendering sectionboxes.
     */
    public static final GlobalDisplayMgr.IScenePropsProvider PROPS = GlobalDisplayMgr.overrideProps(
            ISceneRenderOptions.SOLID_POLYGON_OFFSET, new float[]{1f, 1f},
            ISceneRenderOptions.DRAW_OUTLINES, false,
            ISceneRenderOptions.DRAW_SELECTED_FACES_OUTLINE, false,
            ISceneRenderOptions.DRAW_WIREFRAME, true,
            ISceneRenderOptions.LIGHTMODEL, ISceneRenderOptions.LightModel.DISABLED);

    /**
     * Builds a scene provider that renders with PROPS and the NO_CLIP, EXCLUDE_FLOOR_CLIP and
     * EXCLUDE_BOUNDS options, passing an empty Optional as the second argument. It then wraps the
     * provider in a GeomDispMgr for SectionBox whose visibility is linked to the property only.
     * The same provider instance goes to both the manager and the returned info.
     */
    @Override
    public DisplayManagerInfo<?> createDisplayManager(ModelView mv, EvdatorData md) {

        DefSceneProvider<SectionBox> sceneProvider
                = new DefSceneProvider<>(
                        SceneInfo.normalRenderTarget(PROPS,
                                SceneInfo.SO.NO_CLIP, SceneInfo.SO.EXCLUDE_FLOOR_CLIP, SceneInfo.SO.EXCLUDE_BOUNDS),
                        Optional.empty());

        return new DisplayManagerInfo<>(sceneProvider, new GeomDispMgr<>(md, mv,
                SectionBox.class, sceneProvider, VisInfo.linkVisToPropOnly()));

    }

    @Override
    public void addFilterItems(ModelView mv, GroupedSequence root) {
        //don't filter section boxes by themselves
    }

}
