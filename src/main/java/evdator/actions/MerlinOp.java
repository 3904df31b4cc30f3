package evdator.actions;

import java.beans.PropertyChangeListener;

import evdator.EvdatorApp;
import evdator.data.EvdatorData;

/**
 * An operation on the application's model, run through {@link UIHook#run}. The enabled state and
 * its change notices (property "enabled") let a UIHook follow the operation.
 */
public interface MerlinOp {
	void run(EvdatorApp app, EvdatorData md);

	default boolean isEnabled() { return true; }

	default void addPropertyChangeListener(PropertyChangeListener listener) {}
}
