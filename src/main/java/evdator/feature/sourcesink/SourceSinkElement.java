/*
 * Defines a contaminant source/sink element: a named model object whose species, colour,
 * description, tags, generation model and rates are properties described by PROP_TYPES and held in
 * d_properties. Each DisplayProp below registers its key, default, label and editor with
 * PROP_TYPES. Rates exist in mass and volume forms, with GEN_RATE_UNIT recording which unit kind
 * is used. readObject migrates streams older than VER_215, where the GENERATION_RATE and
 * REMOVAL_RATE keys held volume rates. Naming goes through the SourceSinkElementRoot name
 * generator.
 */
package evdator.feature.sourcesink;

import static evdator.Intl.intl;

import java.awt.Color;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.util.Optional;
import java.util.Set;

import org.jscience.physics.units.SI;
import org.jscience.physics.units.Unit;

import thunderheadeng.dependencies.DLink;
import thunderheadeng.dependencies.IDirectDependent;
import thunderheadeng.gui.ILabeled;
import thunderheadeng.gui.framework.property.DisplayProp;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.ISurrogate;
import thunderheadeng.util.Predicates;
import thunderheadeng.util.PropertySet;
import thunderheadeng.util.TypedProp;
import thunderheadeng.util.TypedProps;
import thunderheadeng.util.theUtil;

import evdator.data.AMerlinObj;
import evdator.data.NamedMerlinObj;
import evdator.data.EvdatorData;
import evdator.feature.props.DisplayProps;
import evdator.feature.props.PropComparisons;
import evdator.feature.props.PropertyDefs;
import evdator.feature.species.Species;
import evdator.feature.species.SpeciesData;
import evdator.feature.tags.Tag;
import evdator.feature.tags.TagsUtil;
import evdator.io.EvdatorIO;
import evdator.io.EvdatorOIS;
import evdator.util.Dependencies;

public class SourceSinkElement extends NamedMerlinObj implements Serializable, ISurrogate, IDirectDependent<EvdatorData> {
    private static final long serialVersionUID = 1L;
    /**
     * type holds a fixed code that is not passed through intl, unlike name and desc; toString
     * returns the translated name.
     */
    public enum SourceSinkModel implements ILabeled {
        CONSTANT_COEFFICIENT(
                intl("Constant Coefficient"),
                intl("Contaminant generation and removal rates are constant."),
                "ccf");

        public final String name;
        public final String desc;
        public final String type;
        SourceSinkModel(String name, String desc, String type) {
            this.name = name;
            this.desc = desc;
            this.type = type;
        }

        @Override public String getName() { return name; }
        @Override public String getDescription() { return desc; }
        @Override public String toString() { return name; }
    }

    /**
     * Each choice carries the unit its rates use: kilograms per second for MASS_RATE and cubic
     * metres per second for VOLUME_RATE, matching the defaults of the mass and volume rate props
     * below.
     */
    public enum GenRateUnit implements ILabeled {
        MASS_RATE(
                intl("Mass"),
                intl("Rates by unit mass per unit time."),
                SI.KILOGRAM.divide(SI.SECOND)
        ),
        VOLUME_RATE(
                intl("Volume"),
                intl("Rates by unit volume per unit time.\nDepends on Species Molar Mass.\nNOTE: For simulation, this rate will be converted\nto a Mass rate at standard temperature and pressure."),
                SI.METER.pow(3).divide(SI.SECOND)
        );

        public final String name;
        public final String desc;
        public final Unit defaultUnit;

        GenRateUnit(String name, String desc, Unit defaultUnit) {
            this.name = name;
            this.desc = desc;
            this.defaultUnit = defaultUnit;
        }

        @Override public String getName() { return name; }
        @Override public String getDescription() { return desc; }
        @Override public String toString() { return name; }
    }

    /**
     * Inherits NamedMerlinObj's definitions and adds a serialized-only entry for d_properties; its
     * second lambda replaces d_properties with an empty PropertySet.
     */
    public static final PropertyDefs<SourceSinkElement> PROP_TYPES =
            PropertyDefs.defsInheritPropsOnly(SourceSinkElement.class,
                    PropertyDefs.serializedOnly(o0 -> o0.d_properties, o -> o.d_properties = new PropertySet()),
                    NamedMerlinObj.PROP_TYPES);

    /**
     * Plain string with an empty default; DESCRIPTION below is the shared-key alias for it.
     */
    public static final DisplayProp<String> DESC = DisplayProps.build(
            "SourceSinkElement.DESC", "", intl("Description"), intl("Source/Sink element description.")
    ).attrStoreAsPlainOldData(PROP_TYPES).attrFinish();

