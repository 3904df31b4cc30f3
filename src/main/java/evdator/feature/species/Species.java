/*
 * Defines a serializable species whose attributes (description, color, tags, molar mass,
 * diffusion, specific heat, particle size and density, decay, UVGI constant, default concentration
 * and trace mode) are typed properties kept in one PropertySet rather than in separate fields.
 * Every DisplayProp constant is built against PROP_TYPES, so PROP_TYPES acts as the schema that
 * getPropertyDefs returns and that also carries the inherited NamedMerlinObj properties. The
 * constructors set only the color. Naming goes through the SpeciesRoot name generator via
 * getNameInfo.
 */
package evdator.feature.species;

import java.awt.Color;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.util.Optional;
import java.util.Set;

import org.jscience.physics.units.SI;
import org.jscience.physics.units.Unit;

import thunderheadeng.dependencies.IDirectDependent;
import thunderheadeng.gui.ILabeled;
import thunderheadeng.gui.framework.property.DisplayProp;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.ISurrogate;
import thunderheadeng.util.PropertySet;
import thunderheadeng.util.theUtil;

import evdator.Intl;
import evdator.data.AMerlinObj;
import evdator.data.NamedMerlinObj;
import evdator.data.EvdatorData;
import evdator.feature.props.DisplayProps;
import evdator.feature.props.PropComparisons;
import evdator.feature.props.PropertyDefs;
import evdator.feature.tags.Tag;
import evdator.feature.tags.TagsUtil;

public class Species extends NamedMerlinObj implements Serializable, ISurrogate, IDirectDependent<EvdatorData> {
	private static final long serialVersionUID = 1L;

	/**
	 * Two-way choice of whether the species counts as part of the air. Labels pass through
	 * Intl.intl once, when the enum is initialized, and toString returns the label so combo boxes
	 * show it directly.
	 */
	public static enum TraceContaminant implements ILabeled {
		NON_TRACE(Intl.intl("Non-Trace"), Intl.intl("The species is considered a component of the air.")),

		TRACE(Intl.intl("Trace"), Intl.intl("The species is considered separate from the air."));

		public final String name;
		public final String desc;

		private TraceContaminant(String name, String desc) {
			this.name = name;
			this.desc = desc;
		}

		@Override
		public String getName() {
			return name;
		}

		@Override
		public String getDescription() {
			return desc;
		}

		@Override
		public String toString() {
			return name;
		}
	}

	/**
	 * Property schema for Species. The first lambda gives the definitions the backing PropertySet,
	 * and the second replaces it with an empty set. It must stay declared above every constant
	 * that passes it in, because statics initialize in textual order and a later declaration would
	 * leave them seeing null.
	 */
	public static final PropertyDefs<Species> PROP_TYPES = PropertyDefs.defsInheritPropsOnly(Species.class,
			PropertyDefs.serializedOnly(obj -> ((Species) obj).d_properties,
					obj -> ((Species) obj).d_properties = new PropertySet()),
			NamedMerlinObj.PROP_TYPES);

	/**
	 * Plain string property whose default is the empty string.
	 */
	public static final DisplayProp<String> DESC = DisplayProps.build("Species.DESC", "",
			Intl.intl("Description"), Intl.intl("Species description.")).attrStoreAsPlainOldData(PROP_TYPES)
			.attrFinish();
	/**
	 * Maps the shared EvdatorData.DESCRIPTION key onto DESC, so both keys read and write the same
	 * value.
	 */
	public static final DisplayProp<String> DESCRIPTION = Species.PROP_TYPES
			.storeDirectWrapper(EvdatorData.DESCRIPTION, DESC).attrFinish();

	/**
	 * Black is only the declared default, because both constructors write a color into the
	 * property set.
	 */
	public static final DisplayProp<Color> COLOR = DisplayProps
			.build("Species.COLOR", Color.class, java.awt.Color.BLACK, Intl.intl("Color"),
					Intl.intl("Species color.")).attrStoreAsPlainOldData(PROP_TYPES).attrFinish();

