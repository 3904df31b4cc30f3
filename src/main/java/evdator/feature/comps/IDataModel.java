package evdator.feature.comps;

import thunderheadeng.util.GroupedSequence;

import evdator.data.EvdatorData;

/**
 * A feature component that keeps data in the model (under its feature's GUID, see
 * {@code EvdatorData.getComponentData}).
 */
public interface IDataModel {

	/** Registers the entry points (tree, naming, errors...) of the feature's object types; run once at start-up. */
	void registerEntryPointData();

	/** Puts the feature's empty data into a new model. */
	void init(EvdatorData md);

	/** Brings the feature's data back to that of a new model. */
	void reset(EvdatorData md);

	/** Copies the feature's data of src (e.g. a model just read) into dest, keeping dest's own data objects. */
	void loadFrom(EvdatorData src, EvdatorData dest);

	/** Adds the feature's data roots to the model's top-level objects, at the feature's sequence number. */
	void addTreeRoots(EvdatorData md, GroupedSequence roots);
}
