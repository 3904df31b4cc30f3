/*
 * Copies the file that TeciLogging reports as the log to a place the user picks. When there is no
 * log, a warning is shown instead of the file dialog, and a failed copy is reported in an error
 * dialog.
 */
package evdator.actions;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import javax.swing.JOptionPane;

import thunderheadeng.gui.guiJFXFileChooser;
import thunderheadeng.io.TeciLogging;
import thunderheadeng.util.FileFilters;

import evdator.EvdatorApp;
import evdator.Intl;
import evdator.MerlinPrefs;
import evdator.data.EvdatorData;

/** Saves a copy of the program's output log (all it printed and logged since it started) to a text file. */
public class SaveOutputLogAction extends AMerlinOp {
	public static final UIHook UI_HOOK = new UIHook(new SaveOutputLogAction(), Intl.intl("Save Output &Log...,-,Save the program's log output to a file"));

	@Override
	public void run(EvdatorApp app, EvdatorData md) {
		File log = TeciLogging.getLogFile();
		if (log == null) {
			JOptionPane.showMessageDialog(app.getActiveFrame(), Intl.intl("There is no output log."),
				Intl.intl("Save Output Log"), JOptionPane.WARNING_MESSAGE);
			return;
		}
		// The dialog opens in the remembered model directory, and this action never updates that
		// preference.
		File f = new guiJFXFileChooser("evdator-log.txt", MerlinPrefs.get(MerlinPrefs.OPEN_DIR_PREF),
			null, false, false, false, FileFilters.EXT_FILTER_TEXT).showSaveDialog();
		// A cancelled dialog gives null, and nothing is copied.
		if (f == null)
			return;
		try {
			// REPLACE_EXISTING lets the copy overwrite a file picked in the save dialog; without
			// it, an existing target would fail with FileAlreadyExistsException.
			Files.copy(log.toPath(), f.toPath(), StandardCopyOption.REPLACE_EXISTING);
		} catch (IOException e) {
			JOptionPane.showMessageDialog(app.getActiveFrame(),
				String.format(Intl.intl("The file \"%s\" could not be written.\n%s"), f, e.getMessage()),
				Intl.intl("Save Output Log"), JOptionPane.ERROR_MESSAGE);
		}
	}
}
