package evdator.events;

import java.io.Serializable;

/**
 * An event constant for changes that do not modify the model (selection, unit system,
 * preferences): they do not mark the model as modified.
 */
public final class NonModifyingEvent implements Serializable {
	private static final long serialVersionUID = 1L;

	private final String d_name;

	public NonModifyingEvent(String name) {
		d_name = name;
	}

	@Override
	public String toString() {
		return d_name;
	}
}
