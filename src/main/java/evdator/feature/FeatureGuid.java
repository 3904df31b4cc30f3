package evdator.feature;

/**
 * Key of the data a feature keeps in the model: the id it is stored under (see
 * {@code EvdatorData.getComponentData}) and the type of that data's root.
 *
 * @param <RootT> type of the feature's data root
 */
public class FeatureGuid<RootT> {
	public final String id;
	public final Class<RootT> rootType;

	public FeatureGuid(String id, Class<RootT> rootType) {
		this.id = id;
		this.rootType = rootType;
	}

	@Override
	public String toString() {
		return id;
	}
}
