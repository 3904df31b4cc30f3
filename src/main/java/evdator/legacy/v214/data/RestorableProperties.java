/*
 * Holds properties in a PropertySet and reports changes through AMerlinObj change events. replace
 * empties the set and merges in another object's values between pauseUpdates and resumeUpdates.
 * restoreFrom uses replace for any RestorableProperties argument.
 */
package evdator.legacy.v214.data;

import java.util.Optional;

import thunderheadeng.util.PropertySet;
import thunderheadeng.util.TypedProp;

import evdator.data.AMerlinObj;
import evdator.data.IMerlinObj;
import evdator.feature.props.PropertyDefs;

public class RestorableProperties extends AMerlinObj implements Cloneable {
	static final long serialVersionUID = 1l;
	public PropertySet d_props = new PropertySet();

    @Override
    public void restoreFrom(Object obj) {
        // instanceof is false for null, so a null argument or one of a different type leaves the
        // values untouched.
        if (!(obj instanceof RestorableProperties)) {
            return;
        }

        final RestorableProperties props = (RestorableProperties) obj;
        replace(props);
    }

    public void merge(RestorableProperties props) {
        d_props.merge(props.d_props);
        changedEvt();
    }

    public void replace(RestorableProperties props) {
        pauseUpdates();
        clear();
        merge(props);
        resumeUpdates();
    }

    @Override
    public RestorableProperties clone() {
        final RestorableProperties props = (RestorableProperties) super.clone();
        // super.clone copies only the field reference, so the clone gets its own set here instead
        // of sharing d_props with the original.
        props.d_props = d_props.clone();

        return props;
    }

    @Override
    public PropertyDefs<? extends IMerlinObj> getPropertyDefs() {
        return null;
    }

    @Override
    public <T> void set(TypedProp<T> prop, T val) {
        d_props.set(prop, val);
        // A single-property change passes the property to the event, while merge and clear fire
        // the general event.
        changedEvt(prop);
    }

    public void clear() {
        d_props.clear();
        changedEvt();
    }

    public <T> boolean isDefined(TypedProp<T> prop) {
        return d_props.isDefined(prop);
    }

    @SuppressWarnings("unchecked")
    @Override
    public <T> T get(TypedProp<T> prop) {
        return (T) d_props.get(prop);
    }

	@Override
	protected Optional<NameInfo> getNameInfo() {
		return Optional.empty();
	}
}
