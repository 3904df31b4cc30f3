package evdator.feature.species;

import java.util.Map;

import org.jscience.physics.units.SI;
import org.jscience.physics.units.Unit;

import thunderheadeng.util.TypedProp;

import evdator.EvdatorApp;
import evdator.Intl;
import evdator.actions.MenuItemOp;
import evdator.actions.ShortcutInfo;
import evdator.actions.copypaste.DefaultPasteHandler;
import evdator.data.EvdatorData;
import evdator.feature.Feature;
import evdator.feature.comps.IPrjDataWriter;
import evdator.io.contamx.PrjData;

/**
 * Species: the contaminants of the model, edited in their manager dialog (Model menu). Every
 * species is simulated; the project file lists them as the contaminants, in tree order.
 */
public class SpeciesFeature {
	public static Feature create() {
		return new Feature(new SpeciesData(), new SpeciesOISHandler(), new DefaultPasteHandler(SpeciesRoot.class), new PrjWriter(),
				new MenuItemOp("model", 30, Intl.intl("Species...,-,Edit the species"), "editSpecies", ShortcutInfo.Category.MODEL,
						(app, md) -> showDlg(app, md, null)));
	}

	/** Shows the manager of the species with init selected (the first one for null). */
	public static void showDlg(EvdatorApp app, EvdatorData md, Species init) {
		SpeciesMgrDlg dlg = new SpeciesMgrDlg(app.getMainFrame(), app, app.getUnitSystem());
		dlg.init(md, new SpeciesManager(md.getComponentData(SpeciesData.GUID)), init);
		dlg.doModal();
	}

	/**
	 * The initial concentrations of a zone or junction of the project: for each contaminant, the
	 * default concentration of its species (kg/kg).
	 */
	public static double[] defaultConcentrations(PrjData prjData) {
		double[] cc0 = new double[prjData.contaminantsList.size()];
		for (int k = 0; k < cc0.length; ++k) {
			PrjData.Species species = prjData.findSpeciesNr(prjData.contaminantsList.get(k));
			if (species != null && species.refObj instanceof Species s)
				cc0[k] = s.get(Species.DEFAULT_CONCENTRATION).getValue(Unit.ONE);
		}
		return cc0;
	}

	/** The species records and the contaminants (all species), before anything refers to them. */
	private static class PrjWriter implements IPrjDataWriter {
		@Override
		public Order getOrder() {
			return Order.FIRST;
		}

		@Override
		public void addPrjData(EvdatorApp app, EvdatorData md, Map<TypedProp, Object> scenario, PrjData prjData) {
			for (Species s : md.getComponentData(SpeciesData.GUID).flatten(Species.class)) {
				PrjData.Species out = new PrjData.Species(s);
				prjData.speciesList.add(out);
				out.nr = prjData.speciesList.size();
				out.name = s.getName();
				out.desc = s.get(Species.DESC);
				out.trace = s.get(Species.TRACE_CONTAMINANT) == Species.TraceContaminant.TRACE ? 1 : 0;
				out.molarMass = s.get(Species.MOLAR_MASS).getValue(SI.KILOGRAM.divide(SI.KILO(SI.MOLE)));
				out.diffusion = s.get(Species.DIFFUSION_COEFFICIENT).getValue(SI.METER.pow(2).divide(SI.SECOND));
				out.specificHeat = s.get(Species.SPECIFIC_HEAT).getValue(SI.JOULE.divide(SI.KILOGRAM.multiply(SI.KELVIN)));
				out.meanDiameter = s.get(Species.MEAN_DIAMETER).getValue(SI.METER);
				out.effDensity = s.get(Species.EFFECTIVE_DENSITY).getValue(SI.KILOGRAM.divide(SI.METER.pow(3)));
				out.decayRate = s.get(Species.DECAY_RATE).getValue(Unit.ONE.divide(SI.SECOND));
				out.uvk = s.get(Species.UVGI_SUSCEPTIBILITY_CONSTANT).getValue(SI.METER.pow(2).divide(SI.JOULE));
				out.Cdef = s.get(Species.DEFAULT_CONCENTRATION).getValue(SI.KILOGRAM.divide(SI.KILOGRAM));
				prjData.contaminantsList.add(out.nr);
			}
			prjData.nspcs = prjData.speciesList.size();
			prjData.nn = prjData.contaminantsList.size();
		}
	}
}
