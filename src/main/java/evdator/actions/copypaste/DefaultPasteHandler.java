/*
 * Inserts each entry at the end of its group location: it checks the group's filter, renames the
 * object on a case-insensitive name clash with the group's members, shifts it by the level offset,
 * records an undo entry and reports it to action.
 */
package evdator.actions.copypaste;

import java.util.Collection;
import java.util.function.Consumer;
import java.util.function.Predicate;

import thunderheadeng.gui.IDomainObject;
import thunderheadeng.util.Warning;

import evdator.EvdatorApp;
import evdator.Intl;
import evdator.data.Composite;
import evdator.data.EvdatorData;
import evdator.data.IMerlinObj;
import evdator.data.INamed;

/**
 * Pastes objects copied from a feature root of the given class back into the group they came from
 * (or the root), renamed where their names are taken, and moved to the active level.
 */
public class DefaultPasteHandler implements PasteHandler {
	private final Class<?> d_rootType;

	public DefaultPasteHandler(Class<?> rootType) {
		d_rootType = rootType;
	}

	@Override
	public boolean isHandlerFor(IDomainObject obj, String pfieldId) {
		// Matching is by the exact class name of the copied object's feature root; Paste falls
		// back to an Object.class instance without asking it to match.
		return d_rootType.getName().equals(pfieldId);
	}

	@Override
	public PasteHints getPasteHints(EvdatorData md, IDomainObject pasteObj) {
		// The hint is the Z distance from the level active at copy time to the one active now, 0
		// when no level is active or the clipboard is empty.
		return new PasteHints(Copy.levelOffset(md));
	}

	@Override
	@SuppressWarnings("unchecked")
	public void pasteApply(EvdatorData md, EvdatorApp app, Predicate<? super IDomainObject> isPasteObj, Consumer<? super IDomainObject> action,
		Consumer<? super Warning> warnings, Collection<? extends PasteEntry> entries)
	{
		for (PasteEntry e : entries) {
			// Entries whose location is not a group, whose object is not a model object, or that
			// the group's filter rejects are skipped with a warning instead of stopping the paste.
			if (!(e.pasteLoc() instanceof Composite<?> loc) || !(e.pasteObj() instanceof IMerlinObj obj) || !loc.getFilter().test(obj)) {
				warnings.accept(new Warning(String.format(Intl.intl("%s could not be pasted."), e.pasteObj()), Intl.intl("Skipped")));
				continue;
			}
			Composite<IMerlinObj> root = (Composite<IMerlinObj>) loc;
			CopyPasteUtil.renamePasteObj(root.getMembers(INamed.class), obj);
			CopyPasteUtil.pasteIntoAndTransform(md, app, obj, e.hints(), action, root, -1, true);
			action.accept(obj);
		}
	}
}
