/*
 * Represents a named view that owns at most one Viewpoint and at most one SectionBox. Both are
 * stored as typed properties whose setters also keep them registered as children, and getChildren
 * reports whichever are present. Properties live in d_properties, which PROP_TYPES uses as
 * serialized storage alongside the inherited NamedMerlinObj properties.
 */
package evdator.feature.views;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Optional;
import java.util.Set;

import thunderheadeng.dependencies.IDirectDependent;
import thunderheadeng.gui.framework.property.DisplayProp;
import thunderheadeng.util.PropertySet;
import thunderheadeng.util.TypedProp;
import thunderheadeng.util.TypedProps;

import evdator.data.AMerlinObj;
import evdator.data.IMerlinObj;
import evdator.data.NamedMerlinObj;
import evdator.data.EvdatorData;
import evdator.feature.props.PropertyDefs;
import evdator.feature.tags.Tag;
import evdator.feature.tags.TagsUtil;

public class View extends NamedMerlinObj implements Serializable, IDirectDependent<EvdatorData> {

    private static final long serialVersionUID = 1L;

    /**
     * The second lambda replaces d_properties with an empty PropertySet.
     */
    public static final PropertyDefs<View> PROP_TYPES
            = PropertyDefs.defsInheritPropsOnly(View.class,
                    PropertyDefs.serializedOnly(obj -> ((View) obj).d_properties, (obj -> ((View) obj).d_properties = new PropertySet())),
                    NamedMerlinObj.PROP_TYPES);
    /**
     * Tag set property created through TagsUtil and registered with PROP_TYPES.
     */
    public static DisplayProp<Set<Tag>> TAGS = TagsUtil.newTagsProp(PROP_TYPES);

    /**
     * Defaults to null. Writes go through setViewpoint, and the clone rule copies a non-null
     * viewpoint instead of sharing it.
     */
    public static final TypedProp<Viewpoint> VIEWPOINT
            = TypedProps.buildGeneric("View.VIEWPOINT", Viewpoint.class, (Viewpoint) null)
            .attrStoreAsPlainOldData(PROP_TYPES)
            .attrSetter(View::setViewpoint, null)
            .attrCloneValue((view, vp) -> vp != null ? vp.clone() : null)
            .attrFinish();

    /**
     * Same pattern as VIEWPOINT, applied to the section box: null default, writes through
     * setSectionBox, and non-null values cloned.
     */
    public static final TypedProp<SectionBox> SECTION_BOX
            = TypedProps.buildGeneric("View.SECTION_BOX", SectionBox.class, (SectionBox) null)
            .attrStoreAsPlainOldData(PROP_TYPES)
            .attrSetter(View::setSectionBox, null)
            .attrCloneValue((view, sb) -> sb != null ? sb.clone() : null)
            .attrFinish();

    private PropertySet d_properties = new PropertySet();

    public View(String name) {
        super(name);
    }

    public Optional<Viewpoint> getOptionalViewpoint() {
        return Optional.ofNullable(get(VIEWPOINT));
    }

    /**
     * Any existing viewpoint is removed as a child first. The new value is
     * stored before it is added as a child, and the change event fires last.
     */
    private void setViewpoint(Viewpoint vp) {
        if (get(VIEWPOINT) != null) {
            removeChild(get(VIEWPOINT));
        }

        setToPropertySet(VIEWPOINT, vp);
        if (vp != null) {
            addChild(vp);
        }
        changedEvt(VIEWPOINT);
    }

    public Optional<SectionBox> getOptionalSectionBox() {
        return Optional.ofNullable(get(SECTION_BOX));
    }

    /**
     * Uses the same order as setViewpoint. The old box stops being a child, the new value is
     * stored and added as a child if non-null, and the change event fires last.
     */
    private void setSectionBox(SectionBox sb) {
        if (get(SECTION_BOX) != null) {
            removeChild(get(SECTION_BOX));
        }

        setToPropertySet(SECTION_BOX, sb);
        if (sb != null) {
            addChild(sb);
        }
        changedEvt(SECTION_BOX);
    }

    @Override
    public boolean isComposite() {
        return true;
    }

    @Override
    public Collection<? extends IMerlinObj> getChildren() {
        // Builds a new list on each call, with the viewpoint before the section box; it holds zero
        // to two entries.
        ArrayList<NamedMerlinObj> children = new ArrayList<>();
        if (get(VIEWPOINT) != null) {
            children.add(get(VIEWPOINT));
        }
        if (get(SECTION_BOX) != null) {
            children.add(get(SECTION_BOX));
        }
        return children;
    }

    private void readObject(ObjectInputStream is) throws ClassNotFoundException, IOException {
        is.defaultReadObject();
    }

    @Override
    public PropertyDefs<View> getPropertyDefs() {
        return PROP_TYPES;
    }

    @Override
    public View clone() {
        return (View) super.clone();
    }

    @Override
    public String toString() {
        return getName();
    }

    @Override
    protected Optional<AMerlinObj.NameInfo> getNameInfo() {
        // Name information is looked up through ViewRoot's name generator, keyed by this view's
        // name.
        return findNameInfo(getName(), ViewRoot.class, ViewRoot::getNameGen);
    }
}
