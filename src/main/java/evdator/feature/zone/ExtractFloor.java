package evdator.feature.zone;

import java.awt.event.MouseEvent;

import javax.swing.Icon;

import thunderheadeng.scene3d.nativebuffered.ModelScene;
import thunderheadeng.scene3d.navtools.AToolFunction;
import thunderheadeng.units.UnitPoint3D;
import thunderheadeng.util.GroupedSequence;

import evdator.Intl;
import evdator.builders.FloorExtractor3D;
import evdator.data.EvdatorData;
import evdator.data.ImportedGeom;
import evdator.feature.comps.ITool;
import evdator.geom.Geometry;
import evdator.mv.ModelView;
import evdator.mv.displays.APropsDisplay;
import evdator.mv.gui.FloorExtractor3DPanel;
import evdator.mv.tools.EvdatorTool;
import evdator.mv.tools.IConditionallyEnabledTool;

/**
 * Tool of the model view that makes a zone from the walkable floor of imported geometry: a click on
 * the imported floor (or the location typed in the panel) sets the start point, the panel's
 * Extract makes the zone ({@link FloorExtractor3D}).
 */
public class ExtractFloor implements ITool<FloorExtractor3D> {
	private ModelView d_mv;
	private FloorExtractor3D d_builder;
	private FloorExtractor3DPanel d_panel;
	private Tool d_tool;

	@Override
	public void init(ModelView mv) {
		d_mv = mv;
		d_builder = new FloorExtractor3D();
		d_panel = new FloorExtractor3DPanel();
		d_tool = new Tool(mv);
	}

	@Override
	public ModelScene getScene() {
		return d_mv.getToolScene();
	}

	@Override
	public FloorExtractor3DPanel getPanel() {
		return d_panel;
	}

	@Override
	public FloorExtractor3D getBuilder() {
		return d_builder;
	}

	@Override
	public APropsDisplay<FloorExtractor3D> getDisplay() {
		return null;
	}

	@Override
	public EvdatorTool<FloorExtractor3D> getTool() {
		return d_tool;
	}

	@Override
	public String getName() {
		return Intl.intl("Extract Floor");
	}

	@Override
	public String getTooltip() {
		return Intl.intl("Make a zone from the walkable floor of imported geometry");
	}

	@Override
	public Icon getIcon() {
		return null;
	}

	@Override
	public void addToolbarItem(GroupedSequence root) {
		root.getNode("create").add(6, d_tool);
	}

	private static class Tool extends EvdatorTool<FloorExtractor3D> implements IConditionallyEnabledTool {
		Tool(ModelView mv) {
			super(mv, new AToolFunction<Tool>() {
				/** The first imported object under the cursor gives the start point. */
				@Override
				public void mouseReleased(Tool tool, MouseEvent e) {
					if (e.getButton() != MouseEvent.BUTTON1)
						return;
					for (ModelView.Hit hit : mv.pick(e.getX(), e.getY()))
						if (hit.obj() instanceof ImportedGeom geom && !geom.isIgnoredInModelGeneration()) {
							tool.props().setPickPoint(new UnitPoint3D(hit.p(), Geometry.LENGTH_UNIT), geom);
							return;
						}
				}
			});
		}

		@Override
		public boolean isEnabled(EvdatorData md) {
			return !md.sceneGeom.getDeepMembers(ImportedGeom.class).isEmpty();
		}
	}
}
