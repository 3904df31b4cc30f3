package evdator.feature.sourcesink;

import javax.swing.ImageIcon;

import evdator.EntryPointHelper;
import evdator.Intl;
import evdator.data.EvdatorData;
import evdator.feature.CompositeFeatureGuid;
import evdator.feature.comps.DefaultCompositeDataModel;
import evdator.feature.comps.FeatureUtil;
import evdator.gui.guiUtil;

/**
 * Data model of the source/sink elements: installs the SourceSinkElementRoot under GUID, places it in the tree
 * at SEQ_IX and registers the entry points of the root, its groups and the elements.
 */
public class SourceSinkElementData extends DefaultCompositeDataModel<SourceSinkElementRoot, SourceSinkElement> {
	public static final CompositeFeatureGuid<SourceSinkElementRoot, SourceSinkElement> GUID = new CompositeFeatureGuid<>("SourceSinkElements.data", SourceSinkElementRoot.class, SourceSinkElement.class);

	public static final int SEQ_IX = 55;

	public static final ImageIcon ICON = guiUtil.loadIconSvg(FeatureUtil.getRequiredResource(SourceSinkElement.class, "icons/source-sink-element.svg"), 16);

	public SourceSinkElementData() {
		super(SourceSinkElementRoot::new, GUID, SEQ_IX);
		addEntryPoint(EntryPointHelper.rootEP(SourceSinkElementRoot.class, ICON, Intl.intl("Source/Sink Element Root")));
		addEntryPoint(EntryPointHelper.groupEP(GUID, SourceSinkElementRoot.SourceSinkElementNode.class, SourceSinkElementRoot.SourceSinkElementNode.PROP_TYPES, ICON, Intl.intl("Source/Sink Element Group")));
		addEntryPoint(EntryPointHelper.objectEP(GUID, SourceSinkElement.class, SourceSinkElement.PROP_TYPES, ICON, Intl.intl("Source/Sink Element")));
	}

	@Override
	public void reset(EvdatorData md) {
		// also starts the names over
		md.getComponentData(GUID).reset();
	}
}