	/**
	 * Read-only property under the shared SEARCH_COLOR key. Its getter reads COLOR on each call,
	 * so it follows color edits without a value of its own.
	 */
	public static final DisplayProp<Color> SEARCH_COLOR = Species.PROP_TYPES
			.storeAsReadOnly(EvdatorData.SEARCH_COLOR).attrGetter(elem -> elem.get(COLOR), COLOR)
			.attrFinish();

	public static final DisplayProp<Set<Tag>> TAGS = TagsUtil.newTagsProp(PROP_TYPES);

	/**
	 * The default is 1 kg/kmol, which is numerically 1 g/mol. That is also the lowest value the
	 * editor's molar mass field accepts.
	 */
	public static final DisplayProp<UnitDouble> MOLAR_MASS = DisplayProps
			.build("Species.MOLAR_MASS",
					new UnitDouble(1, SI.KILOGRAM.divide(SI.KILO(SI.MOLE))), Intl.intl("Molar Mass"),
					Intl.intl("Molar mass of the species."), 18)
			.attrStoreAsPlainOldData(PROP_TYPES) //
			.attrComparisonEditor(PropComparisons.factory().unitdouble(18)) //
			.attrFinish();

	/**
	 * The default of 2E-5 m²/s applies until a value is set.
	 */
	public static final DisplayProp<UnitDouble> DIFFUSION_COEFFICIENT = DisplayProps
			.build("Species.DIFFUSION_COEFFICIENT",
					new UnitDouble(2E-5, SI.METER.pow(2).divide(SI.SECOND)), Intl.intl("Diffusion Coefficient"),
					Intl.intl("Diffusion coefficient of this species used in duct segments."), 19)
			.attrStoreAsPlainOldData(PROP_TYPES).attrFinish();

	/**
	 * The default of 1000 J/(kg·K) applies until a value is set.
	 */
	public static final DisplayProp<UnitDouble> SPECIFIC_HEAT = DisplayProps
			.build("Species.SPECIFIC_HEAT",
					new UnitDouble(1000, SI.JOULE.divide(SI.KILOGRAM.multiply(SI.KELVIN))),
					Intl.intl("Specific Heat"), Intl.intl("Specific heat of the species."), 20)
			.attrStoreAsPlainOldData(PROP_TYPES).attrFinish();

	/**
	 * The zero default suits a species that is not a particulate. The explicit type argument fixes
	 * the generic type of build.
	 */
	public static final DisplayProp<UnitDouble> MEAN_DIAMETER = DisplayProps
			.<UnitDouble> build("Species.MEAN_DIAMETER", new UnitDouble(0, SI.METER),
					Intl.intl("Mean Diameter"),
					Intl.intl("Mean particle diameter if this is a particulate species."), 0)
			.attrStoreAsPlainOldData(PROP_TYPES).attrFinish();

	public static final DisplayProp<UnitDouble> EFFECTIVE_DENSITY = DisplayProps
			.build("Species.EFFECTIVE_DENSITY",
					new UnitDouble(0, SI.KILOGRAM.divide(SI.METER.pow(3))), Intl.intl("Effective Density"),
					Intl.intl("Effective density if this is a particulate species."), 22)
			.attrStoreAsPlainOldData(PROP_TYPES).attrFinish();

	/**
	 * The unit is 1/s. With the usual half-life relation k = ln 2 / t½, a half-life of 3600 s
	 * gives about 1.93E-4 1/s, and the zero default means no decay.
	 */
	public static final DisplayProp<UnitDouble> DECAY_RATE = DisplayProps
			.build("Species.DECAY_RATE", new UnitDouble(0, Unit.ONE.divide(SI.SECOND)),
					Intl.intl("Decay Rate"),
					Intl.intl("Exponential decay rate, based on half-life of a radioactive species."), 23)
			.attrStoreAsPlainOldData(PROP_TYPES).attrFinish();

