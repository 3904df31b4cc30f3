/*
 * Tool that creates a flow path from a single click on a room face. init must run before any
 * getter, since it builds the one-point FlowPathBuilder, its display, the tool and the edit panel.
 * While the pointer moves, the tool turns the snapped room locations into start and end locations
 * on the builder. A click asks the builder to create the path, and when the builder reports
 * completion or cancellation the tool finishes.
 */
package evdator.feature.flowpaths;

import java.util.Iterator;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.SwingUtilities;

import thunderheadeng.scene3d.nativebuffered.ModelScene;
import thunderheadeng.util.GroupedSequence;
import thunderheadeng.util.theUtil;

import evdator.Intl;
import evdator.actions.Shortcut;
import evdator.actions.ShortcutInfo;
import evdator.builders.ToolName;
import evdator.data.EvdatorData;
import evdator.data.schematics.geom.ISchematicRoom;
import evdator.data.schematics.geom.SchematicRoom;
import evdator.feature.comps.FeatureUtil;
import evdator.feature.comps.IHotkey;
import evdator.feature.comps.ITool;
import evdator.gui.APropEditPanel;
import evdator.gui.guiUtil;
import evdator.mv.ModelView;
import evdator.mv.tools.IConditionallyEnabledTool;
import evdator.mv.tools.RoomLocFunc;
import evdator.mv.tools.RoomSnapConstraint;
import evdator.mv.tools.EvdatorTool;

public class NewFlowPath1Pt implements ITool<FlowPathBuilder>, IHotkey<ToolName> {
  public static final ImageIcon icon_route_1pt = guiUtil
      .loadIconSvg(FeatureUtil.getRequiredResource(FlowPath.class, "icons/route-1pt.svg"), 16);
  private final Shortcut<ToolName> d_shortcut = new Shortcut<>(new ShortcutInfo("newFlowPath", ShortcutInfo.Category.TOOL), ToolName.NEW_FLOW_PATH);

  private FlowPathBuilder d_builder;
  private FlowPathBuilder.Display d_display;
  private ModelView d_mv;
  private Tool d_tool;
  private NewFlowPathPanel d_panel;

  @Override
  public void init(ModelView mv) {
    d_mv = mv;
    d_builder = FlowPathBuilder.onePt();
    d_display = new FlowPathBuilder.Display(mv);
    d_tool = new Tool(mv);
    d_panel = new NewFlowPathPanel(mv.getData(), FlowPathBuilder.Mode.ONE_POINT);
  }

  @Override
  public ModelScene getScene() {
    return d_mv.getToolScene();
  }

  @Override
  public APropEditPanel<FlowPathBuilder> getPanel() {
    return d_panel;
  }

  @Override
  public FlowPathBuilder getBuilder() {
    return d_builder;
  }

  @Override
  public FlowPathBuilder.Display getDisplay() {
    return d_display;
  }

  @Override
  public EvdatorTool<FlowPathBuilder> getTool() {
    return d_tool;
  }

  @Override
  public String getName() {
    return ToolName.NEW_FLOW_PATH.get();
  }

  @Override
  public String getTooltip() {
    return Intl.intl("Create a flow path by choosing one point on a face");
  }

  @Override
  public Icon getIcon() {
    return icon_route_1pt;
  }

  @Override
  public void addToolbarItem(GroupedSequence root) {
    root.getNode("create").add(20, d_tool);
  }

  public static class Tool extends EvdatorTool<FlowPathBuilder> implements IConditionallyEnabledTool {
    public Tool(ModelView mv) {
      // Location callback. It takes the first snapped location as the clicked face and needs at
      // least one, since next() is called without a check. The iterator's remaining locations are
      // only used for the shared-wall search.
      super(mv, new RoomLocFunc<>((tool, locs) -> {
        Iterator<RoomSnapConstraint.Location> it = locs.iterator();
        RoomSnapConstraint.Location loc1 = it.next();

        // Adjacent component as a wall component, or null if it is not one
        ISchematicRoom.IWallComponent wall1 = theUtil.cast(loc1.component, ISchematicRoom.IWallComponent.class).orElse(null);

        // An invalid location is still handed to the builder as a single location, and no vertical
        // or shared-wall search is made.
        if (!loc1.isValid()) {
          tool.props().setLocation(loc1.room, loc1.normal, loc1.loc, wall1);
          return;
        }

        // Non-wall component: the start goes at the clicked point. The end goes at the vertical
        // connection the builder finds, or else at the same point and normal with no room.
        if (wall1 == null) {
          tool.props().setStartLocation(loc1.room, loc1.normal, loc1.loc, null);
          FlowPath.Connection verticalConn = tool.props().findVerticalConnection();
          if (verticalConn != null) {
            tool.props().setEndLocation(verticalConn.comp(), verticalConn.normal(), verticalConn.p(), null);
          } else {
            tool.props().setEndLocation(null, loc1.normal, loc1.loc, null);
          }
          return;
        }

        // For a wall, the remaining locations are searched for one on a shared wall. A match gives
        // a path between the two rooms and their walls, otherwise only the first wall's location
        // is set.
        RoomSnapConstraint.Location loc2 = FlowPathUtil.findSharedWallLocation(loc1, it);
        if (loc2 != null) {
          ISchematicRoom.IWallComponent wall2 = theUtil.cast(loc2.component, ISchematicRoom.IWallComponent.class).orElse(null);
          tool.props().setLocation(
              loc1.room, loc2.room,
              wall1, wall2,
              loc1.normal, loc2.normal,
              loc1.loc, loc2.loc);
        } else {
          tool.props().setLocation(loc1.room, loc1.normal, loc1.loc, wall1);
        }
      }, (tool, component) -> {
        // Click handler: asks the builder to create the path. The third callback accepts every
        // room and component.
        tool.props().create(true);
      }, (room, component) -> true));

      clearSnapInfo();
    }

    @Override
    protected void propsChanged(FlowPathBuilder props, Object arg) {
      super.propsChanged(props, arg);

      // finish is queued with invokeLater, so it runs on a later event-dispatch pass instead of
      // inside this change notification.
      if (props.aPropChanged(FlowPathBuilder.COMPLETED, FlowPathBuilder.CANCELLED)) {
        SwingUtilities.invokeLater(this::finish);
      }
    }

    @Override
    public void finish() {
      // The tool's state is reset before the base finish runs.
      reset();
      super.finish();
    }

    @Override
    public void deactivate() {
      // The builder is reset before the base deactivation, so leaving the tool drops any location
      // it was holding.
      props().reset(true);
      super.deactivate();
    }

    @Override
    public boolean isEnabled(EvdatorData vd) {
      // Enabled only when the model holds at least one SchematicRoom and at least one FlowElement;
      // if either list is empty, the tool stays disabled.
      return !vd.floors.flatten(SchematicRoom.class).isEmpty() && !vd.getComponentData(FlowElementData.GUID).flatten(FlowElement.class).isEmpty();
    }
  }



  @Override
  public Shortcut<ToolName> getKeyboardShortcut() {
    return d_shortcut;
  }

  @Override
  public boolean isHeadless() {
    return false;
  }
}
