package evdator.data;

import java.util.Optional;

import evdator.feature.props.PropertyDefs;

/**
 * Model-wide simulation parameters kept with the model data itself; the parameters edited by the
 * user live in the simulation parameters feature. Its values are a flat property set.
 */
public class SimParams extends AFlatModelData {
	static final long serialVersionUID = 1L;

	public static final PropertyDefs<SimParams> PROP_TYPES = newPropertyDefs(SimParams.class);

	@Override
	public PropertyDefs<SimParams> getPropertyDefs() {
		return PROP_TYPES;
	}

	@Override
	protected Optional<NameInfo> getNameInfo() {
		return Optional.empty();
	}
}
