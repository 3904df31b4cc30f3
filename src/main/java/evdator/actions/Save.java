package evdator.actions;

import java.io.File;
import java.io.IOException;

import javax.swing.Icon;
import javax.swing.JOptionPane;

import thunderheadeng.gui.guiJFXFileChooser;

import evdator.EvdatorApp;
import evdator.Intl;
import evdator.MerlinPrefs;
import evdator.Version;
import evdator.data.EvdatorData;
import evdator.io.EvdatorIO;

/** Saves the model to its file, asking for a file when it has none. */
public class Save extends AMerlinOp {
	public static final Icon ICON = UIHook.loadIcon("thunderheadeng/gui/graphics/Save16.gif");
	public static final UIHook UI_HOOK = new UIHook(new Save(), Intl.intl("&Save,S,Save the model"), ICON);

	@Override
	public void run(EvdatorApp app, EvdatorData md) {
		saveToFile(app, md, false);
	}

	/**
	 * Writes the model. With saveAs, or when the model has no file yet, the user chooses the file.
	 *
	 * @return true if the model was written; false if the user cancelled or writing failed
	 */
	public static boolean saveToFile(EvdatorApp app, EvdatorData md, boolean saveAs) {
		String path = md.filename;
		if (saveAs || path == null) {
			String initial = path == null ? Intl.intl("untitled") + "." + Version.FN_EXTENSION : new File(path).getName();
			String dir = path == null ? MerlinPrefs.get(MerlinPrefs.OPEN_DIR_PREF) : new File(path).getParent();
			File f = new guiJFXFileChooser(initial, dir, null, false, false, false, Open.modelFilter()).showSaveDialog();
			if (f == null)
				return false;
			path = f.getAbsolutePath();
			if (!path.toLowerCase().endsWith("." + Version.FN_EXTENSION))
				path += "." + Version.FN_EXTENSION;
			MerlinPrefs.set(MerlinPrefs.OPEN_DIR_PREF, new File(path).getParent());
		}
		try (EvdatorData.ReadLock lock = md.lockRead()) {
			EvdatorIO.writeModel(path, md);
		} catch (IOException e) {
			e.printStackTrace();
			JOptionPane.showMessageDialog(app.getActiveFrame(),
				String.format(Intl.intl("The file \"%s\" could not be written.\n%s"), path, e.getMessage()),
				Intl.intl("Save Model"), JOptionPane.ERROR_MESSAGE);
			return false;
		}
		try (EvdatorData.WriteLock lock = md.lockWrite()) {
			md.filename = path;
			md.modified = false;
			md.getEvents().changed(md, EvdatorData.MODIFIED_CHANGED);
			md.getEvents().changed(md, EvdatorData.MODEL_SAVED);
		}
		return true;
	}
}
