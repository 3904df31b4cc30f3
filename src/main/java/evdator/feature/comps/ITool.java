package evdator.feature.comps;

import javax.swing.Icon;

import thunderheadeng.scene3d.nativebuffered.ModelScene;
import thunderheadeng.util.GroupedSequence;

import evdator.gui.APropEditPanel;
import evdator.mv.ModelView;
import evdator.mv.displays.APropsDisplay;
import evdator.mv.tools.EvdatorTool;
import evdator.util.MerlinProps;

/**
 * A feature component that is a drawing tool of the model view: the tool itself, the builder it
 * fills, the panel editing the builder and the display showing what would be made.
 *
 * @param <BuilderT> type of the builder
 */
public interface ITool<BuilderT extends MerlinProps> {

	/** Makes the tool's parts for the view; called once before any other method. */
	void init(ModelView mv);

	/** The scene the tool draws into. */
	ModelScene getScene();

	APropEditPanel<BuilderT> getPanel();

	BuilderT getBuilder();

	APropsDisplay<BuilderT> getDisplay();

	EvdatorTool<BuilderT> getTool();

	/** The name the tool is found by (that of its ToolName, if it has one). */
	String getName();

	String getTooltip();

	Icon getIcon();

	/** Adds the tool to the view's tool bar (nodes such as "create"). */
	void addToolbarItem(GroupedSequence root);
}
