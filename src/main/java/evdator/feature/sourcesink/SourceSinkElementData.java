package evdator.feature.sourcesink;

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
 * Data model of the source/sink elements: installs the SourceSinkElementRoot under GUID, places it in the tree
 * at SEQ_IX and registers the entry points of the root, its groups and the elements.
 */
public class SourceSinkElementData implements IDataModel {
	public static final CompositeFeatureGuid<SourceSinkElementRoot, SourceSinkElement> GUID = new CompositeFeatureGuid<>("SourceSinkElements.data", SourceSinkElementRoot.class, SourceSinkElement.class);

	public static final int SEQ_IX = 55;

	public static final ImageIcon ICON = guiUtil.loadIconSvg(FeatureUtil.getRequiredResource(SourceSinkElement.class, "icons/source-sink-element.svg"), 16);

	@Override
	public void init(EvdatorData md) {
		md.setComponentData(GUID, new SourceSinkElementRoot());
	}

	@Override
	public void reset(EvdatorData md) {
		md.<SourceSinkElementRoot>getComponentData(GUID).reset();
	}

	@Override
	public void loadFrom(EvdatorData src, EvdatorData dest) {
		SourceSinkElementRoot srcData = src.getComponentData(GUID);
		SourceSinkElementRoot destData = dest.getComponentData(GUID);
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
		EntryPointHelper.rootEP(SourceSinkElementRoot.class, ICON, Intl.intl("Source/Sink Element Root")).register();
		EntryPointHelper.groupEP(GUID, SourceSinkElementRoot.SourceSinkElementNode.class, SourceSinkElementRoot.SourceSinkElementNode.PROP_TYPES, ICON, Intl.intl("Source/Sink Element Group")).register();
		EntryPointHelper.objectEP(GUID, SourceSinkElement.class, SourceSinkElement.PROP_TYPES, ICON, Intl.intl("Source/Sink Element")).register();
	}
}
