package evdator.actions;

import java.util.Collection;

import thunderheadeng.util.Events;
import thunderheadeng.util.IEventObserver;

import evdator.EvdatorApp;
import evdator.data.EvdatorData;

/**
 * An operation on the selection: it is enabled while {@link #canRun} holds, asked again whenever
 * the selection or objects of the watched type change (hooks around it are then told).
 */
public abstract class ASelectionOp extends AMerlinOp implements IEventObserver {
	protected ASelectionOp(Class<?> watched) {
		SelectionObserver.add(this, watched);
	}

	protected ASelectionOp() {
		this(Object.class);
	}

	/** Whether the operation can run on md's current selection. */
	protected abstract boolean canRun(EvdatorData md);

	/** canRun's answer since the last change, null until asked */
	private Boolean d_canRun;

	@Override
	public boolean isEnabled() {
		if (d_canRun == null) {
			EvdatorApp app = EvdatorApp.getApp();
			d_canRun = app != null && app.getData() != null && canRun(app.getData());
		}
		return d_canRun;
	}

	@Override
	public void update(Events events) {
		d_canRun = null;
		setEnabled(isEnabled());
	}

	/** Makes objs the selection, as one undo step named undoName. */
	public static void select(EvdatorData md, String undoName, Collection<?> objs) {
		try (EvdatorData.WriteLock lock = md.lockWrite()) {
			Undo.begin(undoName);
			Undo.insertUndoEntry_restoreSelection(md);
			md.selection.set(objs);
			Undo.end(md);
		}
	}
}
