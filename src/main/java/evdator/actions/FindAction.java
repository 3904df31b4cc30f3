/*
 * Prompts for a search text, offering the last one as the default, and selects every model object
 * whose name contains it. The selection is one named step. Blank or cancelled input does nothing.
 * No match shows a message and leaves the selection as it was.
 */
package evdator.actions;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import javax.swing.JOptionPane;

import evdator.EvdatorApp;
import evdator.Intl;
import evdator.data.EvdatorData;
import evdator.data.IMerlinObj;
import evdator.util.MerlinUtil;

/** Selects the objects whose names contain a text the user gives (case is ignored). */
public class FindAction extends AMerlinOp {
	public static final UIHook UI_HOOK = new UIHook(new FindAction(), Intl.intl("&Find...,F,Select objects by name"));

	/**
	 * Kept on the instance, so the hook's dialog reopens with the previous search.
	 */
	private String d_last = "";

	@Override
	public void run(EvdatorApp app, EvdatorData md) {
		Object text = JOptionPane.showInputDialog(app.getActiveFrame(), Intl.intl("Find objects whose name contains:"),
			Intl.intl("Find"), JOptionPane.PLAIN_MESSAGE, null, null, d_last);
		if (text == null || text.toString().isBlank())
			return;
		d_last = text.toString();
		List<IMerlinObj> found = find(md, d_last);
		if (found.isEmpty()) {
			JOptionPane.showMessageDialog(app.getActiveFrame(), String.format(Intl.intl("No object's name contains \"%s\"."), d_last),
				Intl.intl("Find"), JOptionPane.INFORMATION_MESSAGE);
			return;
		}
		ASelectionOp.select(md, Intl.intl("Find"), found);
	}

	/** The model's objects, in tree order, whose names contain text (ignoring case). */
	private static List<IMerlinObj> find(EvdatorData md, String text) {
		// Trimmed and lower-cased with Locale.ROOT, so " HALL " matches "Main hall".
		String key = text.trim().toLowerCase(Locale.ROOT);
		List<IMerlinObj> found = new ArrayList<>();
		for (IMerlinObj obj : MerlinUtil.flatten(md.getChildren(), IMerlinObj.class)) {
			// The selection object itself is skipped, so it is never found.
			String name = obj == md.selection ? null : MerlinUtil.getName(obj);
			if (name != null && name.toLowerCase(Locale.ROOT).contains(key))
				found.add(obj);
		}
		return found;
	}
}
