/*
 * Supplies the model-view tool that places a new source/sink. It bundles a builder that holds the
 * pending name, element and zone, the builder's preview display, the pointer tool, and a side
 * panel that edits the builder. init must run before any getter, since every field is created
 * there from the model view; the getters then return those same instances. The pointer tool is
 * added to the toolbar's create group at position 30.
 */
package evdator.feature.sourcesink;

import javax.swing.Icon;

import thunderheadeng.gui.GridBagHelper;
import thunderheadeng.gui.guiComboBox;
import thunderheadeng.gui.guiLabel;
import thunderheadeng.gui.guiPanel;
import thunderheadeng.gui.guiTextField;
import thunderheadeng.scene3d.nativebuffered.ModelScene;
import thunderheadeng.util.GroupedSequence;

import evdator.Intl;
import evdator.data.EvdatorData;
import evdator.data.schematics.geom.ISchematicRoom;
import evdator.feature.comps.ITool;
import evdator.gui.APropEditPanel;
import evdator.gui.MerlinComboBox;
import evdator.gui.guiUtil;
import evdator.mv.ModelView;
import evdator.mv.tools.EvdatorTool;
import evdator.util.MerlinUtil;

/**
 * Tool that places a source/sink on the face of a zone clicked in the model view.
 */
public class NewSourceSink implements ITool<SourceSinkBuilder> {
	private ModelView d_mv;
	private SourceSinkBuilder d_builder;
	private SourceSinkBuilder.Display d_display;
	private NewSourceSinkTool d_tool;
	private Panel d_panel;

	@Override
	public void init(ModelView mv) {
		d_mv = mv;
		d_builder = new SourceSinkBuilder();
		d_display = new SourceSinkBuilder.Display(mv);
		d_tool = new NewSourceSinkTool(mv);
		d_panel = new Panel(mv.getData());
	}

	@Override
	public ModelScene getScene() {
		// Draws into the model view's shared tool scene rather than a scene of its own.
		return d_mv.getToolScene();
	}

	@Override
	public APropEditPanel<SourceSinkBuilder> getPanel() {
		return d_panel;
	}

	@Override
	public SourceSinkBuilder getBuilder() {
		return d_builder;
	}

	@Override
	public SourceSinkBuilder.Display getDisplay() {
		return d_display;
	}

	@Override
	public EvdatorTool<SourceSinkBuilder> getTool() {
		return d_tool;
	}

	@Override
	public String getName() {
		return Intl.intl("New Source/Sink");
	}

	@Override
	public String getTooltip() {
		return Intl.intl("Create a source/sink by choosing a point on a zone");
	}

	@Override
	public Icon getIcon() {
		return SourceSinkFeature.ICON;
	}

	@Override
	public void addToolbarItem(GroupedSequence root) {
		root.getNode("create").add(30, d_tool);
	}

	/** Name and element of the next source/sink, and the zone it would go in. */
	private static class Panel extends APropEditPanel<SourceSinkBuilder> {
		private static final long serialVersionUID = 1L;
		private final guiTextField d_nameFld = initValueField(new guiTextField());
		private final guiComboBox<SourceSinkElement> d_elementCb;
		private final guiTextField d_roomFld = new guiTextField();

		Panel(EvdatorData vd) {
			// The properties this panel shows, plus the child added and removed events, handed to
			// the base panel as what it follows.
			super(SourceSink.NAME, SourceSink.ELEMENT, SourceSink.ROOM,
				EvdatorData.CHILD_ADDED, EvdatorData.CHILD_REMOVED);
			d_nameFld.setToolTipText(Intl.intl("Name"));
			// Lists the SourceSinkElement objects of vd to choose the element from.
			d_elementCb = initComboBox(new MerlinComboBox<>(vd, SourceSinkElement.class));
			// The zone follows the pointer and is shown for information only.
			d_roomFld.setEnabled(false);

			guiPanel namePnl = new guiPanel();
			GridBagHelper gb = new GridBagHelper(namePnl);
			gb.addRow(new guiLabel(Intl.intl("Name:")), d_nameFld, 0, 1.0);

			guiPanel propsPnl = new guiPanel();
			gb = new GridBagHelper(propsPnl);
			gb.addRow(guiUtil.lblProp(SourceSink.ELEMENT), d_elementCb, 0, 1.0);
			gb.addRow(new guiLabel(Intl.intl("Zone:")), d_roomFld, 0, 1.0);

			// The name section comes first, then a separator, then the element and zone section.
			addSection(namePnl);
			addSeparator();
			addSection(propsPnl);
		}

		@Override
		protected void updateFromProps(SourceSinkBuilder props) {
			d_nameFld.setText(props.get(SourceSink.NAME));
			d_elementCb.setSelectedItem(props.get(SourceSink.ELEMENT));
			ISchematicRoom room = props.get(SourceSink.ROOM);
			// With no zone set, the field is cleared rather than left showing an earlier zone.
			d_roomFld.setText(room == null ? "" : MerlinUtil.getName(room));
		}

		@Override
		protected void updateToProps(SourceSinkBuilder props) {
			// Only the name and element are copied back; ROOM keeps whatever the builder holds.
			props.set(SourceSink.NAME, d_nameFld.getValue());
			props.set(SourceSink.ELEMENT, d_elementCb.getSelectedItem());
		}
	}
}
