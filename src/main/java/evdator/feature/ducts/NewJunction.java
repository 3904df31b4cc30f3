/*
 * Bundles the parts of the duct junction creation tool for one model view. init builds a builder,
 * its display, the interactive tool and a property panel, and the getters hand out those same
 * instances, so every caller shares one builder.
 */
package evdator.feature.ducts;

import javax.swing.Icon;

import thunderheadeng.scene3d.nativebuffered.ModelScene;
import thunderheadeng.util.GroupedSequence;

import evdator.Intl;
import evdator.feature.comps.ITool;
import evdator.gui.APropEditPanel;
import evdator.mv.ModelView;
import evdator.mv.tools.EvdatorTool;

/**
 * Tool that places duct junctions: each click on a snapped point adds one, Z Offset above it.
 */
public class NewJunction implements ITool<JunctionBuilder> {
	private ModelView d_mv;
	private JunctionBuilder d_builder;
	private JunctionBuilder.Display d_display;
	private NewJunctionTool d_tool;
	private NewJunctionPanel d_panel;

	/**
	 * Must run before the part getters, which return null until then; getScene would throw on the
	 * unset view.
	 */
	@Override
	public void init(ModelView mv) {
		d_mv = mv;
		d_builder = new JunctionBuilder();
		d_display = new JunctionBuilder.Display(mv);
		d_tool = new NewJunctionTool(mv);
		// The panel is built on the view's data rather than on the view.
		d_panel = new NewJunctionPanel(mv.getData());
	}

	@Override
	public ModelScene getScene() {
		return d_mv.getToolScene();
	}

	@Override
	public APropEditPanel<JunctionBuilder> getPanel() {
		return d_panel;
	}

	@Override
	public JunctionBuilder getBuilder() {
		return d_builder;
	}

	@Override
	public JunctionBuilder.Display getDisplay() {
		return d_display;
	}

	@Override
	public EvdatorTool<JunctionBuilder> getTool() {
		return d_tool;
	}

	@Override
	public String getName() {
		return Intl.intl("New Duct Junction");
	}

	@Override
	public String getTooltip() {
		return Intl.intl("Create a duct junction or terminal");
	}

	@Override
	public Icon getIcon() {
		return DuctObjectsData.JUNCTION_ICON;
	}

	@Override
	public void addToolbarItem(GroupedSequence root) {
		// Adds the same tool instance getTool returns to the toolbar's create group, at 40.
		root.getNode("create").add(40, d_tool);
	}
}
