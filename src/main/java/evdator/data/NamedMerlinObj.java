/*
 * Named hierarchy objects keep their name in the plain field d_name and expose it through two
 * properties: STORED_NAME reads and writes the field directly, and NAME is a display property
 * whose getter and setter reach the same field. getName and setName go through NAME, so the
 * property machinery runs. The field itself only changes in setStoredName, which also updates the
 * name registry found through getNameInfo and fires a STORED_NAME change event. Subclasses can
 * build their own name property bound to the same field with buildCustomNameProp.
 */
package evdator.data;

import java.util.Objects;
import java.util.function.BiConsumer;
import java.util.function.Function;
import java.util.stream.Stream;

import thunderheadeng.gui.framework.property.DisplayProp;
import thunderheadeng.gui.framework.property.PropertyDefsFramework;
import thunderheadeng.util.TypedProp;
import thunderheadeng.util.TypedProps;

import evdator.Intl;
import evdator.feature.props.DisplayProps;
import evdator.feature.props.PropComparisons;
import evdator.feature.props.PropertyDefs;
import evdator.util.MerlinUtil;

/**
 * Abstract class for all objects in the hierarchy that are tracked by name.
 */
public abstract class NamedMerlinObj extends AMerlinObj implements INamedMerlinObj
{
  static final long serialVersionUID = 1;

  /**
   * This class's property definitions.
   */
  public static final PropertyDefs<NamedMerlinObj> PROP_TYPES =
    PropertyDefs.defsRoot(NamedMerlinObj.class, PropertyDefs.<NamedMerlinObj>legacy(null));

  /**
   * The object's stored name.
   */
  public static final TypedProp<String> STORED_NAME =
    TypedProps.build("NamedMerlinObj.NAME", "")
    .attrStoreAsPlainOldData(PROP_TYPES)
    .attrGetter((Function<NamedMerlinObj, String>) NamedMerlinObj::getStoredName, Stream.empty())
    .attrSetter((BiConsumer<NamedMerlinObj, String>) NamedMerlinObj::setStoredName, null)
    .attrFinish();

  /**
   * The object's name
   */
  public static final DisplayProp<String> NAME =
    (DisplayProp<String>) buildNameProp(
      PROP_TYPES,
      DisplayProps.build("NamedMerlinObj.DISPLAY_NAME", "", Intl.intl("Name"), "")
      .attrComparisonEditor(PropComparisons.<String>factory().string())
      .attrToProp())
    .attrFinish();

  /**
   * Wraps NAME in the given definitions, so a subclass's name attribute reads and writes the same
   * d_name field; the caller adds any further attributes and finishes the builder.
   */
  protected static <ObjT extends NamedMerlinObj> PropertyDefsFramework.AttributeBuilder<EvdatorData,ObjT,String,DisplayProp<String>> buildCustomNameProp(PropertyDefs<ObjT> defs) {
    return buildNameProp(defs, NAME);
  }

  /**
   * Setup shared by NAME and custom name properties: both accessors go to d_name through
   * setStoredName and getStoredName, and STORED_NAME is given to the getter and to the undo
   * restore. The builder is returned unfinished so callers can add to it before attrFinish.
   */
  private static <ObjT extends NamedMerlinObj> PropertyDefsFramework.AttributeBuilder buildNameProp(PropertyDefs<ObjT> defs, DisplayProp<String> nameProp) {
    return defs
      .storeAsWrapper(nameProp)
      .attrSetter((BiConsumer<NamedMerlinObj, String>) NamedMerlinObj::setStoredName, null)
      .attrGetter((Function<NamedMerlinObj, String>) NamedMerlinObj::getStoredName, STORED_NAME)
      .attrUndoPropRestore(false, STORED_NAME);
  }

  /**
   * The stored name, backing STORED_NAME
   */
  private String d_name;

  /**
   * Starts with an empty name, not null.
   */
  public NamedMerlinObj() {
    this("");
  }

  public NamedMerlinObj(String name) {
    d_name = name;
  }

  @Override
  public final String getName() {
    return get(NAME);
  }

  @Override
  public final void setName(String name) {
    set(NAME, name);
  }

  public final String getStoredName() {
    return d_name;
  }

  /**
   * Equal names, including two nulls under Objects.equals, return early with no registry update
   * and no event.
   */
  public final void setStoredName(String name) {
    if (Objects.equals(d_name, name))
      return;

    // The old name is kept so the registry can move its entry; renaming "A" to "B" calls
    // updateRegisteredName("A", "B"). Objects without NameInfo skip the registry but still fire
    // the event.
    String oldName = d_name;
    d_name = name;
    getNameInfo().ifPresent(ni -> ni.gen().updateRegisteredName(oldName, d_name));
    changedEvt(STORED_NAME);
  }

  @Override
  public String toString() {
    return super.toString() + ": " + getName();
  }

  @Override
  public PropertyDefs<? extends IMerlinObj> getPropertyDefs() {
    return PROP_TYPES;
  }

  /**
   * Renaming is allowed only for objects that MerlinUtil.isNonRoot accepts.
   */
  @Override
  public boolean isSetNameSupported() {
    return MerlinUtil.isNonRoot(this);
  }
}
