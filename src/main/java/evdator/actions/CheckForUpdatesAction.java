/*
 * Starts the version lookup in the background and opens the update dialog at once. The dialog
 * receives the future and shows the result when it completes.
 */
package evdator.actions;

import java.util.concurrent.CompletableFuture;

import thunderheadeng.util.VersionUtil;

import evdator.EvdatorApp;
import evdator.EvdatorLM;
import evdator.Intl;
import evdator.data.EvdatorData;
import evdator.gui.CheckForUpdatesDlg;

/** Asks the update service for the newest version and shows the result. */
public class CheckForUpdatesAction extends AMerlinOp {
	public static final UIHook UI_HOOK = new UIHook(new CheckForUpdatesAction(), Intl.intl("Check for &Updates...,-,Look for a newer version of the program"));

	@Override
	public void run(EvdatorApp app, EvdatorData md) {
		// supplyAsync without an executor runs the supplier on the common ForkJoinPool, so this
		// method does not wait for the lookup.
		CompletableFuture<? extends VersionUtil.IVersionSource> source =
			CompletableFuture.supplyAsync(VersionUtil.getVersionSupplier(EvdatorLM.getInstance()));
		new CheckForUpdatesDlg(app, false, source).doModal();
	}
}
