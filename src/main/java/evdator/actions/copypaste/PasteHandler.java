package evdator.actions.copypaste;

import java.util.Collection;
import java.util.function.Consumer;
import java.util.function.Predicate;

import thunderheadeng.gui.IDomainObject;
import thunderheadeng.util.Warning;

import evdator.EvdatorApp;
import evdator.data.EvdatorData;

/**
 * A feature's part in pasting: it takes the copied objects that came from its root (the paste
 * field, named by the root's class name) and puts them into the model.
 */
public interface PasteHandler {
	/** One object to paste: the fresh copy, where it goes (the group it was copied from, or the root) and its hints. */
	record PasteEntry(IDomainObject pasteObj, Object pasteLoc, PasteHints hints) {}

	boolean isHandlerFor(IDomainObject obj, String pfieldId);

	PasteHints getPasteHints(EvdatorData md, IDomainObject pasteObj);

	/**
	 * Inserts the entries' objects into the model; action is told of each inserted object, and
	 * problems go to warnings. isPasteObj tells whether an object is one being pasted.
	 */
	void pasteApply(EvdatorData md, EvdatorApp app, Predicate<? super IDomainObject> isPasteObj, Consumer<? super IDomainObject> action,
		Consumer<? super Warning> warnings, Collection<? extends PasteEntry> entries);
}
