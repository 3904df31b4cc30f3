package evdator.feature.comps;

import java.util.Collection;
import java.util.List;

import thunderheadeng.util.TypedProp;

import evdator.data.EvdatorData;

/**
 * A feature component with parameters of which the model holds several values: a simulation is
 * run for every combination of the values of all parameters (a scenario).
 */
public interface IScenarioParameterSrc {

	Collection<TypedProp<?>> getParameters();

	/** The values of prop in the model (at least one). */
	List<Object> getParameterValues(EvdatorData vd, TypedProp<?> prop);
}
