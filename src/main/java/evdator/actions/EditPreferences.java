/*
 * Opens the preferences dialog. When the user accepts, it commits the changes under the model's
 * write lock and then writes the preferences to disk.
 */
package evdator.actions;

import java.util.function.Supplier;

import thunderheadeng.scene3d.gui.RenderPrefs;
import thunderheadeng.scene3d.nativebuffered.IRenderSurface;

import evdator.EvdatorApp;
import evdator.Intl;
import evdator.data.EvdatorData;
import evdator.gui.PreferencesDlg;

/** Shows the preferences dialog and applies and stores what the user accepts. */
public class EditPreferences extends AMerlinOp {
	public static final UIHook UI_HOOK = new UIHook(new EditPreferences(), Intl.intl("&Preferences...,-,Edit the program's preferences"));

	@Override
	public void run(EvdatorApp app, EvdatorData md) {
		PreferencesDlg dlg = new PreferencesDlg(app.getMainFrame(), app.getHotkeys(), renderInfo(app), RenderPrefs.Profiles.DEFAULT);
		dlg.init(app);
		// Only a result of 1 counts as accepting. Any other result leaves the model and the stored
		// preferences unchanged.
		if (dlg.doModal() != 1)
			return;
		// The write lock is held only while committing and is released before the preferences are
		// saved to disk.
		try (EvdatorData.WriteLock lock = md.lockWrite()) {
			dlg.commit(app);
		}
		app.savePrefsToDisk();
	}

	/** Graphics information of the model view's render surface. */
	static Supplier<IRenderSurface.OpenGLInfo> renderInfo(EvdatorApp app) {
		// The supplier is evaluated lazily, so the render component is queried only when a dialog
		// asks for the information.
		return () -> app.getModelView().getRenderComp().getOpenGLInfo();
	}
}
