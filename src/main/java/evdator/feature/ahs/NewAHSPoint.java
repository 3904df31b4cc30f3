/*
 * Supplies the tool that places AHS zone points. init creates the builder, display, tool and panel
 * for one model view, and the getters return those objects, so they are null until init runs. The
 * panel copies type, system and design flow between its fields and the builder used for the next
 * point, and the tool goes into the toolbar's "create" group.
 */
package evdator.feature.ahs;

import javax.swing.Icon;

import thunderheadeng.gui.GridBagHelper;
import thunderheadeng.gui.guiComboBox;
import thunderheadeng.gui.guiLabel;
import thunderheadeng.gui.guiPanel;
import thunderheadeng.scene3d.nativebuffered.ModelScene;
import thunderheadeng.util.DoubleVR;
import thunderheadeng.util.GroupedSequence;

import evdator.Intl;
import evdator.data.EvdatorData;
import evdator.feature.ahssimple.SimpleAHS;
import evdator.feature.comps.ITool;
import evdator.gui.APropEditPanel;
import evdator.gui.MerlinComboBox;
import evdator.gui.MerlinUDF;
import evdator.gui.guiUtil;
import evdator.mv.ModelView;
import evdator.mv.tools.EvdatorTool;
import evdator.unitsystem.UnitSystem;

/**
 * Tool that places an AHS zone point on the face of a zone clicked in the model view.
 */
public class NewAHSPoint implements ITool<AHSPointBuilder> {
	private ModelView d_mv;
	private AHSPointBuilder d_builder;
	private AHSPointBuilder.Display d_display;
	private NewAHSPointTool d_tool;
	private Panel d_panel;

	@Override
	public void init(ModelView mv) {
		d_mv = mv;
		d_builder = new AHSPointBuilder();
		d_display = new AHSPointBuilder.Display(mv);
		d_tool = new NewAHSPointTool(mv);
		// The panel needs the view's data so that its system list can draw on the model.
		d_panel = new Panel(mv.getData());
	}

	@Override
	public ModelScene getScene() {
		return d_mv.getToolScene();
	}

	@Override
	public APropEditPanel<AHSPointBuilder> getPanel() {
		return d_panel;
	}

	@Override
	public AHSPointBuilder getBuilder() {
		return d_builder;
	}

	@Override
	public AHSPointBuilder.Display getDisplay() {
		return d_display;
	}

	@Override
	public EvdatorTool<AHSPointBuilder> getTool() {
		return d_tool;
	}

	@Override
	public String getName() {
		return Intl.intl("New AHS Zone Point");
	}

	@Override
	public String getTooltip() {
		return Intl.intl("Create a supply or return point of an air handling system by choosing a point on a zone");
	}

	@Override
	public Icon getIcon() {
		return AHSFeature.ICON;
	}

	@Override
	public void addToolbarItem(GroupedSequence root) {
		// 40 is the tool's position within the "create" node.
		root.getNode("create").add(40, d_tool);
	}

	/** Type, system and design flow of the next point. */
	private static class Panel extends APropEditPanel<AHSPointBuilder> {
		private static final long serialVersionUID = 1L;
		/**
		 * The type combo offers every AHSPoint.Types value.
		 */
		private final guiComboBox<AHSPoint.Types> d_typeCb = initComboBox(guiUtil.newCombo(AHSPoint.Types.values()));
		private final guiComboBox<SimpleAHS> d_ahsCb;
		/**
		 * The flow field takes only values of 0 or more, in the flow-rate unit.
		 */
		private final MerlinUDF d_flowFld = initValueField(new MerlinUDF(UnitSystem.FLOW_RATE, DoubleVR.ge(0.0)));

		Panel(EvdatorData vd) {
			super(AHSPoint.TYPES, AHSPoint.AHS, AHSPoint.DESIGN_FLOW_RATE, EvdatorData.CHILD_ADDED, EvdatorData.CHILD_REMOVED);
			// This combo is built in the constructor rather than at its field because it needs vd.
			d_ahsCb = initComboBox(new MerlinComboBox<>(vd, SimpleAHS.class));
			guiPanel pnl = new guiPanel();
			GridBagHelper gb = new GridBagHelper(pnl);
			gb.addRow(new guiLabel(Intl.intl("Type:")), d_typeCb, 0, 1.0);
			gb.addRow(new guiLabel(Intl.intl("Air Handling System:")), d_ahsCb, 0, 1.0);
			gb.addRow(guiUtil.lblProp(AHSPoint.DESIGN_FLOW_RATE), d_flowFld, 0, 1.0);
			addSection(pnl);
		}

		@Override
		protected void updateFromProps(AHSPointBuilder props) {
			// updateFromProps and updateToProps handle the same three properties in opposite
			// directions; a change to one needs the same change in the other.
			d_typeCb.setSelectedItem(props.get(AHSPoint.TYPES));
			d_ahsCb.setSelectedItem(props.get(AHSPoint.AHS));
			d_flowFld.setValue(props.get(AHSPoint.DESIGN_FLOW_RATE));
		}

		@Override
		protected void updateToProps(AHSPointBuilder props) {
			props.set(AHSPoint.TYPES, d_typeCb.getSelectedItem());
			props.set(AHSPoint.AHS, d_ahsCb.getSelectedItem());
			props.set(AHSPoint.DESIGN_FLOW_RATE, d_flowFld.getValue());
		}
	}
}
