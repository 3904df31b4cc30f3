/*
 * Plugs the duct-segment drawing tool into the tool framework. init builds one SegmentBuilder, its
 * Display, the NewSegmentTool and the NewSegmentPanel for a model view, and the getters then hand
 * out those same instances. init must run before any getter: until then every field is null, and
 * getScene would throw on d_mv.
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
 * Tool that draws duct segments from one junction to another, through waypoints clicked on the
 * way. Enabled while duct flow elements and junctions exist.
 */
public class NewSegment implements ITool<SegmentBuilder> {
	private ModelView d_mv;
	private SegmentBuilder d_builder;
	private SegmentBuilder.Display d_display;
	private NewSegmentTool d_tool;
	private NewSegmentPanel d_panel;

	/**
	 * Each call creates all five parts anew and replaces the earlier ones.
	 */
	@Override
	public void init(ModelView mv) {
		d_mv = mv;
		d_builder = new SegmentBuilder();
		d_display = new SegmentBuilder.Display(mv);
		d_tool = new NewSegmentTool(mv);
		d_panel = new NewSegmentPanel(mv.getData());
	}

	@Override
	public ModelScene getScene() {
		return d_mv.getToolScene();
	}

	@Override
	public APropEditPanel<SegmentBuilder> getPanel() {
		return d_panel;
	}

	@Override
	public SegmentBuilder getBuilder() {
		return d_builder;
	}

	@Override
	public SegmentBuilder.Display getDisplay() {
		return d_display;
	}

	@Override
	public EvdatorTool<SegmentBuilder> getTool() {
		return d_tool;
	}

	@Override
	public String getName() {
		return Intl.intl("New Duct Segment");
	}

	@Override
	public String getTooltip() {
		return Intl.intl("Create a duct segment between two junctions");
	}

	@Override
	public Icon getIcon() {
		return DuctObjectsData.SEGMENT_ICON;
	}

	@Override
	public void addToolbarItem(GroupedSequence root) {
		// Places the tool at position 41 within the toolbar's create group.
		root.getNode("create").add(41, d_tool);
	}
}
