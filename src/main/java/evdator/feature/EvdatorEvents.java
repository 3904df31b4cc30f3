package evdator.feature;

import java.io.File;

import evdator.io.contamx.PrjData;

/**
 * Events of the program that are no change of a model object: simulation runs. They are reported
 * as changes of {@link #EVT_OBJ}, e.g. {@code md.getEvents().changed(EVT_OBJ, new SimulationComplete(...))},
 * so observers find them with {@code events.getEvents(EvdatorEvents.class)} (or {@code Object.class})
 * and {@code containsChange(SimulationComplete.class)}. The object is not a model object, so these
 * events never count as edits of the model's objects (and never make results stale).
 */
public final class EvdatorEvents {
	/** The object the events are reported on. */
	public static final EvdatorEvents EVT_OBJ = new EvdatorEvents();

	/** A batch of simulation runs (one per scenario) starts. */
	public record SimulationBatchBegin() {}

	/** A batch of simulation runs ended. */
	public record SimulationBatchEnd() {}

	/**
	 * The run of one scenario finished.
	 *
	 * @param data the project data the solver was given
	 * @param prjFile the project file written for it; the outputs lie beside it under the same base name
	 * @param code the solver's exit code (0: success)
	 */
	public record SimulationComplete(PrjData data, File prjFile, int code) {}

	private EvdatorEvents() {}

	@Override
	public String toString() {
		return "EvdatorEvents";
	}
}
