/*
 * Abstract base for schematic components that holds their shared display state: color, opacity,
 * tags, an enabled flag and a user-set visibility flag. Each piece of state is registered in
 * PROP_TYPES as a property definition that binds its getter and setter and, for some, a raw field
 * writer. Every setter returns early when the value is unchanged and otherwise fires a change
 * event for its property. The visibility callers see combines the stored flag with the enabled
 * flag. Deserialization leaves older streams enabled and with a non-null tag set.
 */
package evdator.data.schematics.geom;

import java.awt.Color;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.util.Collection;
import java.util.Collections;
import java.util.Objects;
import java.util.Set;
import java.util.function.BiConsumer;
import java.util.function.Function;
import java.util.stream.Stream;

import thunderheadeng.dependencies.IDirectDependent;
import thunderheadeng.gui.framework.property.DisplayProp;
import thunderheadeng.util.EventChannel;
import thunderheadeng.util.ISurrogate;
import thunderheadeng.util.TypedProp;
import thunderheadeng.util.TypedProps;
import thunderheadeng.util.theUtil;

import evdator.data.AMerlinObj;
import evdator.data.IOpacity;
import evdator.data.NamedMerlinObj;
import evdator.data.Opacity;
import evdator.data.EvdatorData;
import evdator.feature.props.PropertyDefs;
import evdator.feature.tags.Tag;
import evdator.feature.tags.TagsUtil;