    /**
     * Exposes DESC under the shared EvdatorData.DESCRIPTION key, so code that only knows that key
     * still reaches this element's description.
     */
    public static final DisplayProp<String> DESCRIPTION = PROP_TYPES.storeDirectWrapper(
            EvdatorData.DESCRIPTION, DESC).attrFinish();

    /**
     * Black is only the declared default; both constructors set COLOR explicitly.
     */
    public static final DisplayProp<Color> COLOR = DisplayProps.build(
            "SourceSinkElement.COLOR", Color.class, Color.BLACK, intl("Color"), intl("Source/Sink element color.")
    ).attrStoreAsPlainOldData(PROP_TYPES).attrFinish();

    /**
     * Read-only value computed from COLOR under the shared search-colour key; it stores nothing of
     * its own and names COLOR as its source.
     */
    public static final DisplayProp<Color> SEARCH_COLOR = PROP_TYPES.storeAsReadOnly(EvdatorData.SEARCH_COLOR)
            .attrGetter(o -> o.get(COLOR), COLOR)
            .attrFinish();

    public static final DisplayProp<Set<Tag>> TAGS = TagsUtil.newTagsProp(PROP_TYPES);

    public static final DisplayProp<Species> SPECIES = DisplayProps.build(
            "SourceSinkElement.Species", Species.class, (Species)null,
            intl("Species"), intl("Species of contaminant to add or remove.")
    ).attrStoreAsPlainOldData(PROP_TYPES).attrDependency(
            prop -> Dependencies.newDependencyAsValue(prop, DLink.STRONG, Species.class, Predicates.alwaysTrue())
    ).attrComparisonEditor(PropComparisons.<Species, DisplayProp<Species>>factory()
            .singleObj(PropComparisons.getFeatureSrc(SpeciesData.GUID, intl("<none>")))).attrFinish();

    /**
     * The editor's options are all SourceSinkModel values, and CONSTANT_COEFFICIENT is the
     * default.
     */
    public static final DisplayProp<SourceSinkModel> MODEL = DisplayProps.build("SourceSinkElement.MODEL",
            SourceSinkModel.class, SourceSinkModel.CONSTANT_COEFFICIENT, intl("Model"), intl("Source/Sink generation model.")
    ).attrStoreAsPlainOldData(PROP_TYPES).attrComparisonEditor(
            PropComparisons.<SourceSinkModel, DisplayProp<SourceSinkModel>>factory()
                    .options(SourceSinkModel.values())
    ).attrFinish();

    public static final DisplayProp<GenRateUnit> GEN_RATE_UNIT = DisplayProps.build("SourceSinkElement.GEN_RATE_UNIT",
            GenRateUnit.class, GenRateUnit.MASS_RATE, intl("Rate Units"), intl("Units to use for specifying generation and removal rates.")
    ).attrStoreAsPlainOldData(PROP_TYPES).attrComparisonEditor(
            PropComparisons.<GenRateUnit, DisplayProp<GenRateUnit>>factory().options(GenRateUnit.values())
    ).attrFinish();

    /**
     * Its key string is SourceSinkElement.GENERATION_RATE, the same key readObject's legacy volume
     * prop reads, so in streams older than VER_215 this slot may hold a volume value. The same
     * number, 26, is passed to build and to the unitdouble editor.
     */
    public static final DisplayProp<UnitDouble> GENERATION_RATE_MASS = DisplayProps.build("SourceSinkElement.GENERATION_RATE",
            new UnitDouble(0.0, SI.KILOGRAM.divide(SI.SECOND)),
            intl("Generation Mass Rate"), intl("Rate at which contaminant is added."), 26
    ).attrStoreAsPlainOldData(PROP_TYPES).attrComparisonEditor(
            PropComparisons.<UnitDouble, DisplayProp<UnitDouble>>factory().unitdouble(26)
    ).attrFinish();

    /**
     * Shares the SourceSinkElement.REMOVAL_RATE key with readObject's legacy removal prop, in the
     * same way as GENERATION_RATE_MASS.
     */
    public static final DisplayProp<UnitDouble> REMOVAL_RATE_MASS = DisplayProps.build("SourceSinkElement.REMOVAL_RATE",
            new UnitDouble(0.0, SI.KILOGRAM.divide(SI.SECOND)),
            intl("Removal Mass Rate"), intl("Rate at which contaminant is removed."), 26
    ).attrStoreAsPlainOldData(PROP_TYPES).attrComparisonEditor(
            PropComparisons.<UnitDouble, DisplayProp<UnitDouble>>factory().unitdouble(26)
    ).attrFinish();

