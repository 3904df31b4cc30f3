package evdator.actions;

import javax.swing.KeyStroke;

import evdator.Intl;

/** Identity, group and default key of a keyboard shortcut. The id keys the saved user setting. */
public class ShortcutInfo {
	public static enum Category {
		FILE(Intl.intl("File")),
		EDIT(Intl.intl("Edit")),
		MODEL(Intl.intl("Model")),
		VIEW(Intl.intl("View")),
		TOOL(Intl.intl("Tools")),
		CONTEXT(Intl.intl("Selection")),
		SIMULATION(Intl.intl("Simulation")),
		RESULTS(Intl.intl("Results"));

		public final String desc;
		Category(String desc) { this.desc = desc; }
	}

	public final String id;
	public final Category category;
	/** default key, null for none; the text form is that of {@link KeyStroke#getKeyStroke(String)} */
	public final KeyStroke defaultKey;

	public ShortcutInfo(String id, Category category) {
		this(id, category, null);
	}

	public ShortcutInfo(String id, Category category, String defaultKey) {
		this.id = id;
		this.category = category;
		this.defaultKey = defaultKey == null ? null : KeyStroke.getKeyStroke(defaultKey);
	}
}
