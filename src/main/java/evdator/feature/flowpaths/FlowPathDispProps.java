package evdator.feature.flowpaths;

import java.awt.Color;
import java.util.EnumSet;

import javax.swing.ImageIcon;

import thunderheadeng.util.TypedProp;
import thunderheadeng.util.TypedProps;

import evdator.feature.comps.FeatureUtil;
import evdator.gui.guiUtil;

/** Display settings of flow paths, kept in the model view's display props. */
public class FlowPathDispProps {
	/** Optional parts drawn with each flow path. */
	public static enum Options {
		/** the wall area or edge length the path's multiplier is computed from */
		SHOW_AREA_CALCULATION
	}

	/** The options in force; none by default. */
	public static final TypedProp<EnumSet<Options>> OPTIONS = TypedProps.<EnumSet<Options>>buildGeneric(
			"FlowPathDispProps.OPTIONS", EnumSet.class, EnumSet.noneOf(Options.class)).attrToProp();

	/** Color of the area or length a multiplier is computed from. */
	public static final Color FLOW_AREA_COLOR = new Color(255, 140, 0);

	public static final ImageIcon ICON = guiUtil.loadIconSvg(FeatureUtil.getRequiredResource(FlowPath.class, "icons/route-area.svg"), 16);
}
