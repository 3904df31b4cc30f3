package evdator.actions;

import javax.swing.Icon;

import evdator.EvdatorApp;
import evdator.Intl;
import evdator.data.EvdatorData;

/** Starts a new, empty model after offering to save the current one. */
public class New extends AMerlinOp {
	public static final Icon ICON = UIHook.loadIcon("thunderheadeng/gui/graphics/New16.gif");
	public static final UIHook UI_HOOK = new UIHook(new New(), Intl.intl("&New,N,Create a new model"), ICON);

	@Override
	public void run(EvdatorApp app, EvdatorData md) {
		if (!app.promptSaveIfModified())
			return;
		try (EvdatorData.WriteLock lock = md.lockWrite()) {
			md.reset();
		}
	}
}
