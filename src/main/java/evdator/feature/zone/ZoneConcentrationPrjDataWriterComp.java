package evdator.feature.zone;

import java.util.Map;

import org.jscience.physics.units.Unit;

import thunderheadeng.util.TypedProp;

import evdator.EvdatorApp;
import evdator.data.EvdatorData;
import evdator.feature.comps.IPrjDataWriter;
import evdator.feature.species.Species;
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
		double[] cc0 = new double[prjData.contaminantsList.size()];
		for (int k = 0; k < cc0.length; ++k) {
			PrjData.Species species = prjData.findSpeciesNr(prjData.contaminantsList.get(k));
			if (species != null && species.refObj instanceof Species s)
				cc0[k] = s.get(Species.DEFAULT_CONCENTRATION).getValue(Unit.ONE);
		}
		for (PrjData.Zone zone : prjData.zoneList)
			zone.cc0 = cc0.clone();
	}
}
