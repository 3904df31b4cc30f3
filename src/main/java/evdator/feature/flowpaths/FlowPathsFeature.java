/*
 * Assembles the flow path feature. create builds the data model for the FlowPathRoot tree and
 * registers entry points for the root, the groups and single flow paths. It then bundles these
 * with the flow element data, project writers, ribbons, scene and label items, creation tools,
 * paste handlers, operations, actions and a floor visibility link into one Feature. The flow path
 * entry point gathers its errors from all six FlowPathValidation checks.
 */
package evdator.feature.flowpaths;

import java.awt.Color;
import java.util.ArrayList;
import java.util.List;

import javax.swing.ImageIcon;

import evdator.EntryPointFactory;
import evdator.EntryPointHelper;
import evdator.Intl;
import evdator.actions.copypaste.DefaultPasteHandler;
import evdator.actions.copypaste.PasteHandler;
import evdator.data.schematics.SimError;
import evdator.feature.CompositeFeatureGuid;
import evdator.feature.Feature;
import evdator.feature.comps.DefaultCompositeDataModel;
import evdator.feature.comps.FeatureUtil;
import evdator.feature.comps.ISelectionRibbon;
import evdator.gui.guiUtil;
import evdator.data.EvdatorData;
import evdator.data.schematics.Floor;
import evdator.feature.comps.VisibilityLink;

@SuppressWarnings({ "unchecked", "rawtypes" })
public class FlowPathsFeature {
  // Key for the flow path component data. Other code fetches the FlowPathRoot with
  // vd.getComponentData(GUID).
  public static final CompositeFeatureGuid<FlowPathRoot, FlowPath> GUID =
      new CompositeFeatureGuid<>("flowpaths.data", FlowPathRoot.class, FlowPath.class);
  public static final int SEQ_IX = 47;

  public static final ImageIcon ICON = guiUtil.loadIconSvg(FeatureUtil.getRequiredResource(FlowPath.class, "icons/route.svg"), 16);
  // Grey variant that getIcon below chooses for exterior flow paths; interior paths keep ICON.
  public static final ImageIcon ICON_AMBIENT = guiUtil.loadIconSvg(FeatureUtil.getRequiredResource(FlowPath.class, "icons/route-a.svg"), new Color(80, 80, 80), 16);


  public static Feature create() {
    DefaultCompositeDataModel<FlowPathRoot,FlowPath> pathData = new DefaultCompositeDataModel<>(
        FlowPathRoot::new, GUID, SEQ_IX);
    pathData.addEntryPoint(EntryPointHelper.rootEP(FlowPathRoot.class, ICON, Intl.intl("Flow Path Root")));
    pathData.addEntryPoint(EntryPointHelper.groupEP(GUID, FlowPathRoot.FlowPathNode.class, FlowPathRoot.FlowPathNode.PROP_TYPES, ICON, Intl.intl("Flow Path Group")));
    EntryPointHelper<FlowPath> flowpathEp = pathData.addEntryPoint(EntryPointHelper.objectEP(GUID, FlowPath.class, FlowPath.PROP_TYPES, ICON, Intl.intl("Flow Path")));
    // The name group is every FlowPath flattened from the root, so names are compared across all
    // groups, not only among siblings.
    flowpathEp.getNameGroup = EntryPointFactory.nameGroup(vd -> vd.getComponentData(GUID).flatten(FlowPath.class));
    flowpathEp.getIcon = (vd,fp,setIcon) -> fp.isExterior() ? ICON_AMBIENT : ICON;
    // Concatenates the six checks in a fixed order: non-parallel walls, connection type, invalid,
    // type conflicts, mismatched elevations, ceiling placement. A path with no problems gets an
    // empty list.
    flowpathEp.getErrors = (vd, fp) -> {
      List<SimError> errors= new ArrayList<>(FlowPathValidation.nonParallelErr.get(vd, fp));
      errors.addAll(FlowPathValidation.connTypeErr.get(vd, fp));
      errors.addAll(FlowPathValidation.invalidErr.get(vd, fp));
      errors.addAll(FlowPathValidation.fpConflictErr.get(vd, fp));
      errors.addAll(FlowPathValidation.fpMismatchedElevErr.get(vd, fp));
      errors.addAll(FlowPathValidation.fpOnCeilingNotImmediatelySubjacent.get(vd, fp));
      return errors;
    };

    // The flow element data is a second data model in the same Feature, alongside pathData.
    // NewFlowPath1Pt stays disabled until it holds at least one FlowElement.
    FlowElementData elementData = new FlowElementData();


    FlowPathPrjWriter pathWriter = new FlowPathPrjWriter();
    FlowElementPrjWriter elementWriter = new FlowElementPrjWriter();

    EditFlowElementOp editFlowElemOp = new EditFlowElementOp();
    FindShaftOp shaftSearchOp = new FindShaftOp();

    ISelectionRibbon elemRibbon = ISelectionRibbon.newDefaultSelectionRibbon(FlowElement.class, editFlowElemOp.uiHook);
    ISelectionRibbon ribbonItem = new FlowPathRibbon();
    FlowPathSceneItem sceneItem = new FlowPathSceneItem();
    FlowPathLabel labelItem = new FlowPathLabel();
    NewFlowPath1Pt tool1Pt = new NewFlowPath1Pt();
    NewFlowPath2Pt tool2Pt = new NewFlowPath2Pt();
    PasteHandler pathsPasteHandler = new DefaultPasteHandler(FlowPathRoot.class);
    PasteHandler elementsPasteHandler = new DefaultPasteHandler(FlowElementRoot.class);

    ShowFlowPaths sfpComp = new ShowFlowPaths();

    // The floor link uses the path's LEVEL as its floor, or null when none is set, and the higher
    // end elevation, the same height rule as FlowPathSceneItem.getVisInfo.
    return new Feature(pathData, elementData, pathWriter, elementWriter, ribbonItem, elemRibbon, sceneItem, labelItem, tool1Pt, tool2Pt, pathsPasteHandler, elementsPasteHandler, editFlowElemOp, shaftSearchOp,
        new FindFlowpathForZoneAction(), new FindFlowpathForLevelAction(), new EditFlowElementsMgrOp(), new DebugOp(), new FlowElementOISHandler(), new FlowPathOISHandler(), new ValidateConnectionOp(),
        new RecalcVerticalFlowpathsAction(), new ConvertVerticalFlowPathsToInterior(), new ConvertVerticalFlowPathsToExterior(),
        sfpComp.appMenuItems, sfpComp.hkShowAmbient, sfpComp.hkShowInternal,
        VisibilityLink.linkToFloor(GUID, FlowPath.class, (vd, o) -> (Floor) o.getWithDetails(EvdatorData.LEVEL).orElse(null),
            p -> Math.max(p.get(FlowPath.START_LOCATION).z, p.get(FlowPath.END_LOCATION).z)));
  }
}
