package evdator.feature.comps;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import thunderheadeng.util.GroupedSequence;

import evdator.EntryPointHelper;
import evdator.data.Composite;
import evdator.data.EvdatorData;
import evdator.data.IMerlinObj;
import evdator.feature.CompositeFeatureGuid;

/**
 * Data of a feature kept as one tree: a root composite made by the given factory, stored under
 * the GUID and shown at a sequence number among the model's top-level objects. Entry points added
 * here are registered when the program registers those of all features, so they may still be
 * completed after being added.
 *
 * @param <RootT> type of the root composite
 * @param <ObjT> type of the objects in the tree
 */
public class DefaultCompositeDataModel<RootT extends Composite<ObjT>, ObjT extends IMerlinObj> implements IDataModel {
	private final Supplier<RootT> d_newRoot;
	private final CompositeFeatureGuid<RootT, ObjT> d_guid;
	private final int d_seqIx;
	private final List<EntryPointHelper<?>> d_entryPoints = new ArrayList<>();

	public DefaultCompositeDataModel(Supplier<RootT> newRoot, CompositeFeatureGuid<RootT, ObjT> guid, int seqIx) {
		d_newRoot = newRoot;
		d_guid = guid;
		d_seqIx = seqIx;
	}

	/** Adds an entry point to register with the others; returns it for completion. */
	public <T> EntryPointHelper<T> addEntryPoint(EntryPointHelper<T> ep) {
		d_entryPoints.add(ep);
		return ep;
	}

	@Override
	public void registerEntryPointData() {
		d_entryPoints.forEach(EntryPointHelper::register);
	}

	@Override
	public void init(EvdatorData md) {
		md.setComponentData(d_guid, d_newRoot.get());
	}

	@Override
	public void reset(EvdatorData md) {
		// A cleared root is one of a new model again (roots add their default members in clear).
		md.getComponentData(d_guid).clear();
	}

	@Override
	public void loadFrom(EvdatorData src, EvdatorData dest) {
		RootT srcRoot = src.getComponentData(d_guid);
		RootT destRoot = dest.getComponentData(d_guid);
		if (srcRoot == null || destRoot == null)
			return;
		destRoot.restoreFrom(srcRoot);
		// the selection may name the source's root
		dest.replaceInSel(srcRoot, destRoot);
	}

	@Override
	public void addTreeRoots(EvdatorData md, GroupedSequence roots) {
		RootT root = md.getComponentData(d_guid);
		if (root != null)
			roots.add(d_seqIx, root);
	}
}
