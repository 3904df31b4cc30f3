package evdator.actions;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;

import javax.swing.JOptionPane;

import thunderheadeng.gui.guiJFXFileChooser;
import thunderheadeng.util.FileFilters;

import evdator.EvdatorApp;
import evdator.Intl;
import evdator.MerlinPrefs;
import evdator.data.EvdatorData;

/**
 * Saves the program's log output to a text file. The log is collected from the moment this class
 * is loaded (when the Help menu is built), the latest {@value #MAX_RECORDS} records kept.
 */
public class SaveOutputLogAction extends AMerlinOp {
	public static final int MAX_RECORDS = 10000;
	private static final LogBuffer LOG = new LogBuffer();
	public static final UIHook UI_HOOK = new UIHook(new SaveOutputLogAction(), Intl.intl("Save Output &Log...,-,Save the program's log output to a file"));

	static {
		Logger.getLogger("").addHandler(LOG);
	}

	@Override
	public void run(EvdatorApp app, EvdatorData md) {
		File f = new guiJFXFileChooser("evdator-log.txt", (String) MerlinPrefs.get(MerlinPrefs.OPEN_DIR_PREF),
			null, false, false, false, FileFilters.EXT_FILTER_TEXT).showSaveDialog();
		if (f == null)
			return;
		try {
			Files.writeString(f.toPath(), LOG.text(), StandardCharsets.UTF_8);
		} catch (IOException e) {
			JOptionPane.showMessageDialog(app.getActiveFrame(),
				String.format(Intl.intl("The file \"%s\" could not be written.\n%s"), f, e.getMessage()),
				Intl.intl("Save Output Log"), JOptionPane.ERROR_MESSAGE);
		}
	}

	private static class LogBuffer extends Handler {
		private final Deque<String> d_lines = new ArrayDeque<>();

		LogBuffer() { setFormatter(new SimpleFormatter()); }

		@Override
		public synchronized void publish(LogRecord record) {
			if (!isLoggable(record))
				return;
			d_lines.addLast(getFormatter().format(record));
			if (d_lines.size() > MAX_RECORDS)
				d_lines.removeFirst();
		}

		synchronized String text() { return String.join("", d_lines); }

		@Override public void flush() {}

		@Override public void close() {}
	}
}
