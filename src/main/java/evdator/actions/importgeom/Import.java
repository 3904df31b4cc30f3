/*
 * Asks for an OBJ file, remembers its folder and reads it into imported objects with ImportCAD.
 * The result is added to the scene root in one undo step and becomes the selection. A single part
 * is added directly; several parts go into a new group named after the file. Read errors and files
 * without faces are reported in a dialog and change nothing.
 */
package evdator.actions.importgeom;

import java.io.File;
import java.io.IOException;
import java.util.List;

import javax.swing.Icon;
import javax.swing.JOptionPane;

import javafx.stage.FileChooser;

import thunderheadeng.gui.guiJFXFileChooser;

import evdator.EvdatorApp;
import evdator.Intl;
import evdator.MerlinPrefs;
import evdator.actions.AMerlinOp;
import evdator.actions.UIHook;
import evdator.actions.Undo;
import evdator.data.Composite;
import evdator.data.EvdatorData;
import evdator.data.IMerlinObj;
import evdator.data.ImportedGeom;

/**
 * Imports the geometry of a file into the model as imported objects: one object per part, put in
 * a group named after the file when there are several.
 */
public class Import extends AMerlinOp {
	public static final Icon ICON = UIHook.loadIcon("evdator/icons/import16.gif");
	public static final UIHook UI_HOOK = new UIHook(new Import(), Intl.intl("&Import...,I,Import geometry from a file"), ICON);

	@Override
	@SuppressWarnings("unchecked")
	public void run(EvdatorApp app, EvdatorData md) {
		// Only .obj files are offered, and the dialog opens at the folder stored in the
		// open-directory preference.
		File f = new guiJFXFileChooser(null, MerlinPrefs.get(MerlinPrefs.OPEN_DIR_PREF), null, false, false, false,
			new FileChooser.ExtensionFilter(Intl.intl("Wavefront OBJ"), "*.obj")).showOpenDialog();
		// Cancelling the dialog ends the action with no change.
		if (f == null)
			return;
		// Stored before reading, so the next dialog starts in this folder even if the read fails.
		MerlinPrefs.set(MerlinPrefs.OPEN_DIR_PREF, f.getParent());
		List<ImportedGeom> parts;
		try {
			parts = ImportCAD.read(f);
		} catch (IOException e) {
			JOptionPane.showMessageDialog(app.getActiveFrame(),
				String.format(Intl.intl("The file \"%s\" could not be read.\n%s"), f, e.getMessage()),
				Intl.intl("Import"), JOptionPane.ERROR_MESSAGE);
			return;
		}
		if (parts.isEmpty()) {
			JOptionPane.showMessageDialog(app.getActiveFrame(), String.format(Intl.intl("The file \"%s\" holds no faces."), f),
				Intl.intl("Import"), JOptionPane.WARNING_MESSAGE);
			return;
		}
		try (EvdatorData.WriteLock lock = md.lockWrite()) {
			Undo.begin(Intl.intl("Import"));
			IMerlinObj added;
			if (parts.size() == 1)
				added = parts.get(0);
			else {
				// Removes only the last extension: "plan.v2.obj" gives "plan.v2", and a name
				// without a dot is kept whole.
				String name = f.getName().replaceFirst("\\.[^.]*$", "");
				Composite<IMerlinObj> group = (Composite<IMerlinObj>) md.sceneGeom.newGroup(name);
				group.addAll(parts);
				added = group;
			}
			// The delete entry is recorded before the add, so undo removes the new object. The
			// selection entry is recorded before the selection changes, so undo restores the
			// earlier selection.
			Undo.insertUndoEntry_delete(md.sceneGeom, added);
			md.sceneGeom.add(added);
			Undo.insertUndoEntry_restoreSelection(md);
			md.selection.set(added);
			Undo.end(md);
		}
	}
}
