/*
 * Registers the species data model: a SpeciesRoot created under GUID at sequence index 55, and
 * entry points for the root, for species groups and for single species, all sharing one icon.
 */
package evdator.feature.species;

import javax.swing.ImageIcon;

import evdator.EntryPointHelper;
import evdator.Intl;
import evdator.data.Composite;
import evdator.data.EvdatorData;
import evdator.feature.CompositeFeatureGuid;
import evdator.feature.comps.DefaultCompositeDataModel;
import evdator.gui.guiUtil;

/**
 * The species of the model (the contaminants simulated), kept as a tree under {@link #GUID}.
 */
public class SpeciesData extends DefaultCompositeDataModel<SpeciesRoot, Species> {
	public static final CompositeFeatureGuid<SpeciesRoot, Species> GUID = new CompositeFeatureGuid<>("Species.data", SpeciesRoot.class, Species.class);
	public static final int SEQ_IX = 55;
	public static final ImageIcon ICON = guiUtil.loadMerlinIcon("species16.png", 16);

	public SpeciesData() {
		super(SpeciesRoot::new, GUID, SEQ_IX);
		addEntryPoint(EntryPointHelper.rootEP(SpeciesRoot.class, ICON, Intl.intl("Species Root")));
		// Groups use only the base Composite property types; species use their own PROP_TYPES.
		addEntryPoint(EntryPointHelper.groupEP(GUID, SpeciesRoot.SpeciesNode.class, Composite.PROP_TYPES, ICON, Intl.intl("Species Group")));
		addEntryPoint(EntryPointHelper.objectEP(GUID, Species.class, Species.PROP_TYPES, ICON, Intl.intl("Species")));
	}

	@Override
	public void reset(EvdatorData md) {
		// also starts the names over
		md.getComponentData(GUID).reset();
	}
}