public abstract class ASchematicComp extends NamedMerlinObj
        implements ISchematicComp, Serializable, Cloneable, ISurrogate, IDirectDependent<EvdatorData> {

    static final long serialVersionUID = 1L;

    static public final PropertyDefs<ASchematicComp> PROP_TYPES =
            PropertyDefs.defsInheritStorageAndProps(ASchematicComp.class, null, NamedMerlinObj.PROP_TYPES);

    /**
     * Whether the component is enabled. A disabled component is not visible,
     * and changing this flag triggers a topology update.
     */
    static public final DisplayProp<Boolean> ENABLED = PROP_TYPES
            .storeAsPlainOldData(EvdatorData.ENABLED)
            .attrGetter(ASchematicComp::isEnabled, Stream.empty())
            .attrSetter(ASchematicComp::setEnabled, (obj, val) -> obj.d_enabled = val)
            .attrSurrogateEquals(null)
            .attrFinish();

    // Raw access to the interior value the user may have set
    static public final TypedProp<Boolean> STORED_VISIBILITY = TypedProps
            .build("ASchematicComp.VISIBILITY", true)
            .attrMarkers(EvdatorData.VISIBILITY_MARKER)
            .attrStoreAsPlainOldData(PROP_TYPES)
            .attrGetter(ASchematicComp::getStoredVisibility, Stream.empty())
            .attrSetter(ASchematicComp::setStoredVisibility, (obj, val) -> obj.d_visible = val)
            .attrSurrogateEquals(null)
            .attrFinish();

    /**
     * VISIBILITY has no field of its own; its getter lists ENABLED and STORED_VISIBILITY as its
     * inputs, and undo restores STORED_VISIBILITY rather than the combined value.
     */
    static public final DisplayProp<Boolean> VISIBILITY = PROP_TYPES
            .storeAsWrapper(EvdatorData.VISIBILITY)
            .attrGetter(ASchematicComp::isVisible, Stream.of(ASchematicComp.ENABLED, ASchematicComp.STORED_VISIBILITY))
            .attrSetter(ASchematicComp::setVisible, null)
            .attrUndoPropRestore(false, STORED_VISIBILITY)
            .attrFinish();

    /**
     * Set of tags that are linked to this component
     */
    static public final DisplayProp<Set<Tag>> TAGS = PROP_TYPES
            .storeAsPlainOldData(EvdatorData.TAGS)
            .attrGetter(ASchematicComp::getTags, Stream.empty())
            .attrSetter(ASchematicComp::setTags, null)
            .attrDependency(prop -> TagsUtil.newTagCallback())
            .attrFinish();

    static public final DisplayProp<Color> COLOR = PROP_TYPES
            .storeAsPlainOldData(EvdatorData.COLOR)
            .attrGetter(ASchematicComp::getColor, Stream.empty())
            .attrSetter(ASchematicComp::setColor, null)
            .attrFinish();

    /**
     * Read-only view of the same color, read through getColor with COLOR as its source, so it has
     * no setter.
     */
    static public final DisplayProp<Color> SEARCH_COLOR = PROP_TYPES
            .storeAsReadOnly(EvdatorData.SEARCH_COLOR)
            .attrGetter(ASchematicComp::getColor, ASchematicComp.COLOR)
            .attrFinish();

    static public final DisplayProp<IOpacity> OPACITY = PROP_TYPES
            .storeAsPlainOldData(EvdatorData.OPACITY)
            .attrGetter(ASchematicComp::getOpacityProp, Stream.empty())
            .attrSetter(ASchematicComp::setOpacityProp, null)
            .attrSurrogateEquals(null)
            .attrFinish();

    // End property definitions

    private boolean d_visible = true;
    private boolean d_enabled = true;
    private Color d_color = null;
    /**
     * Opacity is stored as its complement, so the default 0 means fully opaque; for example,
     * setOpacity(0.25f) stores 0.75 and getOpacity returns 1 - 0.75 = 0.25.
     */
    private float d_transparency = 0f;
    /**
     * Starts as the empty set, and readObject restores this default when an older stream left it
     * null.
     */
    private Set<Tag> d_tags = Collections.emptySet();


    public ASchematicComp(String name) {
        super(name);
    }

    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
        // Default to true when reading from a serialized form. This way older models
        // (before enable/disable flag was introduced) will still have their in-use
        // models show up as enabled.
        d_enabled = true;

        in.defaultReadObject();

        // Older serialized forms didn't store the tags, force it to be non-null
        if (d_tags == null) {
            d_tags = Collections.emptySet();
        }
    }

    @Override
    public Color getColor() {
        return d_color;
    }

    @Override
    public void setColor(Color color) {
        if(! Objects.equals(d_color, color)) {
            d_color = color;
            changedEvt(COLOR);
        }
    }

    @Override
    public void setOpacity(float opacity) {
        float trans = 1f - opacity;
        // Returns before firing OPACITY when theUtil.eq treats the new transparency as equal to
        // the current one.
        if(theUtil.eq(trans, d_transparency, 0.0)) { return; }
        d_transparency = trans;
        changedEvt(OPACITY);
    }

    public IOpacity getOpacityProp() {
        // Wraps the current value in a new Opacity object on each call, so changing the returned
        // object does not change this component.
        return new Opacity(getOpacity());
    }

    public void setOpacityProp(IOpacity opacity) {
        setOpacity(opacity.getValue());
    }

    @Override
    public float getOpacity() {
        return 1f - d_transparency;
    }

    @Override
    public boolean isEnabled() {
        return d_enabled;
    }

    public void setEnabled(boolean enabled) {
        if (enabled != d_enabled) {
            d_enabled = enabled;
            // Unlike the other setters, this event is also sent on the EvdatorData.TOPOLOGY
            // channel, along with EVT_GENERAL.
            changedEvt(EvdatorData.ENABLED, EventChannel.EVT_GENERAL, EvdatorData.TOPOLOGY);
        }
    }

    public Set<Tag> getTags() {
        // Callers get a read-only view; setTags keeps the caller's set itself without copying it,
        // so later changes to that set show through here.
        return Collections.unmodifiableSet(d_tags);
    }

    public void setTags(Set<Tag> tags) {
        // Objects.equals compares set contents, so passing a distinct but equal set does not
        // replace the field or fire TAGS.
        if (Objects.equals(d_tags, tags)) { return; }
        d_tags = tags;
        changedEvt(TAGS);
    }

    protected final boolean getStoredVisibility() {
        return d_visible;
    }

    protected final void setStoredVisibility(boolean visible) {
        if (d_visible == visible) { return; }
        d_visible = visible;
        changedEvt(STORED_VISIBILITY);
    }

    @Override
    public void setVisible(boolean visible) {
        // Routes the change through the STORED_VISIBILITY property instead of calling
        // setStoredVisibility directly, so the property's registered setter and event are used.
        this.set(STORED_VISIBILITY, visible);
    }

    @Override
    public boolean isVisible() {
        // For example, a component whose stored visibility is true but which is disabled reports
        // false; re-enabling it makes it visible again without touching d_visible.
        return d_visible && d_enabled;
    }

    public Collection<AMerlinObj> getConnObjectsForEnable(EvdatorData md) {
        // The base implementation reports no connected objects; subclasses that link to other
        // objects can override it.
        return Collections.emptyList();
    }

    @Override
    public PropertyDefs<? extends ASchematicComp> getPropertyDefs() {
        return PROP_TYPES;
    }

    @Override
    public ASchematicComp clone() {
        return (ASchematicComp) super.clone();
    }

}
