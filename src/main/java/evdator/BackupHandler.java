package evdator;

import java.io.File;
import java.io.IOException;

import thunderheadeng.gui.ModelBackup;

import evdator.data.EvdatorData;
import evdator.io.EvdatorIO;

/**
 * Writes the application's model for the model backup (autosave and backup copies, as set in the
 * BACKUP_* preferences). The backup timer runs on the event dispatch thread, where the model is not
 * being changed meanwhile.
 */
public class BackupHandler implements ModelBackup.Handler {
	@Override
	public void write(File file) throws IOException {
		EvdatorData md = EvdatorApp.getAppData();
		if(md == null)
			return;
		try(EvdatorData.ReadLock lock = md.lockRead()) {
			EvdatorIO.writeModel(file.getPath(), md);
		}
	}
}
