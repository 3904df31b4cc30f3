/*
 * Makes a fresh deep copy of each clipboard entry, hands it to the first registered PasteHandler
 * that claims it (otherwise to a default handler), and groups the entries by handler in first-seen
 * order. Each handler then inserts its batch inside one undo step under the write lock. Pasted
 * model objects are reassigned to levels and become the selection, and any warnings are shown
 * together after the lock is released.
 */
package evdator.actions.copypaste;

import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import javax.swing.JOptionPane;

import thunderheadeng.gui.IDomainObject;
import thunderheadeng.util.Warning;

import evdator.EntryPointFactory;
import evdator.EvdatorApp;
import evdator.Intl;
import evdator.actions.AMerlinOp;
import evdator.actions.FloorSortActions;
import evdator.actions.UIHook;
import evdator.actions.Undo;
import evdator.data.EvdatorData;
import evdator.data.IMerlinObj;

/**
 * Pastes fresh copies of the clipboard's objects. Each goes to the feature's paste handler for its
 * paste field; the others go back into the group they were copied from (or their root). The pasted
 * objects become the selection.
 */
public class Paste extends AMerlinOp {
	/**
	 * OP is kept so that clipboardChanged asks this same instance whether pasting is possible.
	 */
	private static final Paste OP = new Paste();
	public static final UIHook UI_HOOK = new UIHook(OP, Intl.intl("&Paste,V,Paste the copied objects"));
	private static final PasteHandler FALLBACK = new DefaultPasteHandler(Object.class);

	@Override
	public boolean isEnabled() {
		return !Copy.clipboard().isEmpty();
	}

	/**
	 * Copy calls this after it fills the clipboard, so the hook's enabled state follows the
	 * clipboard.
	 */
	static void clipboardChanged() {
		UI_HOOK.setEnabled(OP.isEnabled());
	}

	@Override
	public void run(EvdatorApp app, EvdatorData md) {
		if (Copy.clipboard().isEmpty())
			return;
		List<PasteHandler> handlers = new ArrayList<>(app.getComponents(PasteHandler.class));
		Map<PasteHandler, List<PasteHandler.PasteEntry>> work = new LinkedHashMap<>();
		Set<IDomainObject> pasteObjs = Collections.newSetFromMap(new IdentityHashMap<>());
		List<IDomainObject> pasted = new ArrayList<>();
		List<Warning> warnings = new ArrayList<>();
		try (EvdatorData.WriteLock lock = md.lockWrite()) {
			for (Copy.Entry entry : Copy.clipboard()) {
				// Copying again leaves the clipboard's own objects untouched, so the same
				// clipboard can be pasted more than once.
				IMerlinObj obj = CopyPasteUtil.deepCopy(entry.copy());
				pasteObjs.add(obj);
				PasteHandler handler = handlers.stream().filter(h -> h.isHandlerFor(obj, entry.fieldId())).findFirst().orElse(FALLBACK);
				// The original group is used only while it still has a parent in the model
				// hierarchy; otherwise the object goes to its feature's root composite.
				Object loc = entry.parent() != null && md.hierarchy.getParent(entry.parent()) != null
					? entry.parent() : EntryPointFactory.get(obj).getRootComposite(md);
				work.computeIfAbsent(handler, h -> new ArrayList<>()).add(new PasteHandler.PasteEntry(obj, loc, handler.getPasteHints(md, obj)));
			}
			Undo.begin(Intl.intl("Paste"));
			// The selection is recorded before the handlers run, so undo restores the old
			// selection as well.
			Undo.insertUndoEntry_restoreSelection(md);
			work.forEach((handler, entries) -> handler.pasteApply(md, app, pasteObjs::contains, pasted::add, warnings::add, entries));
			List<IMerlinObj> objs = pasted.stream().filter(o -> o instanceof IMerlinObj).map(o -> (IMerlinObj) o).collect(Collectors.toList());
			FloorSortActions.updateComponentFloors(md, FloorSortActions.getSortableObjs(md, objs));
			md.selection.set(objs);
			Undo.end(md);
		}
		if (!warnings.isEmpty())
			JOptionPane.showMessageDialog(app.getActiveFrame(),
				warnings.stream().map(Warning::getWarning).collect(Collectors.joining("\n")),
				Intl.intl("Paste"), JOptionPane.WARNING_MESSAGE);
	}
}
