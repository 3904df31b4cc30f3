/*
 * Defines a named flow element whose values all live in one PropertySet, with definitions
 * inherited from the named-object and power-law sets minus the power-law properties rejected for
 * flow elements. Constructors seed the default type, colour and power-law model, then merge that
 * model's default properties. Deserialization upgrades older streams in order: a stored IS_DEFAULT
 * flag becomes a DEFAULT_TYPE found by name, a single leakage area is split into a per-item,
 * per-length or per-area value, and a missing per-area value gets a fixed earlier default. Copies
 * made by cloning are ordinary, renamable elements.
 */
package evdator.feature.flowpaths;

import java.awt.Color;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.util.List;
import java.util.Optional;
import java.util.Set;

import org.jscience.physics.units.SI;
import org.jscience.physics.units.Unit;

import thunderheadeng.dependencies.IDirectDependent;
import thunderheadeng.gui.framework.property.DisplayProp;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.Filters;
import thunderheadeng.util.ISurrogate;
import thunderheadeng.util.PropertySet;
import thunderheadeng.util.TypedProp;
import thunderheadeng.util.TypedProps;
import thunderheadeng.util.theUtil;

import evdator.Intl;
import evdator.data.AMerlinObj;
import evdator.data.NamedMerlinObj;
import evdator.data.EvdatorData;
import evdator.feature.dependencies.powerlaw.IPowerlawObj;
import evdator.feature.dependencies.powerlaw.LeakageAreaType;
import evdator.feature.dependencies.powerlaw.PowerlawModel;
import evdator.feature.props.DisplayProps;
import evdator.feature.props.PropertyDefs;
import evdator.feature.tags.Tag;
import evdator.feature.tags.TagsUtil;
import evdator.io.EvdatorIO;
import evdator.io.EvdatorOIS;

