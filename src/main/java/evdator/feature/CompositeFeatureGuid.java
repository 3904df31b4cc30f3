package evdator.feature;

import evdator.data.Composite;
import evdator.data.IMerlinObj;

/**
 * Key of a feature whose data is a tree of objects: a root composite holding objects of one type.
 *
 * @param <RootT> type of the root composite
 * @param <ObjT> type of the objects in the tree
 */
public class CompositeFeatureGuid<RootT extends Composite<ObjT>, ObjT extends IMerlinObj> extends FeatureGuid<RootT> {
	public final Class<ObjT> objType;

	public CompositeFeatureGuid(String id, Class<RootT> rootType, Class<ObjT> objType) {
		super(id, rootType);
		this.objType = objType;
	}
}
