package evdator.feature.ducts;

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
 * Data model of the duct flow elements: installs the DuctFlowElementRoot under GUID, places it in the tree
 * at SEQ_IX and registers the entry points of the root, its groups and the elements.
 */
public class DuctFlowElementData implements IDataModel {
	public static final CompositeFeatureGuid<DuctFlowElementRoot, DuctFlowElement> GUID = new CompositeFeatureGuid<>("DuctFlowElements.data", DuctFlowElementRoot.class, DuctFlowElement.class);

	public static final int SEQ_IX = 78;

	public static final ImageIcon ICON = guiUtil.loadIconSvg(FeatureUtil.getRequiredResource(DuctFlowElement.class, "icons/duct-flow-element.svg"), 16);

	@Override
	public void init(EvdatorData md) {
		md.setComponentData(GUID, new DuctFlowElementRoot());
	}

	@Override
	public void reset(EvdatorData md) {
		md.<DuctFlowElementRoot>getComponentData(GUID).reset();
	}

	@Override
	public void loadFrom(EvdatorData src, EvdatorData dest) {
		DuctFlowElementRoot srcData = src.getComponentData(GUID);
		DuctFlowElementRoot destData = dest.getComponentData(GUID);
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
		EntryPointHelper.rootEP(DuctFlowElementRoot.class, ICON, Intl.intl("Duct Flow Element Root")).register();
		EntryPointHelper.groupEP(GUID, DuctFlowElementRoot.DuctFlowElementNode.class, DuctFlowElementRoot.DuctFlowElementNode.PROP_TYPES, ICON, Intl.intl("Duct Flow Element Group")).register();
		EntryPointHelper.objectEP(GUID, DuctFlowElement.class, DuctFlowElement.PROP_TYPES, ICON, Intl.intl("Duct Flow Element")).register();
	}
}
