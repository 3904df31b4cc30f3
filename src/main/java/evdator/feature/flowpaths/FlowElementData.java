package evdator.feature.flowpaths;

import javax.swing.ImageIcon;

import evdator.EntryPointHelper;
import evdator.Intl;
import evdator.data.EvdatorData;
import evdator.feature.CompositeFeatureGuid;
import evdator.feature.comps.DefaultCompositeDataModel;
import evdator.feature.comps.FeatureUtil;
import evdator.gui.guiUtil;

/**
 * Data model of the flow elements: installs the FlowElementRoot under GUID, places it in the tree
 * at SEQ_IX and registers the entry points of the root, its groups and the elements.
 */
public class FlowElementData extends DefaultCompositeDataModel<FlowElementRoot, FlowElement> {
	public static final CompositeFeatureGuid<FlowElementRoot, FlowElement> GUID = new CompositeFeatureGuid<>("flowelements.data", FlowElementRoot.class, FlowElement.class);

	public static final int SEQ_IX = 45;

	public static final ImageIcon icon_contrast2_md = guiUtil.loadIconSvg(FeatureUtil.getRequiredResource(FlowElement.class, "icons/contrast-2.svg"), 16);

	public FlowElementData() {
		super(FlowElementRoot::new, GUID, SEQ_IX);
		addEntryPoint(EntryPointHelper.rootEP(FlowElementRoot.class, icon_contrast2_md, Intl.intl("Flow Element Root")));
		addEntryPoint(EntryPointHelper.groupEP(GUID, FlowElementRoot.FlowElementNode.class, FlowElementRoot.FlowElementNode.PROP_TYPES, icon_contrast2_md, Intl.intl("Flow Element Group")));
		addEntryPoint(EntryPointHelper.objectEP(GUID, FlowElement.class, FlowElement.PROP_TYPES, icon_contrast2_md, Intl.intl("Flow Element")));
	}

	@Override
	public void reset(EvdatorData md) {
		// also starts the names over
		md.getComponentData(GUID).reset();
	}
}
