package evdator.feature.comps;

import java.util.function.Supplier;

import thunderheadeng.util.GroupedSequence;

import evdator.data.AFlatModelData;
import evdator.data.EvdatorData;
import evdator.feature.FeatureGuid;

/**
 * Data of a feature kept as one set of values (settings such as the weather), stored under the
 * GUID. It is a top-level object of the model (so its changes are events of the model) but no tree
 * of the tree view.
 *
 * @param <DataT> type of the data
 */
public class FlatDataModel<DataT extends AFlatModelData> implements IDataModel {
	private final FeatureGuid<DataT> d_guid;
	private final Supplier<DataT> d_newData;
	private final int d_seqIx;

	public FlatDataModel(FeatureGuid<DataT> guid, Supplier<DataT> newData, int seqIx) {
		d_guid = guid;
		d_newData = newData;
		d_seqIx = seqIx;
	}

	@Override
	public void registerEntryPointData() {
		// no tree nodes
	}

	@Override
	public void init(EvdatorData md) {
		md.setComponentData(d_guid, d_newData.get());
	}

	@Override
	public void reset(EvdatorData md) {
		md.getComponentData(d_guid).reset();
	}

	@Override
	public void loadFrom(EvdatorData src, EvdatorData dest) {
		dest.getComponentData(d_guid).restoreFrom(src.getComponentData(d_guid));
	}

	@Override
	public void addTreeRoots(EvdatorData md, GroupedSequence roots) {
		roots.add(d_seqIx, md.getComponentData(d_guid));
	}
}
