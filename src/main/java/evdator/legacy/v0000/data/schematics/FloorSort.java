/*
 * Reads an old serialized floor-options object and turns it into a current FloorOptions. Its
 * values live in a map keyed by each TypedProp's key. readObject first repairs the minimum
 * auto-floor distance. readResolve then copies the auto-select, auto-create and distance values
 * into a new FloorOptions, so deserialization never hands back a FloorSort.
 */
package evdator.legacy.v0000.data.schematics;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectStreamException;
import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.TypedProp;

import evdator.data.AMerlinObj;
import evdator.data.IMerlinObj;
import evdator.data.schematics.FloorOptions;
import evdator.feature.props.PropertyDefs;

public class FloorSort extends AMerlinObj implements Serializable {
    final static long serialVersionUID = 1l;
    /**
     * Default deserialization fills this map, and a key missing from it reads back as the
     * property's default value.
     */
    @SuppressWarnings("unused")
    private Map<Object, Object> d_props = new HashMap<>();

    /**
     * Makes a negative minimum floor distance positive and replaces a zero one with the default.
     */
    private void readObject(ObjectInputStream in) throws IOException,
            ClassNotFoundException {
        in.defaultReadObject();
        UnitDouble floorDist = get(FloorOptions.MIN_AUTO_FLOOR_DIST);
        // Example: a stored -1.5 becomes 1.5, and a stored or defaulted 0 becomes the property's
        // default value.
        if(floorDist.getValueNoUnit() < 0) {
            set(FloorOptions.MIN_AUTO_FLOOR_DIST, floorDist.abs());
        } else if (floorDist.getValueNoUnit() == 0) {
            set(FloorOptions.MIN_AUTO_FLOOR_DIST, (UnitDouble) FloorOptions.MIN_AUTO_FLOOR_DIST.defVal);
        }
    }

    @Override
    public PropertyDefs<? extends IMerlinObj> getPropertyDefs() {
        return null;
    }

    @Override
    public <T> void set(TypedProp<T> prop, T value) {
        // A change event fires only when the new value differs by Objects.equals from the old one,
        // where an absent key counts as null.
        Object oldVal = d_props.put(prop.key, value);
        if(!Objects.equals(oldVal, value)) {
            changedEvt();
        }
    }

    @SuppressWarnings("unchecked")
    @Override
    public <T> T get(TypedProp<T> prop) {
        if(!d_props.containsKey(prop.key)) {
            return (T) prop.defVal;
        }
        return (T)d_props.get(prop.key);
    }

    // replace the deserialized legacy object with an equivalent FloorOptions
    private Object readResolve() throws ObjectStreamException {
        // This runs after readObject, so the distance copied here has already been repaired.
        FloorOptions result = new FloorOptions();
        result.set(FloorOptions.AUTO_SELECT_FLOOR, get(FloorOptions.AUTO_SELECT_FLOOR));
        result.set(FloorOptions.AUTO_CREATE_FLOOR, get(FloorOptions.AUTO_CREATE_FLOOR));
        result.set(FloorOptions.MIN_AUTO_FLOOR_DIST, get(FloorOptions.MIN_AUTO_FLOOR_DIST));
        return result;
    }

    @Override
    public void restoreFrom(Object obj) {
    }

    @Override
    protected Optional<NameInfo> getNameInfo() {
        return Optional.empty();
    }
}
