/*
 * Collects the objects that refer to the current selection through SelectReferencing.referencing
 * and lists them in a modal dialog over the active frame; canRun is true only while something is
 * selected.
 */
package evdator.actions;

import java.util.ArrayList;
import java.util.List;

import thunderheadeng.gui.dialogs.ShowObjectsDialog;

import evdator.EvdatorApp;
import evdator.Intl;
import evdator.data.EvdatorData;
import evdator.data.IMerlinObj;
import evdator.gui.EvdatorObjsList;

/** Lists, in a window, the objects that refer to the selected objects. */
public class ShowReferencingObjects extends ASelectionOp {
	public static final UIHook UI_HOOK = new UIHook(new ShowReferencingObjects(), Intl.intl("Show Referencing Objects...,-,List the objects that refer to the selected objects"));

	@Override
	protected boolean canRun(EvdatorData md) {
		return !md.selection.isEmpty();
	}

	@Override
	public void run(EvdatorApp app, EvdatorData md) {
		// The referencing objects are copied into a fresh list that the dialog's object list is
		// built on.
		List<IMerlinObj> objs = new ArrayList<>(SelectReferencing.referencing(md));
		new ShowObjectsDialog<IMerlinObj>(app.getActiveFrame(), Intl.intl("Referencing Objects"),
			new EvdatorObjsList(md, "", false, true, objs)).doModal();
	}
}
