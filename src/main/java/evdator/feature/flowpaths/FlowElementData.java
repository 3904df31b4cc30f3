package evdator.feature.flowpaths;

import javax.swing.ImageIcon;

import thunderheadeng.util.GroupedSequence;

import evdator.EntryPointHelper;
import evdator.Intl;
import evdator.data.EvdatorData;
import evdator.feature.CompositeFeatureGuid;
import evdator.feature.comps.FeatureUtil;
import evdator.feature.comps.IDataModel;
import evdator.gui.guiUtil;

/**
 * Data model of the flow elements: installs the FlowElementRoot under GUID, places it in the tree
 * at SEQ_IX and registers the entry points of the root, its groups and the elements.
 */
public class FlowElementData implements IDataModel {
	public static final CompositeFeatureGuid<FlowElementRoot, FlowElement> GUID = new CompositeFeatureGuid<>("flowelements.data", FlowElementRoot.class, FlowElement.class);

	public static final int SEQ_IX = 45;

	public static final ImageIcon icon_contrast2_md = guiUtil.loadIconSvg(FeatureUtil.getRequiredResource(FlowElement.class, "icons/contrast-2.svg"), 16);

	@Override
	public void init(EvdatorData md) {
		md.setComponentData(GUID, new FlowElementRoot());
	}

	@Override
	public void reset(EvdatorData md) {
		md.<FlowElementRoot>getComponentData(GUID).reset();
	}

	@Override
	public void loadFrom(EvdatorData src, EvdatorData dest) {
		FlowElementRoot srcData = src.getComponentData(GUID);
		FlowElementRoot destData = dest.getComponentData(GUID);
		// The destination keeps its own root; only the contents are copied, and the selection is
		// moved over to it.
		destData.restoreFrom(srcData);
		dest.replaceInSel(srcData, destData);
	}

	@Override
	public void addTreeRoots(EvdatorData md, GroupedSequence roots) {
		roots.add(SEQ_IX, md.getComponentData(GUID));
	}

	@Override
	public void registerEntryPointData() {
		EntryPointHelper.rootEP(FlowElementRoot.class, icon_contrast2_md, Intl.intl("Flow Element Root")).register();
		EntryPointHelper.groupEP(GUID, FlowElementRoot.FlowElementNode.class, FlowElementRoot.FlowElementNode.PROP_TYPES, icon_contrast2_md, Intl.intl("Flow Element Group")).register();
		EntryPointHelper.objectEP(GUID, FlowElement.class, FlowElement.PROP_TYPES, icon_contrast2_md, Intl.intl("Flow Element")).register();
	}
}
