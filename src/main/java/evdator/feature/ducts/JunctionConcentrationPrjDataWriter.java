package evdator.feature.ducts;

import java.util.Map;

import thunderheadeng.util.TypedProp;

import evdator.EvdatorApp;
import evdator.data.EvdatorData;
import evdator.feature.comps.IPrjDataWriter;
import evdator.feature.species.SpeciesFeature;
import evdator.io.contamx.PrjData;

/**
 * Gives every junction written to the project its initial concentrations: for each contaminant,
 * the default concentration of its species (kg/kg). Runs after the junctions and species are in.
 */
public class JunctionConcentrationPrjDataWriter implements IPrjDataWriter {
	@Override
	public Order getOrder() {
		return Order.AFTER_NORMAL;
	}

	@Override
	public void addPrjData(EvdatorApp app, EvdatorData md, Map<TypedProp, Object> scenario, PrjData prjData) {
		double[] cc0 = SpeciesFeature.defaultConcentrations(prjData);
		for (PrjData.Junction junction : prjData.junctionList)
			junction.cc0 = cc0.clone();
	}
}
