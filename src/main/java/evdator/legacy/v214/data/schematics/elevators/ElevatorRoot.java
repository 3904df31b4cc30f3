package evdator.legacy.v214.data.schematics.elevators;

import evdator.data.Composite;

/**
 * Legacy root of the elevators, which are no longer part of the model. Instances are only read
 * from old files.
 */
@Deprecated
public class ElevatorRoot extends Composite<Elevator> {
	static final long serialVersionUID = 1L;

	public ElevatorRoot(String name) {
		super(name);
	}
}
