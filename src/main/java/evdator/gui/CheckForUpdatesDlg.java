/*
 * Adapts the shared update-check dialog to this application, supplying the main frame, the pending
 * version source, an icon, the current version text and a callback that records a skipped version.
 */
package evdator.gui;

import java.util.concurrent.CompletableFuture;

import thunderheadeng.util.VersionUtil;

import evdator.MerlinPrefs;
import evdator.EvdatorApp;
import evdator.EvdatorLM;

public class CheckForUpdatesDlg extends VersionUtil.CheckForUpdatesDlg { 
	private static final long serialVersionUID = -8682209765937249744L;


	public CheckForUpdatesDlg(EvdatorApp app,
		boolean isCheckOnStart,
		CompletableFuture<? extends VersionUtil.IVersionSource> versionSource)
	{
		super(
			app.getMainFrame(),
			(CompletableFuture) versionSource,
			isCheckOnStart,
			guiUtil.loadMerlinIcon("evdatorSplash.png"),
			VersionUtil.getVersionSupplier(EvdatorLM.getInstance() ),
			"2026.2.0715",
			skipVersion -> {
				// Skipping stores both a flag and the version that was skipped, as two separate
				// preferences.
				EvdatorApp.setPref(MerlinPrefs.SKIP_UPDATE, true);
				EvdatorApp.setPref(MerlinPrefs.SKIP_UPDATE_VERSION, skipVersion);
			} );
	}
}
