package evdator.actions.copypaste;

import java.util.Collection;
import java.util.List;
import java.util.function.Consumer;

import javax.vecmath.Matrix4d;
import javax.vecmath.Vector3d;

import thunderheadeng.geometry.objs.transform.TransformInfo;
import thunderheadeng.gui.IDomainObject;

import evdator.EvdatorApp;
import evdator.actions.Undo;
import evdator.data.Composite;
import evdator.data.EvdatorData;
import evdator.data.IMerlinObj;
import evdator.data.INamed;
import evdator.geom.IMerlinGeomSrc;
import evdator.util.MerlinUtil;

/** Shared steps of copying and pasting model objects. */
public class CopyPasteUtil {
	/** A copy of obj not shared with it: groups are copied member by member. */
	@SuppressWarnings("unchecked")
	static IMerlinObj deepCopy(IMerlinObj obj) {
		if (obj instanceof Composite<?> group) {
			Composite<IMerlinObj> copy = (Composite<IMerlinObj>) group.clone();
			copy.clear();
			for (IMerlinObj member : group.getMembers())
				copy.add(deepCopy(member));
			return copy;
		}
		return (IMerlinObj) obj.clone();
	}

	/** Renames obj ("name_2", "name_3", ...) if one of sibs already has its name (case ignored). */
	public static void renamePasteObj(Collection<? extends INamed> sibs, IDomainObject obj) {
		if (!(obj instanceof INamed named) || named.getName() == null)
			return;
		String base = named.getName();
		String name = base;
		for (int n = 2; taken(sibs, name); n++)
			name = base + "_" + n;
		if (!name.equals(base))
			named.setName(name);
	}

	private static boolean taken(Collection<? extends INamed> sibs, String name) {
		return sibs.stream().anyMatch(s -> name.equalsIgnoreCase(s.getName()));
	}

	/**
	 * Moves obj's geometry by hints and inserts obj into root at index ix (-1: at the end), with an
	 * undo entry if recordUndo. Handlers tell action of the inserted object themselves.
	 */
	public static void pasteIntoAndTransform(EvdatorData md, EvdatorApp app, IDomainObject obj, PasteHints hints,
		Consumer<? super IDomainObject> action, Composite<IMerlinObj> root, int ix, boolean recordUndo)
	{
		IMerlinObj mobj = (IMerlinObj) obj;
		if (hints != null && hints.dz != 0.0) {
			Matrix4d m = new Matrix4d();
			m.setIdentity();
			m.setTranslation(new Vector3d(0, 0, hints.dz));
			TransformInfo ti = new TransformInfo(m);
			for (IMerlinGeomSrc src : MerlinUtil.flatten(List.of(mobj), IMerlinGeomSrc.class))
				src.transform(ti);
		}
		if (recordUndo)
			Undo.insertUndoEntry_delete(root, mobj);
		if (ix < 0 || ix >= root.getMembers().size())
			root.add(mobj);
		else
			root.insert(List.of(mobj), ix);
	}
}
