package evdator.feature.zone;

import java.util.Map;

import thunderheadeng.util.TypedProp;

import evdator.EvdatorApp;
import evdator.data.EvdatorData;
import evdator.feature.comps.IPrjDataWriter;
import evdator.feature.species.SpeciesFeature;
import evdator.io.contamx.PrjData;

/**
 * Gives every zone written to the project its initial concentrations: for each contaminant, the
 * default concentration of its species (kg/kg). Runs after the zones and species are in.
 */
class ZoneConcentrationPrjDataWriterComp implements IPrjDataWriter {
	@Override
	public Order getOrder() {
		return IPrjDataWriter.Order.AFTER_NORMAL;
	}

	@Override
	public void addPrjData(EvdatorApp app, EvdatorData md, Map<TypedProp, Object> scenario, PrjData prjData) {
		double[] cc0 = SpeciesFeature.defaultConcentrations(prjData);
		for (PrjData.Zone zone : prjData.zoneList)
			zone.cc0 = cc0.clone();
	}
}
