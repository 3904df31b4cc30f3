/*
 * Supplies the display manager that draws flow path labels. It builds a LabelDispMgr over FlowPath
 * objects in a normal render target with depth testing, automatic clipping and lighting turned
 * off. Each label is placed at its path's label offset and uses the same visibility rule as the
 * flow path geometry.
 */
package evdator.feature.flowpaths;

import thunderheadeng.scene3d.nativebuffered.ISceneRenderOptions;

import evdator.data.EvdatorData;
import evdator.feature.comps.DisplayManagerInfo;
import evdator.feature.comps.ILabelItem;
import evdator.mv.ModelView;
import evdator.mv.displays.GlobalDisplayMgr;
import evdator.mv.displays.LabelDispMgr;
import evdator.mv.displays.SceneInfo;

public class FlowPathLabel implements ILabelItem {
  public static final GlobalDisplayMgr.IScenePropsProvider PROPS = GlobalDisplayMgr.overrideProps(
      ISceneRenderOptions.DEPTHTEST_ENABLED, false,
      ISceneRenderOptions.AUTO_CLIP, false,
      ISceneRenderOptions.LIGHTMODEL, ISceneRenderOptions.LightModel.DISABLED);

  @Override
  @SuppressWarnings({"unchecked", "rawtypes"})
  public DisplayManagerInfo<?> createDisplayManager(ModelView mv, EvdatorData md) {
    SceneInfo info = SceneInfo.normalRenderTarget(PROPS);
    final LabelDispMgr labelMgr = new LabelDispMgr<>(md, mv,
        FlowPath.class,
        info, this::calcLblInfo,
        FlowPathSceneItem.getVisInfo());
    return new DisplayManagerInfo<>(labelMgr.getSceneProvider(), labelMgr);
  }

  /**
   * Label position callback passed to LabelDispMgr. It expects only FlowPath objects, which
   * matches the FlowPath class the manager is built for, and returns the path's own label offset.
   */
  private LabelDispMgr.Label3DInfo calcLblInfo(Object obj) {
    assert(obj instanceof FlowPath);
    return ((FlowPath) obj).getLabelOffset();
  }
}
