package evdator.actions;

import java.util.function.BiConsumer;

import evdator.EvdatorApp;
import evdator.data.EvdatorData;

/** An operation given as a lambda: {@code new MerlinOpImpl((app, md) -> ...)}. */
public class MerlinOpImpl extends AMerlinOp {
	private final BiConsumer<EvdatorApp, EvdatorData> d_task;

	public MerlinOpImpl(BiConsumer<EvdatorApp, EvdatorData> task) {
		d_task = task;
	}

	@Override
	public void run(EvdatorApp app, EvdatorData md) {
		d_task.accept(app, md);
	}
}
