/*
 * Keeps up to MAX_FILES model paths, newest first, and mirrors them in a menu whose items reopen
 * those files. init fills the list from a preference string and store writes it back. In between,
 * model load and save events received as an event observer move the model's file to the front.
 * Each change rebuilds the whole menu.
 */
package evdator.actions;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JMenu;
import javax.swing.JOptionPane;

import thunderheadeng.util.Events;
import thunderheadeng.util.IEventObserver;
import thunderheadeng.util.IPropertySet;
import thunderheadeng.util.TypedProp;
import thunderheadeng.util.TypedProps;

import evdator.EvdatorApp;
import evdator.Intl;
import evdator.data.EvdatorData;

/**
 * The menu of recently opened or saved model files. The list is kept in the preferences (one path
 * a line, newest first) and grows when a model is loaded or saved.
 */
public class RecentFilesAction implements IEventObserver {
	public static final TypedProp<String> RECENT_FILES = TypedProps.newProp("File.recent", "");
	public static final int MAX_FILES = 8;

	private final EvdatorData d_data;
	private final List<String> d_files = new ArrayList<>();
	private final JMenu d_menu = new JMenu(Intl.intl("Recent Files"));

	public RecentFilesAction(EvdatorData md) {
		d_data = md;
		md.getEvents().addObserver(this);
		updateMenu();
	}

	public JMenu getMenu() { return d_menu; }

	public void init(IPropertySet props) {
		d_files.clear();
		String stored = props.get(RECENT_FILES);
		if (stored != null)
			for (String path : stored.split("\n"))
				if (!path.isBlank() && d_files.size() < MAX_FILES)
					d_files.add(path);
		updateMenu();
	}

	public void store(IPropertySet props) {
		props.set(RECENT_FILES, String.join("\n", d_files));
	}

	@Override
	public void update(Events events) {
		if (events.isChanged(d_data, EvdatorData.MODEL_LOADED) || events.isChanged(d_data, EvdatorData.MODEL_SAVED))
			if (d_data.filename != null)
				add(d_data.filename);
	}

	private void add(String path) {
		// Removing first keeps each path once: saving an older entry again moves it to the front
		// instead of adding a copy.
		d_files.remove(path);
		d_files.add(0, path);
		while (d_files.size() > MAX_FILES)
			d_files.remove(d_files.size() - 1);
		updateMenu();
	}

	private void updateMenu() {
		d_menu.removeAll();
		for (int i = 0; i < d_files.size(); i++) {
			String path = d_files.get(i);
			UIHook hook = new UIHook(new OpenRecent(path), null);
			// Labels are numbered from 1 in list order, so the newest file reads "1 " followed by
			// its path.
			hook.putValue(UIHook.NAME, String.format("%d %s", i + 1, path));
			hook.setShortDesc(path);
			d_menu.add(hook);
		}
		// An empty list leaves the menu disabled.
		d_menu.setEnabled(!d_files.isEmpty());
	}

	private class OpenRecent extends AMerlinOp {
		private final String d_path;

		OpenRecent(String path) { d_path = path; }

		@Override
		public void run(EvdatorApp app, EvdatorData md) {
			// An unreadable path is dropped from the list and menu before any prompt to save the
			// current model.
			if (!new File(d_path).canRead()) {
				JOptionPane.showMessageDialog(app.getActiveFrame(),
					String.format(Intl.intl("The file \"%s\" no longer exists."), d_path), Intl.intl("Open Model"), JOptionPane.WARNING_MESSAGE);
				d_files.remove(d_path);
				updateMenu();
				return;
			}
			if (app.promptSaveIfModified())
				Open.open(app, md, d_path);
		}
	}
}
