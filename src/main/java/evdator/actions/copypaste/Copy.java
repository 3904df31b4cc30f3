package evdator.actions.copypaste;

import java.util.ArrayList;
import java.util.List;

import evdator.EntryPointFactory;
import evdator.EvdatorApp;
import evdator.Intl;
import evdator.actions.ASelectionOp;
import evdator.actions.UIHook;
import evdator.data.Composite;
import evdator.data.EvdatorData;
import evdator.data.IMerlinObj;
import evdator.data.schematics.Floor;
import evdator.geom.Geometry;
import evdator.util.MerlinUtil;

/**
 * Copies the selected objects to the program's clipboard: detached copies, each with the feature
 * root it came from (its paste field) and its group, and the working Z of the level active then.
 */
public class Copy extends ASelectionOp {
	public static final UIHook UI_HOOK = new UIHook(new Copy(), Intl.intl("&Copy,C,Copy the selected objects"));

	/** A copied object: the copy, the class name of its feature root and the group it was in. */
	record Entry(IMerlinObj copy, String fieldId, Composite<?> parent) {}

	private static final List<Entry> s_clipboard = new ArrayList<>();
	private static double s_copyZ;

	static List<Entry> clipboard() { return s_clipboard; }

	/** Vertical distance from the level active at copy time to the one active now. */
	static double levelOffset(EvdatorData md) {
		Floor active = md.activeFloor();
		return active == null || s_clipboard.isEmpty() ? 0.0 : active.getWorkingZ().getValue(Geometry.LENGTH_UNIT) - s_copyZ;
	}

	private static List<IMerlinObj> copyable(EvdatorData md) {
		List<IMerlinObj> objs = new ArrayList<>();
		for (IMerlinObj obj : md.selection.<IMerlinObj>getSelected(IMerlinObj.class))
			if (MerlinUtil.isNonRoot(obj) && md.hierarchy.getParent(obj) instanceof Composite<?>)
				objs.add(obj);
		return objs;
	}

	@Override
	protected boolean canRun(EvdatorData md) {
		return !copyable(md).isEmpty();
	}

	@Override
	public void run(EvdatorApp app, EvdatorData md) {
		List<Entry> entries = new ArrayList<>();
		try (EvdatorData.ReadLock lock = md.lockRead()) {
			for (IMerlinObj obj : copyable(md)) {
				Composite<? extends IMerlinObj> root = EntryPointFactory.get(obj).getRootComposite(md);
				entries.add(new Entry(CopyPasteUtil.deepCopy(obj), root != null ? root.getClass().getName() : "",
					(Composite<?>) md.hierarchy.getParent(obj)));
			}
		}
		s_clipboard.clear();
		s_clipboard.addAll(entries);
		Floor active = md.activeFloor();
		s_copyZ = active == null ? 0.0 : active.getWorkingZ().getValue(Geometry.LENGTH_UNIT);
		Paste.clipboardChanged();
	}
}
