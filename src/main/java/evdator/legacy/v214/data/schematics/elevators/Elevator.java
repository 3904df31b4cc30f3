/*
 * Keeps a deprecated Elevator type with no state of its own: its property definitions are null,
 * restoreFrom does nothing, and it reports no name info.
 */
package evdator.legacy.v214.data.schematics.elevators;

import java.util.Optional;

import evdator.data.AMerlinObj;
import evdator.feature.props.PropertyDefs;

@Deprecated
public class Elevator extends AMerlinObj {
    private static final long serialVersionUID = 2273482934324398172L;

    @Override
    public PropertyDefs<Elevator> getPropertyDefs() {
        return null;
    }

    @Override
    public void restoreFrom(Object obj) {

    }

	@Override
	protected Optional<NameInfo> getNameInfo() {
		return Optional.empty();
	}
}
