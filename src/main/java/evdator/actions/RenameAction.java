package evdator.actions;

import java.awt.Window;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Set;
import java.util.function.Predicate;

import javax.swing.JOptionPane;

import evdator.EntryPoint;
import evdator.EntryPointFactory;
import evdator.EvdatorApp;
import evdator.Intl;
import evdator.data.EvdatorData;
import evdator.data.IMerlinObj;
import evdator.data.INamed;

/** Renames the selected object; {@link #rename} renames any named objects with checks. */
public class RenameAction extends ASelectionOp {
	public static final UIHook UI_HOOK = new UIHook(new RenameAction(), Intl.intl("Re&name...,-,Rename the selected object"));

	@Override
	protected boolean canRun(EvdatorData md) {
		if (md.selection.getSelectionCount() != 1)
			return false;
		Object obj = md.selection.getSelected(Object.class).iterator().next();
		return obj instanceof INamed && obj instanceof IMerlinObj mobj && EntryPointFactory.get(mobj).tvEntryPoint.canRename(md, mobj);
	}

	@Override
	public void run(EvdatorApp app, EvdatorData md) {
		INamed obj = (INamed) md.selection.getSelected(Object.class).iterator().next();
		Object name = JOptionPane.showInputDialog(app.getActiveFrame(), Intl.intl("New name:"), Intl.intl("Rename"),
			JOptionPane.PLAIN_MESSAGE, null, null, obj.getName());
		if (name == null || name.toString().equals(obj.getName()))
			return;
		try (EvdatorData.WriteLock lock = md.lockWrite()) {
			rename(md, app.getActiveFrame(), List.of(obj), name.toString());
		}
	}

	/**
	 * Gives objs the name newName as one undo step. Objects whose names must be unique within a
	 * group get "newName", "newName_2", ... The name must be non-empty, fit each object's name
	 * format and not clash with other objects of those groups; otherwise the user is told why
	 * (parent: the window for the message) and nothing changes.
	 *
	 * @return true if the names were set
	 */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	public static boolean rename(EvdatorData md, Window parent, Collection<? extends INamed> objs, String newName) {
		if (md == null || objs.isEmpty())
			return false;
		String name = newName == null ? "" : newName.trim();
		if (name.isEmpty())
			return refuse(parent, Intl.intl("The name must not be empty."));
		boolean unique = false;
		Set<Object> others = Collections.newSetFromMap(new IdentityHashMap<>());
		for (INamed obj : objs) {
			if (!(obj instanceof IMerlinObj mobj))
				continue;
			EntryPoint ep = EntryPointFactory.get(mobj);
			Predicate<String> format = ep.getNameFormat(md, mobj);
			if (format != null && !format.test(name))
				return refuse(parent, String.format(Intl.intl("\"%s\" is not a valid name for %s."), name, obj.getName()));
			EntryPoint.INameGroup group = ep.getUniqueNameGroup(md, mobj);
			if (group != null) {
				unique = true;
				others.addAll(group.getSharedNameGroupObjs(md));
			}
		}
		others.removeAll(objs);
		List<String> names = new ArrayList<>();
		for (int i = 0; i < objs.size(); i++) {
			String n = unique && i > 0 ? name + "_" + (i + 1) : name;
			for (Object other : others)
				if (other instanceof INamed named && n.equalsIgnoreCase(named.getName()))
					return refuse(parent, String.format(Intl.intl("The name \"%s\" is already in use."), n));
			names.add(n);
		}
		Undo.begin(Intl.intl("Rename"));
		int i = 0;
		for (INamed obj : objs) {
			if (obj instanceof IMerlinObj mobj)
				Undo.insertUndoEntry_restore(md, mobj);
			obj.setName(names.get(i++));
		}
		Undo.end(md);
		return true;
	}

	private static boolean refuse(Window parent, String msg) {
		JOptionPane.showMessageDialog(parent, msg, Intl.intl("Rename"), JOptionPane.WARNING_MESSAGE);
		return false;
	}
}
