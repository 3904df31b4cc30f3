package evdator.feature.ahssimple;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.util.Optional;
import java.util.Set;

import org.jscience.physics.units.SI;

import thunderheadeng.dependencies.IDirectDependent;
import thunderheadeng.gui.framework.property.DisplayProp;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.ISurrogate;
import thunderheadeng.util.PropertySet;
import thunderheadeng.util.TypedProp;
import thunderheadeng.util.TypedProps;

import evdator.Intl;
import evdator.data.AMerlinObj;
import evdator.data.NamedMerlinObj;
import evdator.data.EvdatorData;
import evdator.feature.props.DisplayProps;
import evdator.feature.props.PropComparisons;
import evdator.feature.props.PropertyDefs;
import evdator.feature.tags.Tag;
import evdator.feature.tags.TagsUtil;

/** A simple Air Handling System. */
public class SimpleAHS extends NamedMerlinObj implements Serializable, ISurrogate, IDirectDependent<EvdatorData>
{
  private static final long serialVersionUID = 1L;

  /**
   * The property set reaches serialization through these defs rather than as a plain field. The
   * second lambda installs a new empty set, and NamedMerlinObj's definitions are chained in as the
   * parent.
   */
  public static final PropertyDefs<SimpleAHS> PROP_TYPES = PropertyDefs.defsInheritPropsOnly( //
      SimpleAHS.class, //
      PropertyDefs.serializedOnly( //
          o -> o.d_properties, //
          o -> o.d_properties = new PropertySet()), //
      NamedMerlinObj.PROP_TYPES);

  /** save/read as a {@link SimpleAHSRoot.Default} enum, if it's set to a
   * non-default value. Only one System may have this set to a non-default value,
   * being the single global (GLOBAL is a special Default type, for global SimpleAHS) */
  public static final TypedProp<SimpleAHSRoot.Default> DEFAULT_TYPE = //
      TypedProps.build("SimpleAHS.DEFAULT_TYPE", SimpleAHSRoot.Default.class)
          .attrStoreAsPlainOldData(PROP_TYPES)
          .attrFinish();

  /** User Description for this Simple AHS */
  public static final DisplayProp<String> DESC = // --
      DisplayProps.build("SimpleAHS.DESC", "", Intl.intl("Description"), "") //
          .attrStoreAsPlainOldData(PROP_TYPES) //
          .attrFinish();

  /** This Object Description */
  public static final DisplayProp<String> DESCRIPTION = PROP_TYPES.storeDirectWrapper(EvdatorData.DESCRIPTION, DESC) //
      .attrFinish();

  /** Tags for this object */
  public static final DisplayProp<Set<Tag>> TAGS = TagsUtil.newTagsProp(PROP_TYPES);

  /** Minimum OA Flow for this system */
  public static final DisplayProp<UnitDouble> MINIMUM_OA_FLOW = DisplayProps
      .<UnitDouble> build("SimpleAHS.MINIMUM_OA_FLOW",
          new UnitDouble(0, SI.KILOGRAM.divide(SI.SECOND)),
          Intl.intl("Minimum OA Flow"),
          Intl.intl("The minimum outdoor airflow brought into the supply of the Air Handling System."),
          17)
      .attrStoreAsPlainOldData(PROP_TYPES)
      .attrComparisonEditor(PropComparisons.factory().unitdouble(17))
      .attrFinish();

  /**
   * Holds every value registered with attrStoreAsPlainOldData(PROP_TYPES), including DEFAULT_TYPE,
   * DESC and MINIMUM_OA_FLOW.
   */
  private PropertySet d_properties = new PropertySet();

  public SimpleAHS(String name)
  {
    super(name);
  }

  public SimpleAHS(String name, SimpleAHSRoot.Default defaultType)
  {
    super(name);

    // setIfNotDefault leaves the set untouched when defaultType equals the property default, so
    // only a non-default type is ever stored.
    d_properties.setIfNotDefault(DEFAULT_TYPE, defaultType);
  }

  @SuppressWarnings("javadoc")
  private void readObject( ObjectInputStream is ) throws ClassNotFoundException, IOException
  {
    is.defaultReadObject();
  }

  @SuppressWarnings("javadoc")
  public boolean isDefault()
  {
    // Systems built with the one-argument constructor never set DEFAULT_TYPE, so they are not the
    // default system.
    return get(DEFAULT_TYPE) != null;
  }

  /** @see thunderheadeng.util.IDisplay#toString() */
  @Override
  public String toString()
  {
    return getName();
  }

  /** @see evdator.data.AMerlinObj#getPropertyDefs() */
  @Override
  public PropertyDefs<SimpleAHS> getPropertyDefs()
  {
    return PROP_TYPES;
  }

  /** @see evdator.data.AMerlinObj#clone() */
  @Override
  public SimpleAHS clone()
  {
    // nothing else to do - it's a top level object with no dependents

    return (SimpleAHS) super.clone();
  }

  /** @see evdator.data.AMerlinObj#getNameInfo() */
  @Override
  protected Optional<AMerlinObj.NameInfo> getNameInfo()
  {
    // Name conflicts are resolved with the SimpleAHSRoot's name generator.
    return findNameInfo(getName(), SimpleAHSRoot.class, SimpleAHSRoot::getNameGenerator);
  }

}
