package evdator.feature.comps;

import java.util.Map;

import thunderheadeng.util.TypedProp;

import evdator.EvdatorApp;
import evdator.data.EvdatorData;
import evdator.io.contamx.PrjData;

/**
 * A feature component that adds its part of the model to the solver's project data. Writers run
 * in the order of {@link #getOrder()} (writers of one order in feature order), so a writer finds
 * the records of earlier orders it refers to.
 */
public interface IPrjDataWriter {

	enum Order {
		/** records every other record may refer to: species, wind profiles */
		FIRST,
		/** levels, simulation settings, systems */
		BEFORE_NORMAL,
		NORMAL,
		AFTER_NORMAL,
		/** records referring to any other: points of systems */
		LAST
	}

	Order getOrder();

	/**
	 * Adds the records.
	 *
	 * @param scenario the value of each scenario parameter (see {@link IScenarioParameterSrc}) for the run
	 */
	void addPrjData(EvdatorApp app, EvdatorData md, Map<TypedProp, Object> scenario, PrjData prjData);
}
