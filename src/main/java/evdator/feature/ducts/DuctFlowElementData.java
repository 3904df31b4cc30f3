package evdator.feature.ducts;

import javax.swing.ImageIcon;

import evdator.EntryPointHelper;
import evdator.Intl;
import evdator.data.EvdatorData;
import evdator.feature.CompositeFeatureGuid;
import evdator.feature.comps.DefaultCompositeDataModel;
import evdator.feature.comps.FeatureUtil;
import evdator.gui.guiUtil;

/**
 * Data model of the duct flow elements: installs the DuctFlowElementRoot under GUID, places it in the tree
 * at SEQ_IX and registers the entry points of the root, its groups and the elements.
 */
public class DuctFlowElementData extends DefaultCompositeDataModel<DuctFlowElementRoot, DuctFlowElement> {
	public static final CompositeFeatureGuid<DuctFlowElementRoot, DuctFlowElement> GUID = new CompositeFeatureGuid<>("DuctFlowElements.data", DuctFlowElementRoot.class, DuctFlowElement.class);

	public static final int SEQ_IX = 78;

	public static final ImageIcon ICON = guiUtil.loadIconSvg(FeatureUtil.getRequiredResource(DuctFlowElement.class, "icons/duct-flow-element.svg"), 16);

	public DuctFlowElementData() {
		super(DuctFlowElementRoot::new, GUID, SEQ_IX);
		addEntryPoint(EntryPointHelper.rootEP(DuctFlowElementRoot.class, ICON, Intl.intl("Duct Flow Element Root")));
		addEntryPoint(EntryPointHelper.groupEP(GUID, DuctFlowElementRoot.DuctFlowElementNode.class, DuctFlowElementRoot.DuctFlowElementNode.PROP_TYPES, ICON, Intl.intl("Duct Flow Element Group")));
		addEntryPoint(EntryPointHelper.objectEP(GUID, DuctFlowElement.class, DuctFlowElement.PROP_TYPES, ICON, Intl.intl("Duct Flow Element")));
	}

	@Override
	public void reset(EvdatorData md) {
		// also starts the names over
		md.getComponentData(GUID).reset();
	}
}