	public static final DisplayProp<UnitDouble> UVGI_SUSCEPTIBILITY_CONSTANT = DisplayProps
			.<UnitDouble> build("Species.UVGI_SUSCEPTIBILITY_CONSTANT",
					new UnitDouble(0, SI.METER.pow(2).divide(SI.JOULE)), Intl.intl("UVGI Susceptibility Constant"),
					Intl.intl("Rate used to determine UVGI filter effectiveness."), 24)
			.attrStoreAsPlainOldData(PROP_TYPES).attrFinish();

	/**
	 * The unit is kg/kg, a mass fraction, so 0.001 means one gram of species per kilogram of air.
	 * The editor rejects negative values.
	 */
	public static final DisplayProp<UnitDouble> DEFAULT_CONCENTRATION = DisplayProps
			.build("Species.DEFAULT_CONCENTRATION",
					new UnitDouble(0, SI.KILOGRAM.divide(SI.KILOGRAM)), Intl.intl("Default Concentration"),
					Intl.intl("Default initial concentration in each zone in the model."), 25)
			.attrStoreAsPlainOldData(PROP_TYPES) //
			.attrComparisonEditor(PropComparisons.factory().unitdouble(25)) //
			.attrFinish();

	/**
	 * New species default to TRACE. The comparison editor offers every enum constant as an option.
	 */
	public static final DisplayProp<TraceContaminant> TRACE_CONTAMINANT = DisplayProps
			.build("Species.TRACE_CONTAMINANT", TraceContaminant.class,
					TraceContaminant.TRACE, Intl.intl("Trace Contaminant"),
					Intl.intl("Determines whether this species is considered a component of the air."))
			.attrStoreAsPlainOldData(PROP_TYPES) //
			.attrComparisonEditor(PropComparisons.factory().options(TraceContaminant.values())) //
			.attrFinish();

	/**
	 * Holds every property value of this species. It is not final because PROP_TYPES's reset
	 * lambda assigns a new PropertySet to it.
	 */
	@SuppressWarnings("serial")
	private PropertySet d_properties = new PropertySet();

	/** Creates a new species with randomly generated color. */
	public Species(String name) {
		// Each call asks theUtil.newRandomSatColor for a color, so two species created with the
		// same name can differ in color.
		this(name, theUtil.newRandomSatColor());
	}

	public Species(String name, Color color) {
		super(name);

		// d_properties already exists here, because field initializers run after super(name)
		// returns and before the rest of the constructor body.
		d_properties.set(COLOR, color);
	}

	@SuppressWarnings("unused")
	private void readObject(ObjectInputStream is) throws ClassNotFoundException, IOException {
		// Performs only default field restoration. Nothing else is rebuilt after reading.
		is.defaultReadObject();
	}

	// ========================================================================
	// Property access
	// ========================================================================
	@Override
	public PropertyDefs<Species> getPropertyDefs() {
		return PROP_TYPES;
	}

	// ========================================================================
	// ISurrogate api
	// ========================================================================
	@Override
	public Species clone() {
		// SpeciesMgrDlg.duplicate uses this to copy the chosen species before giving it a new
		// name.
		return (Species) super.clone();
	}

	// ========================================================================
	// Basics
	// ========================================================================
	@Override
	public String toString() {
		// Returning the bare name lets combo boxes, such as the duplicate dialog's Based On list,
		// show species without a custom renderer.
		return getName();
	}

	// ========================================================================
	// Override NameInfo
	// ========================================================================
	@Override
	protected Optional<AMerlinObj.NameInfo> getNameInfo() {
		// Resolves naming against the SpeciesRoot generator, the same one SpeciesMgrDlg uses to
		// propose unique names.
		return findNameInfo(getName(), SpeciesRoot.class, (root) -> root.getNameGenerator());
	}
}
