/*
 * Plugs results into the 3D model view: it builds a display manager that draws ObjectLeaf results
 * with flat, unlit, fully opaque rendering, and adds a "Show Results" toggle to the view's filter
 * menu.
 */
package evdator.feature.results;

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

public class ResultsSceneItem implements ISceneItem
{
    /**
     * The polygon offset pushes result surfaces back in depth, and both outline options are off,
     * so only the colored faces show.
     */
    public static final GlobalDisplayMgr.IScenePropsProvider PROPS =
            GlobalDisplayMgr.overrideProps(
            ISceneRenderOptions.SOLID_POLYGON_OFFSET, new float[]{1,1}, // move the result surfaces back
            ISceneRenderOptions.DRAW_OUTLINES, false, // hide the object edges.
            ISceneRenderOptions.DRAW_SELECTED_FACES_OUTLINE, false,
            ISceneRenderOptions.LIGHTMODEL, ISceneRenderOptions.LightModel.DISABLED, // disable lighting for the surfaces.
            ISceneRenderOptions.OPACITY_FACTOR, 1.0f); // maximum opacity.

    @Override
    public DisplayManagerInfo<?> createDisplayManager(ModelView mv, EvdatorData md)
    {
        final DefSceneProvider<DataNode.ObjectLeaf> sceneProvider = new DefSceneProvider<>(SceneInfo.normalRenderTarget(PROPS, SceneInfo.SO.EXCLUDE_FLOOR_CLIP), Optional.empty());
        // The same scene provider goes to both the info and the display manager, and each leaf's
        // visibility is tied to its property and to the level from getLevelLoc.
        return new DisplayManagerInfo<>(sceneProvider, new GeomDispMgr<>(md, mv, DataNode.ObjectLeaf.class, sceneProvider, VisInfo.linkVisToPropAndLevel(DataNode.ObjectLeaf::getLevelLoc)));
    }

    @Override
    public void addFilterItems(ModelView mv, GroupedSequence root)
    {
        FilterAction<DataNode.ObjectLeaf> action = new FilterAction<>(Intl.intl("Show Results"), ResultsDataComp.icon_chartInfographic, true, DataNode.ObjectLeaf.class);
        // Group key 100 sets where the action sits in the filter sequence.
        root.add(100, action);
    }
}
