package evdator.feature.sourcesink;

import java.util.Map;

import org.jscience.physics.units.SI;

import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.TypedProp;

import evdator.EvdatorApp;
import evdator.data.EvdatorData;
import evdator.feature.comps.IPrjDataWriter;
import evdator.feature.species.Species;
import evdator.io.contamx.PrjData;

/**
 * Writes every source/sink element to the project, numbered from 1 in tree order. A generation
 * given as a volume rate is written as a mass rate (kg/s), with the density of the species at
 * standard conditions; a removal given as a volume rate stays one (m³/s of air). Elements refer
 * to species, so those must be written already.
 */
public class SourceSinkElementPrjWriter implements IPrjDataWriter {
	/** standard conditions: 101325 Pa, 20 °C; universal gas constant J/(kmol·K) */
	private static final double P_STD = 101325.0, T_STD = 293.15, R = 8314.462618;

	@Override
	public Order getOrder() {
		return Order.NORMAL;
	}

	@Override
	public void addPrjData(EvdatorApp app, EvdatorData md, Map<TypedProp, Object> scenario, PrjData prjData) {
		SourceSinkElementRoot root = md.getComponentData(SourceSinkElementData.GUID);
		for (SourceSinkElement in : root.flatten(SourceSinkElement.class)) {
			PrjData.SourceElem out = new PrjData.SourceElem(in);
			prjData.sourceElemList.add(out);
			prjData.ncse = prjData.sourceElemList.size();
			out.nr = prjData.ncse;
			out.type = in.get(SourceSinkElement.MODEL).type;
			out.name = in.getName();
			out.desc = in.get(SourceSinkElement.DESC);

			Species species = in.get(SourceSinkElement.SPECIES);
			PrjData.Species spcs = species != null ? prjData.findSpecies(species) : null;
			out.spcs = spcs != null ? spcs.nr : 0;

			if (in.get(SourceSinkElement.GEN_RATE_UNIT) == SourceSinkElement.GenRateUnit.VOLUME_RATE) {
				// The removal stays a volume of air per second: the solver weighs it by the air's density.
				out.G = volumeRate(in.get(SourceSinkElement.GENERATION_RATE_VOLUME)) * (species != null ? getStdDensity(species) : 0.0);
				out.D = volumeRate(in.get(SourceSinkElement.REMOVAL_RATE_VOLUME));
				out.removalVolume = 1;
			} else {
				out.G = in.get(SourceSinkElement.GENERATION_RATE_MASS).getValue(SI.KILOGRAM.divide(SI.SECOND));
				out.D = in.get(SourceSinkElement.REMOVAL_RATE_MASS).getValue(SI.KILOGRAM.divide(SI.SECOND));
				out.removalVolume = 0;
			}
		}
	}

	private static double volumeRate(UnitDouble rate) {
		return rate.getValue(SI.METER.pow(3).divide(SI.SECOND));
	}

	/** Density of the pure species as an ideal gas at standard conditions, kg/m³. */
	private static double getStdDensity(Species species) {
		double molarMass = species.get(Species.MOLAR_MASS).getValue(SI.KILOGRAM.divide(SI.KILO(SI.MOLE)));
		return P_STD * molarMass / (R * T_STD);
	}
}