public class FlowElement extends NamedMerlinObj
        implements Serializable, IPowerlawObj, ISurrogate, IDirectDependent<EvdatorData> {
    private static final long serialVersionUID = 1L;

    /**
     * Values are held only in d_properties; the two lambdas give the definitions read access to
     * that set and a way to replace it with an empty one, and inherited definitions are kept
     * unless IPowerlawObj lists them as rejected for flow elements.
     */
    public static final PropertyDefs<FlowElement> PROP_TYPES = PropertyDefs.defsInheritPropsOnlyMultiple(FlowElement.class,
        PropertyDefs.serializedOnly(
            (FlowElement obj) -> obj.d_properties,
            (FlowElement obj) -> obj.d_properties = new PropertySet()
        ),
        List.of(NamedMerlinObj.PROP_TYPES, IPowerlawObj.PROP_TYPES),
        Filters.reject(IPowerlawObj.getFlowElementRejectedProps())
    );

    /// Only defined for elements inside of FlowElementManager.
    public static final TypedProp<FlowElementRoot.Default> DEFAULT_TYPE = TypedProps.build("FlowElement.DEFAULT_TYPE", FlowElementRoot.Default.class)
        .attrStoreAsPlainOldData(PROP_TYPES)
        .<FlowElementRoot.Default>attrCloneValue((obj, val) -> cloneDefaultType((FlowElement) obj, (FlowElementRoot.Default)val))
        .attrFinish();

    public static final DisplayProp<String> DESC = DisplayProps.build(
        "FlowElement.DESC", "", Intl.intl("Description"), Intl.intl("Flow Element Description"))
        .attrStoreAsPlainOldData(PROP_TYPES)
        .attrFinish();

    /**
     * Exposes DESC under the shared EvdatorData.DESCRIPTION key, so generic code reads and writes
     * the same value.
     */
    public static final DisplayProp<String> DESCRIPTION =
        PROP_TYPES.storeDirectWrapper(EvdatorData.DESCRIPTION, DESC)
        .attrFinish();

    public static final DisplayProp<Color> COLOR = DisplayProps.build(
        "FlowElement.COLOR", Color.class, Color.BLACK,
        Intl.intl("Color"), Intl.intl("Flow Element Color"))
        .attrStoreAsPlainOldData(PROP_TYPES)
        .attrFinish();

    /**
     * Read-only view under the shared search-colour key that returns this element's COLOR and
     * declares COLOR as the property it is derived from.
     */
    public static final DisplayProp<Color> SEARCH_COLOR =
        PROP_TYPES.storeAsReadOnly(EvdatorData.SEARCH_COLOR)
        .<FlowElement>attrGetter(elem -> elem.get(COLOR), COLOR)
        .attrFinish();

    public static final DisplayProp<Set<Tag>> TAGS = TagsUtil.newTagsProp(PROP_TYPES);

    /**
     * Computed from DEFAULT_TYPE through isDefault and marked transient; readObject still handles
     * streams in which it was stored as a plain true value.
     */
    public static final TypedProp<Boolean> IS_DEFAULT = TypedProps.build(
        "FlowElement.IS_DEFAULT", false)
        .attrStoreAsReadOnly(PROP_TYPES)
        .<FlowElement>attrGetter(FlowElement::isDefault, DEFAULT_TYPE)
        .attrMarkTransient()
        .attrFinish();

    /**
     * Creates an ordinary, non-default element with a random colour and the model held as
     * POWERLAW_MODEL's default value.
     */
    public FlowElement(String name) {
        this(name, null, theUtil.newRandomColor(), (PowerlawModel) POWERLAW_MODEL.defVal);
    }

    /**
     * d_properties is already a fresh set here, since field initializers run after super returns
     * and before this body; a null law fails at the final merge of its default properties.
     */
    public FlowElement(String name, FlowElementRoot.Default defaultType, Color color, PowerlawModel law) {
        super(name);
        set(DEFAULT_TYPE, defaultType);
        set(COLOR, color);
        set(POWERLAW_MODEL, law);
        d_properties.merge(law.defaultProps);
    }

    /**
     * Java serialization skips field initializers for this class, so d_properties comes only from
     * the stream, and the upgrade steps after defaultReadObject run in order on that restored set.
     */
    private void readObject(ObjectInputStream stream) throws IOException, ClassNotFoundException {
        stream.defaultReadObject();
        // Older streams stored a true IS_DEFAULT instead of a DEFAULT_TYPE; the flag is removed
        // and the default whose freshly created element has this element's name is recorded, and
        // if no name matches the element stays non-default.
        if( d_properties.isDefined(IS_DEFAULT) && d_properties.get(IS_DEFAULT) ) {
            assert !d_properties.isDefined(DEFAULT_TYPE);

            d_properties.remove(IS_DEFAULT);
            String name = getName();

            for(var def : FlowElementRoot.Default.values()) {
                if(def.create.apply(def).getName().equals(name)) {
                    set(DEFAULT_TYPE, def);
                    break;
                }
            }
        }

        // isLater(version) holds when the named version is later than the stream's, so each block
        // below runs only for streams written before that version.
        int version = EvdatorOIS.getVersion(stream);
        if(EvdatorIO.Version.VER_0201.isLater(version)) {
            if(get(POWERLAW_MODEL) == PowerlawModel.LEAKAGE_AREA) {
                LeakageAreaType type = get(LEAKAGE_AREA_TYPE);
                // The old single area is normalised to square metres and divided by one unit of
                // the element's measure: 0.5 m² with type LENGTH becomes 0.5 m²/m, with ITEM 0.5
                // m² per item; other types set nothing, but the old value is removed either way.
                UnitDouble oldAreaM2 = d_properties.get(LEAKAGE_AREA).convert(SI.METER.pow(2));

                if(type == LeakageAreaType.ITEM) {
                    UnitDouble areaPerItem = oldAreaM2.divide(new UnitDouble(1.0, Unit.ONE));
                    set(LEAKAGE_AREA_PER_ITEM, areaPerItem);
                } else if(type == LeakageAreaType.LENGTH) {
                    UnitDouble areaPerLength = oldAreaM2.divide(new UnitDouble(1.0, SI.METER));
                    set(LEAKAGE_AREA_PER_LENGTH, areaPerLength);
                } else if(type == LeakageAreaType.AREA) {
                    UnitDouble areaPerArea = oldAreaM2.divide(new UnitDouble(1.0, SI.METER.pow(2)));
                    set(LEAKAGE_AREA_PER_AREA, areaPerArea);
                }

                d_properties.remove(LEAKAGE_AREA);
            }
        }

        // Runs after the conversion above, so a per-area value created there counts as defined;
        // only per-area leakage elements still lacking one get PRE_202_LEAKAGE_AREA_PER_AREA.
        if(EvdatorIO.Version.VER_0202.isLater(version)) {
            if(get(POWERLAW_MODEL) == PowerlawModel.LEAKAGE_AREA && get(LEAKAGE_AREA_TYPE) == LeakageAreaType.AREA) {
                if (!d_properties.isDefined(LEAKAGE_AREA_PER_AREA)) {
                    set(LEAKAGE_AREA_PER_AREA, PRE_202_LEAKAGE_AREA_PER_AREA);
                }
            }
        }
    }

    public FlowElement clone() {
        return (FlowElement)super.clone();
    }

    public boolean isDefault() { return get(DEFAULT_TYPE) != null; }
    public String toString() { return getName(); }
    /**
     * Renaming is offered only for non-default elements, as IS_DEFAULT is derived from
     * DEFAULT_TYPE.
     */
    public boolean isSetNameSupported() { return !get(IS_DEFAULT); }
    public PropertyDefs<FlowElement> getPropertyDefs() { return PROP_TYPES; }

    public Set<Tag> getTags() { return get(TAGS); }
    public void setTags(Set<Tag> tags) { set(TAGS, tags); }

    protected Optional<AMerlinObj.NameInfo> getNameInfo() {
        // Name information is looked up against FlowElementRoot's name generator, the same one the
        // manager dialog uses to propose unique names.
        return findNameInfo(getName(), FlowElementRoot.class, FlowElementRoot::getNameGenerator);
    }

    /// A clone never keeps the DEFAULT_TYPE.
    private static FlowElementRoot.Default cloneDefaultType(FlowElement obj, FlowElementRoot.Default val) {
        return null;
    }

    /**
     * Holds every property value of the element; it is serialized with the object and restored by
     * defaultReadObject before the upgrade steps run.
     */
    private PropertySet d_properties = new PropertySet();
}
