/*
 * Wires flow path geometry into the 3D view and its filter menu. createDisplayManager builds a
 * scene provider with a normal render target that excludes floor clipping and a clip-caps target,
 * both using polygon offset, no outlines and full opacity, and hands it to a GeomDispMgr for
 * FlowPath objects. getVisInfo bases visibility on the higher of a path's two end elevations, and
 * FlowPathLabel shares it. The private action toggles flow path display options, then fires a
 * change event on every flow path.
 */
package evdator.feature.flowpaths;

import java.util.EnumSet;
import java.util.Optional;

import javax.swing.Icon;

import thunderheadeng.scene3d.nativebuffered.ISceneRenderOptions;
import thunderheadeng.util.GroupedSequence;

import evdator.Intl;
import evdator.actions.AMerlinBoolAction;
import evdator.data.EvdatorData;
import evdator.feature.comps.DisplayManagerInfo;
import evdator.feature.comps.ISceneItem;
import evdator.geom.IMerlinDispProps;
import evdator.mv.FilterAction;
import evdator.mv.ModelView;
import evdator.mv.displays.GeomDispMgr;
import evdator.mv.displays.GlobalDisplayMgr;
import evdator.mv.displays.SceneInfo;
import evdator.mv.displays.VisInfo;
import evdator.mv.displays.scenefinders.DefSceneProvider;

public class FlowPathSceneItem implements ISceneItem {
  public static final GlobalDisplayMgr.IScenePropsProvider PROPS = GlobalDisplayMgr.overrideProps(
      ISceneRenderOptions.SOLID_POLYGON_OFFSET, new float[] {1f, 1f},
      ISceneRenderOptions.DRAW_OUTLINES, false,
      ISceneRenderOptions.DRAW_SELECTED_FACES_OUTLINE, false,
      ISceneRenderOptions.OPACITY_FACTOR, 1f);

  @Override
  @SuppressWarnings({ "unchecked", "rawtypes" })
  public DisplayManagerInfo<?> createDisplayManager(ModelView mv, EvdatorData md) {
    final DefSceneProvider<FlowPath> sceneProvider = new DefSceneProvider<>(
        SceneInfo.normalRenderTarget(PROPS, SceneInfo.SO.EXCLUDE_FLOOR_CLIP),
        Optional.of(SceneInfo.clipCapsRenderTarget(PROPS)));
    return new DisplayManagerInfo(sceneProvider, new GeomDispMgr<>(md, mv,
        FlowPath.class,
        sceneProvider, getVisInfo()));
  }

  @Override
  public void addFilterItems(ModelView mv, GroupedSequence root) {
    // Adds at position 30 a filter that shows or hides FlowPath objects, plus a toggle for the
    // SHOW_AREA_CALCULATION display option that starts off.
    root.addAll(30,
        new FilterAction(Intl.intl("Show Flowpaths"), FlowPathsFeature.ICON, true, FlowPath.class),
        new SetFlowpathDisplayOptionAction(mv.getDisplayProps(),
            Intl.intl("Show Flow Path Input Geometry"),
            FlowPathDispProps.ICON, false,
            EnumSet.of(FlowPathDispProps.Options.SHOW_AREA_CALCULATION)));
  }

  static VisInfo<FlowPath> getVisInfo() {
    return VisInfo.linkVisToPropAndLevel(
        p -> {
          // Only the higher end counts: for ends at z=2.0 and z=5.5, the value passed on is 5.5.
          double z1 = p.get(FlowPath.START_LOCATION).z;
          double z2 = p.get(FlowPath.END_LOCATION).z;
          return Math.max(z1, z2);
        });
  }

  private static class SetFlowpathDisplayOptionAction extends AMerlinBoolAction {
    private static final long serialVersionUID = 1L;
    private final IMerlinDispProps d_props;
    private final EnumSet<FlowPathDispProps.Options> d_options;

    public SetFlowpathDisplayOptionAction(IMerlinDispProps props, String desc, Icon icon,
        boolean initValue,
        EnumSet<FlowPathDispProps.Options> options) {
      super(desc, initValue, icon);
      d_props = props;
      d_options = options;
    }

    @Override
    protected void work(EvdatorData vd, boolean newValue) {
      // Edits the current option set by adding or removing this action's options, then writes it
      // back through set, so the options not held by this action are left as they were.
      final EnumSet<FlowPathDispProps.Options> options = d_props.get(FlowPathDispProps.OPTIONS);
      if (newValue) {
        options.addAll(d_options);
      } else {
        options.removeAll(d_options);
      }
      d_props.set(FlowPathDispProps.OPTIONS, options);

      // Without flow path data nothing is redrawn, but the option change above has already been
      // stored.
      final FlowPathRoot root = vd.getComponentData(FlowPathsFeature.GUID);
      if (root != null) {
        EvdatorData vd2 = root.getDomain();
        assert (vd2 != null);
        // Every per-path change event is fired between pauseUpdates and resumeUpdates on the
        // root's domain, rather than each one reaching the data model unpaused.
        vd2.pauseUpdates();
        root.flatten(FlowPath.class)
            .forEach(fp -> fp.changedEvt());
        vd2.resumeUpdates();
      }
    }
  }
}
