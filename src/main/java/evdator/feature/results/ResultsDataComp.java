/*
 * Keeps the results root as per-document component data under GUID: init installs an empty
 * ResultsRoot, reset clears it, and the other methods fetch it through getRoot. loadFrom moves
 * every run node from one document's root to another's and appends the two merged-data tables onto
 * the destination's own copies, then updates the selection. addTreeRoots puts the root in the tree
 * at SEQ_IX, and registerEntryPointData registers the icon and title of each results node type.
 */
package evdator.feature.results;

import java.util.ArrayList;
import java.util.List;

import javax.swing.Icon;

import thunderheadeng.util.GroupedSequence;

import evdator.EntryPointHelper;
import evdator.Intl;
import evdator.data.EvdatorData;
import evdator.data.IMerlinObj;
import evdator.feature.CompositeFeatureGuid;
import evdator.feature.comps.IDataModel;
import evdator.gui.guiUtil;

/**
 * Data model of the results: the results root (see {@link DataNode.ResultsRoot}) with the
 * simulation runs read back, placed last in the tree.
 */
public class ResultsDataComp implements IDataModel {
	/**
	 * Key for the ResultsRoot in EvdatorData's component data; DataNode is the type of its
	 * members.
	 */
	public static final CompositeFeatureGuid<DataNode.ResultsRoot, DataNode> GUID = new CompositeFeatureGuid<>("Results.data",
			DataNode.ResultsRoot.class, DataNode.class);

	/**
	 * Sort position handed to GroupedSequence.add; where the root lands depends on the indices
	 * other roots use.
	 */
	public static final int SEQ_IX = 200;

	static final Icon icon_chartInfographic = guiUtil.loadIconSvg(ResultsDataComp.class.getResource("icons/chart-infographic.svg"), 16);
	private static final Icon icon_file = guiUtil.loadIconSvg(ResultsDataComp.class.getResource("icons/file-text.svg"), 16);

	/** The results of md. */
	public DataNode.ResultsRoot getRoot(EvdatorData md) {
		return md.getComponentData(GUID);
	}

	@Override
	public void init(EvdatorData md) {
		// getRoot, reset and loadFrom all read this root, so init must run before them.
		md.setComponentData(GUID, new DataNode.ResultsRoot());
	}

	@Override
	public void reset(EvdatorData md) {
		getRoot(md).clear();
	}

	/**
	 * The runs of src move to dest's root, and the merged tables are copied into dest's own merged
	 * nodes, which the root always holds.
	 */
	@Override
	public void loadFrom(EvdatorData src, EvdatorData dest) {
		DataNode.ResultsRoot srcRoot = getRoot(src);
		DataNode.ResultsRoot destRoot = getRoot(dest);
		List<IMerlinObj> runs = new ArrayList<>();
		// Everything except the two merged-table nodes counts as a run; those stay with their own
		// root, and only their data is carried over below.
		for (DataNode node : srcRoot.getMembers(DataNode.class))
			if (node != srcRoot.nodeZoneFlows && node != srcRoot.linkPathData)
				runs.add(node);
		// Clearing first makes the moved runs replace whatever dest held before, not add to it.
		destRoot.clear();
		// Runs leave srcRoot before joining destRoot, so no node is listed under both roots.
		srcRoot.removeAll(runs);
		destRoot.addAll(runs);
		destRoot.nodeZoneFlows.appendData(srcRoot.nodeZoneFlows.getData());
		destRoot.linkPathData.appendData(srcRoot.linkPathData.getData());
		// Selection entries that pointed at the source root now point at dest's root.
		dest.replaceInSel(srcRoot, destRoot);
	}

	@Override
	public void addTreeRoots(EvdatorData md, GroupedSequence roots) {
		roots.add(SEQ_IX, getRoot(md));
	}

	@Override
	public void registerEntryPointData() {
		EntryPointHelper.rootEP(DataNode.ResultsRoot.class, icon_chartInfographic, Intl.intl("Results")).register();
		// Each node type gets an entry point under GUID with its property types, icon and
		// translated title.
		EntryPointHelper.objectEP(GUID, DataNode.SimulationRoot.class, DataNode.SimulationRoot.PROP_TYPES, icon_chartInfographic, Intl.intl("Simulation Results")).register();
		EntryPointHelper.objectEP(GUID, DataNode.TextData.class, DataNode.TextData.PROP_TYPES, icon_file, Intl.intl("Output File")).register();
		EntryPointHelper.objectEP(GUID, DataNode.XLogData.class, DataNode.XLogData.PROP_TYPES, icon_file, Intl.intl("Log File")).register();
		EntryPointHelper.objectEP(GUID, DataNode.MergedData.class, DataNode.MergedData.PROP_TYPES, icon_chartInfographic, Intl.intl("Merged Data")).register();
		EntryPointHelper.objectEP(GUID, DataNode.VisRoot.class, DataNode.VisRoot.PROP_TYPES, icon_chartInfographic, Intl.intl("Path Results")).register();
		EntryPointHelper.objectEP(GUID, DataNode.ZoneVisRoot.class, DataNode.ZoneVisRoot.PROP_TYPES, icon_chartInfographic, Intl.intl("Zone Results")).register();
		EntryPointHelper.objectEP(GUID, DataNode.DuctVisRoot.class, DataNode.DuctVisRoot.PROP_TYPES, icon_chartInfographic, Intl.intl("Duct Results")).register();
		EntryPointHelper.objectEP(GUID, DataNode.VisLeaf.class, DataNode.VisLeaf.PROP_TYPES, icon_chartInfographic, Intl.intl("Path Result")).register();
		EntryPointHelper.objectEP(GUID, DataNode.ZoneVisLeaf.class, DataNode.ZoneVisLeaf.PROP_TYPES, icon_chartInfographic, Intl.intl("Zone Result")).register();
		EntryPointHelper.objectEP(GUID, DataNode.JunctionVisLeaf.class, DataNode.JunctionVisLeaf.PROP_TYPES, icon_chartInfographic, Intl.intl("Junction Result")).register();
		EntryPointHelper.objectEP(GUID, DataNode.SegmentVisLeaf.class, DataNode.SegmentVisLeaf.PROP_TYPES, icon_chartInfographic, Intl.intl("Segment Result")).register();
	}
}
