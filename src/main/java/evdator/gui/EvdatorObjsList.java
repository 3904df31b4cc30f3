/*
 * Lists model objects by name, each with the first of its tree-view icons. When rows are chosen,
 * the base list calls selectInModel, which sets the model selection through a UIHook operation
 * under a write lock.
 */
package evdator.gui;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javax.swing.Icon;

import thunderheadeng.gui.AObjsList;

import evdator.EntryPointFactory;
import evdator.EvdatorApp;
import evdator.Intl;
import evdator.actions.AMerlinOp;
import evdator.actions.UIHook;
import evdator.actions.Undo;
import evdator.data.EvdatorData;
import evdator.data.IMerlinObj;
import evdator.util.MerlinUtil;

/**
 * List of model objects shown by name and tree icon. With linkSelection, choosing rows selects the
 * objects in the model (one undo step).
 */
public class EvdatorObjsList extends AObjsList<IMerlinObj> {
	private static final long serialVersionUID = 1L;

	private final EvdatorData d_md;

	public EvdatorObjsList(EvdatorData md, String desc, boolean linkSelection, boolean autoSort, Collection<? extends IMerlinObj> objs) {
		super(desc, linkSelection, autoSort, objs);
		d_md = md;
	}

	@Override
	protected String getObjName(IMerlinObj obj) {
		return MerlinUtil.getName(obj);
	}

	@Override
	protected Icon getObjIcon(IMerlinObj obj) {
		// Without an object or a model there is no icon.
		if (obj == null || d_md == null)
			return null;
		// Takes the first of the entry point's icons and passes repaint as its callback.
		return EntryPointFactory.get(obj).tvEntryPoint.getIcons(d_md, this, obj, this::repaint)[0];
	}

	@Override
	protected void selectInModel(List<IMerlinObj> objs) {
		// Copied, so the operation selects the rows as they were chosen even if objs changes
		// afterwards.
		List<IMerlinObj> sel = new ArrayList<>(objs);
		AMerlinOp op = new AMerlinOp() {
			@Override
			public void run(EvdatorApp app, EvdatorData md) {
				try (EvdatorData.WriteLock lock = md.lockWrite()) {
					Undo.begin(Intl.intl("Select Objects"));
					// The restore entry is recorded before the selection changes, so undo brings
					// back the previous selection.
					Undo.insertUndoEntry_restoreSelection(md);
					md.selection.set(sel);
					Undo.end(md);
				}
			}
		};
		UIHook.run(this, "EvdatorObjsList.selectInModel", op, 0);
	}
}
