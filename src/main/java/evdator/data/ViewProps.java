/*
 * View settings kept in a PropertySet rather than in fields. PROP_TYPES reaches the values through
 * d_props, and its second function gives the object a new empty set. reset writes every defined
 * property back to its default.
 */
package evdator.data;

import java.util.Optional;

import org.jscience.physics.units.SI;

import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.PropertySet;
import thunderheadeng.util.TypedProp;
import thunderheadeng.util.TypedProps;

import evdator.feature.props.PropertyDefs;

public class ViewProps extends AMerlinObj
{
  static final long serialVersionUID = 1;

  /**
   * This class' property definitions
   */
  public static final PropertyDefs<ViewProps> PROP_TYPES =
    PropertyDefs.defsRoot(ViewProps.class, PropertyDefs.serializedOnly(obj -> ((ViewProps)obj).d_props, obj -> ((ViewProps)obj).d_props = new PropertySet()));

  /**
   * Spacing of the sketch grid.
   */
  public static final TypedProp<UnitDouble> SKETCH_GRID_SPACING =
    TypedProps.build("ViewProps.SKETCH_GRID_SPACING", new UnitDouble(0.5, SI.METER))
    .attrStoreAsPlainOldData(PROP_TYPES).attrFinish();

  public static final TypedProp<Float> XRAY_OPACITY =
    TypedProps.build("ViewProps.XRAY_OPACITY", 0.5f)
    .attrStoreAsPlainOldData(PROP_TYPES).attrFinish();

  private PropertySet d_props;

  /**
   * The public constructor passes a new empty set, so d_props is never null after construction.
   */
  private ViewProps(PropertySet props) {
    d_props = props;
  }

  public ViewProps() {
    this(new PropertySet());
  }

  @Override
  public PropertyDefs<ViewProps> getPropertyDefs() {
    return PROP_TYPES;
  }

  @Override
  public ViewProps clone() {
    return (ViewProps)super.clone();
  }

  /**
   * Sets every property in PROP_TYPES to its defVal, for example grid spacing to 0.5 m and x-ray
   * opacity to 0.5, inside one pause and resume of updates.
   */
  public void reset() {
    pauseUpdates();
    for (TypedProp prop : PROP_TYPES.props())
      set(prop, prop.defVal);
    resumeUpdates();
  }

  @Override
  protected Optional<NameInfo> getNameInfo() {
    return Optional.empty();
  }
}