    /**
     * Volume rates use their own _VOLUME keys, default to 0 cubic metres per second, and pass 17
     * to both build and the editor.
     */
    public static final DisplayProp<UnitDouble> GENERATION_RATE_VOLUME = DisplayProps.build("SourceSinkElement.GENERATION_RATE_VOLUME",
            new UnitDouble(0.0, SI.METER.pow(3).divide(SI.SECOND)),
            intl("Generation Volume Rate"), intl("Rate at which contaminant is added."), 17
    ).attrStoreAsPlainOldData(PROP_TYPES).attrComparisonEditor(
            PropComparisons.<UnitDouble, DisplayProp<UnitDouble>>factory().unitdouble(17)
    ).attrFinish();

    public static final DisplayProp<UnitDouble> REMOVAL_RATE_VOLUME = DisplayProps.build("SourceSinkElement.REMOVAL_RATE_VOLUME",
            new UnitDouble(0.0, SI.METER.pow(3).divide(SI.SECOND)),
            intl("Removal Volume Rate"), intl("Rate at which contaminant is removed."), 17
    ).attrStoreAsPlainOldData(PROP_TYPES).attrComparisonEditor(
            PropComparisons.<UnitDouble, DisplayProp<UnitDouble>>factory().unitdouble(17)
    ).attrFinish();


    /**
     * Backing store for the properties above; it is created with the object and can be replaced
     * through the serialized-only setter in PROP_TYPES.
     */
    private PropertySet d_properties = new PropertySet();

    public SourceSinkElement(String name, Species species) {
        // Delegates with a random saturated colour, so elements built this way usually differ in
        // colour.
        this(name, species, theUtil.newRandomSatColor());
    }

    /**
     * Field initialisers run after super(name) returns, so d_properties already exists when
     * SPECIES and COLOR are set.
     */
    public SourceSinkElement(String name, Species species, Color c) { super(name); set(SPECIES, species); set(COLOR, c); }

    private void readObject(ObjectInputStream is) throws ClassNotFoundException, IOException {
        // Restores the fields, d_properties included, before the version check reads from it.
        is.defaultReadObject();

        // Only streams written before VER_215 are migrated; newer ones keep their values as read.
        if(EvdatorOIS.isPrior(is, EvdatorIO.Version.VER_215)) {
            // These local props reuse the old key strings; their volume-unit defaults apply only
            // when an old key is absent.
            final TypedProp<UnitDouble> GENERATION_RATE_LEGACY_VOL =
                    TypedProps.build("SourceSinkElement.GENERATION_RATE", new UnitDouble(0.0, SI.METER.pow(3).divide(SI.SECOND))).attrToProp();
            final TypedProp<UnitDouble> REMOVAL_RATE_LEGACY_VOL =
                    TypedProps.build("SourceSinkElement.REMOVAL_RATE", new UnitDouble(0.0, SI.METER.pow(3).divide(SI.SECOND))).attrToProp();

            // Older files stored volumetric rates under the GENERATION_RATE / REMOVAL_RATE keys.
            // Move those to GENERATION_RATE_VOLUME / REMOVAL_RATE_VOLUME and reset
            // GENERATION_RATE_MASS / REMOVAL_RATE_MASS to their defaults.
            if(d_properties.get(GEN_RATE_UNIT) == GenRateUnit.VOLUME_RATE) {
                // Only VOLUME_RATE elements are touched; for MASS_RATE the old keys already are
                // the mass keys. Example: an old element with VOLUME_RATE and 0.5 under
                // GENERATION_RATE ends with GENERATION_RATE_VOLUME 0.5 and GENERATION_RATE_MASS at
                // 0 kg/s.
                d_properties.set(GENERATION_RATE_VOLUME, d_properties.get(GENERATION_RATE_LEGACY_VOL));
                d_properties.set(REMOVAL_RATE_VOLUME, d_properties.get(REMOVAL_RATE_LEGACY_VOL));
                // The resets must come after the copies, because the mass props share the legacy
                // keys and resetting first would overwrite the volume values before they are
                // moved.
                d_properties.set(GENERATION_RATE_MASS, GENERATION_RATE_MASS.defVal);
                d_properties.set(REMOVAL_RATE_MASS, REMOVAL_RATE_MASS.defVal);
            }
        }
    }

    @Override public String toString() { return getName(); }
    @Override public PropertyDefs<SourceSinkElement> getPropertyDefs() { return PROP_TYPES; }
    @Override public SourceSinkElement clone() { return (SourceSinkElement)super.clone(); }

    /**
     * Name info is resolved with SourceSinkElementRoot as the owner type, using its name generator
     * for the current name.
     */
    @Override protected Optional<AMerlinObj.NameInfo> getNameInfo() {
        return findNameInfo(getName(), SourceSinkElementRoot.class, SourceSinkElementRoot::getNameGenerator);
    }
}
