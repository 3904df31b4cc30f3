/*
 * Holds the schematics and level options as typed properties, each registered with PROP_TYPES
 * along with its default value, inside one property set. PROP_TYPES reads and replaces that set
 * through the two lambdas given to it. After deserialization, readObject moves values from an
 * older map field into the set. reset writes every registered default back between pauseUpdates
 * and resumeUpdates.
 */
package evdator.data.schematics;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.util.Map;
import java.util.Optional;

import org.jscience.physics.units.SI;

import thunderheadeng.gui.framework.property.DisplayProp;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.IPropertySet;
import thunderheadeng.util.PropertySet;
import thunderheadeng.util.TypedProp;
import thunderheadeng.util.TypedProps;

import evdator.Intl;
import evdator.data.AMerlinObj;
import evdator.feature.props.DisplayProps;
import evdator.feature.props.PropertyDefs;

/**
 * Options related to schematics/floor composite
 */
public class FloorOptions extends AMerlinObj implements Serializable {
	
	static final long serialVersionUID = 1L;
	
	/**
	 * The first lambda hands the property set to the definitions, and the second installs a new
	 * empty PropertySet when storage has to be created.
	 */
	public static final PropertyDefs<FloorOptions> PROP_TYPES = PropertyDefs.defsRoot(FloorOptions.class, PropertyDefs.serializedOnly(obj -> ((FloorOptions) obj).d_properties,
			obj -> ((FloorOptions) obj).d_properties = new PropertySet()));
	
	public static final DisplayProp<Boolean> AUTO_SELECT_FLOOR = DisplayProps.build(0, true, Intl.intl("Auto sort schematics components"), Intl.intl("Automatically sort new and modified schematics components (rooms, doors, etc.)\ninto appropriate levels."))
		.attrStoreAsPlainOldData(PROP_TYPES)
		.attrFinish();
	
	public static final DisplayProp<UnitDouble> MIN_AUTO_FLOOR_DIST = DisplayProps.build(4, new UnitDouble(3.0, SI.METER), Intl.intl("Auto. Level Distance"), Intl.intl("The distance a schematic component must be away from the surrounding Levels in order to automatically create a new Level."), 0)
		.attrStoreAsPlainOldData(PROP_TYPES)
		.attrFinish();	
	
	/**
	 * The tooltip embeds MIN_AUTO_FLOOR_DIST's display name, so that constant must stay declared
	 * above this one. Static fields initialize in textual order, and an earlier reference would
	 * still see null.
	 */
	public static final DisplayProp<Boolean> AUTO_CREATE_FLOOR = DisplayProps.build(3, true, Intl.intl("Automatically create levels"), String.format(Intl.intl("Automatically create new levels when adding/modifying schematic\ncomponents if they are outside the <b>%s</b> of the surrounding levels."), MIN_AUTO_FLOOR_DIST.getDisplayName()))
		.attrStoreAsPlainOldData(PROP_TYPES)
		.attrFinish();
	
	public static final TypedProp<Boolean> SHOW_LOWER_FLOOR = TypedProps.build(1165042575, true)
		.attrStoreAsPlainOldData(PROP_TYPES)
		.attrFinish();	
	
	public static final TypedProp<Boolean> LIMIT_SELECTION_TO_ACTIVE = TypedProps.build(133732979, false)
		.attrStoreAsPlainOldData(PROP_TYPES)
		.attrFinish();
	
	public static final DisplayProp<Boolean> SHOW_ISECT_ZONES = DisplayProps.build("SHOW_ISECT_ZONES", true, Intl.intl("Show intersecting zones"), Intl.intl("Shows all zones that intersect the active/visible levels. If unchecked, only zones\nthat are descendants of the visible levels are shown."))
		.attrStoreAsPlainOldData(PROP_TYPES)
		.attrFinish();

	@Deprecated
	private Map<Object, Object> d_props;
	private IPropertySet d_properties = new PropertySet();
	
	private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
		in.defaultReadObject();
		// Each registered prop takes the map's value under its key, or its default when the key is
		// absent, so a partial map still fills every prop.
		if (d_props != null) {
			// map to new style
			d_properties = new PropertySet();
			for (TypedProp prop : PROP_TYPES.props())
				setToPropertySet(prop, d_props.getOrDefault(prop.key, prop.defVal));
			
			// Nulling the map keeps the conversion from running again, and any later serialization
			// writes null for this field.
			d_props = null;
		}
	}
	
	public void reset() {
		pauseUpdates();
		// The loop covers every prop that PROP_TYPES registers, including the plain typed ones
		// that are not display props.
		for (TypedProp prop : PROP_TYPES.props())
			set(prop, prop.defVal);
		resumeUpdates();
	}

	@Override
	public PropertyDefs<FloorOptions> getPropertyDefs() {
		return PROP_TYPES;
	}

	@Override
	public FloorOptions clone() {
		return (FloorOptions) super.clone();
	}

	@Override
	protected Optional<NameInfo> getNameInfo() {
		return Optional.empty();
	}
}
