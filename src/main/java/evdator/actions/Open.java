package evdator.actions;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

import javax.swing.Icon;
import javax.swing.JOptionPane;

import javafx.stage.FileChooser;

import thunderheadeng.gui.WarningDlg;
import thunderheadeng.gui.guiJFXFileChooser;
import thunderheadeng.util.CancelledException;

import evdator.EvdatorApp;
import evdator.Intl;
import evdator.MerlinPrefs;
import evdator.Version;
import evdator.data.EvdatorData;
import evdator.io.EvdatorIO;
import evdator.io.EvdatorOIS;
import evdator.io.IInputStreamFeatureHandler;

/** Opens a model file (.vnts) in place of the current model. */
public class Open extends AMerlinOp {
	public static final Icon ICON = UIHook.loadIcon("thunderheadeng/gui/graphics/Open16.gif");
	public static final UIHook UI_HOOK = new UIHook(new Open(), Intl.intl("&Open...,O,Open a model file"), ICON);

	static FileChooser.ExtensionFilter modelFilter() {
		return new FileChooser.ExtensionFilter(Intl.intl("Evdator Model"), "*." + Version.FN_EXTENSION);
	}

	@Override
	public void run(EvdatorApp app, EvdatorData md) {
		if (!app.promptSaveIfModified())
			return;
		guiJFXFileChooser chooser = new guiJFXFileChooser(null, MerlinPrefs.get(MerlinPrefs.OPEN_DIR_PREF),
			null, false, false, false, modelFilter());
		File f = chooser.showOpenDialog();
		if (f == null)
			return;
		MerlinPrefs.set(MerlinPrefs.OPEN_DIR_PREF, f.getParent());
		open(app, md, f.getPath());
	}

	/**
	 * Reads the file at path and makes it the current model. Problems are shown to the user.
	 *
	 * @return true if the model was opened
	 */
	public static boolean open(EvdatorApp app, EvdatorData md, String path) {
		EvdatorIO.OpenResult result;
		try {
			result = new EvdatorIO().openModel(app.getActiveFrame(), path, (progress, task) -> progress.cancel(),
				EvdatorOIS.DM_DEFAULT, app.getComponents(IInputStreamFeatureHandler.class));
		} catch (CancelledException e) {
			return false;
		} catch (EvdatorIO.BadVersionException e) {
			showError(app, path, e.getMessage());
			return false;
		} catch (FileNotFoundException e) {
			showError(app, path, Intl.intl("The file does not exist."));
			return false;
		} catch (IOException e) {
			e.printStackTrace();
			showError(app, path, e.getMessage() != null ? e.getMessage() : e.toString());
			return false;
		}
		try (EvdatorData.WriteLock lock = md.lockWrite()) {
			md.loadFrom(result.data);
			md.filename = new File(path).getAbsolutePath();
		}
		// what observers work out again from the loaded model (levels, connections) is no change
		// to it: unless the readers updated the file's data, the model stays unmodified
		if (!result.data.modified)
			try (EvdatorData.WriteLock lock = md.lockWrite()) {
				md.modified = false;
				md.getEvents().changed(md, EvdatorData.MODIFIED_CHANGED);
			}
		if (result.warnings != null && !result.warnings.isEmpty())
			new WarningDlg<>(app.getActiveFrame(), Intl.intl("Open Model"),
				Intl.intl("The model was opened, but some of its data had to be changed:"),
				result.warnings, 1, WarningDlg.Severity.WARNING).doModal();
		return true;
	}

	private static void showError(EvdatorApp app, String path, String msg) {
		JOptionPane.showMessageDialog(app.getActiveFrame(),
			String.format(Intl.intl("The file \"%s\" could not be opened.\n%s"), path, msg),
			Intl.intl("Open Model"), JOptionPane.ERROR_MESSAGE);
	}
}
