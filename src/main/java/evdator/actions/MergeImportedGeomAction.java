/*
 * Replaces two or more selected imported geometry objects with one object. That object holds all
 * their geometry nodes and a display property list built from theirs in the same order. It takes
 * the first part's name, imported type and BIM type. After the parts are deleted, it goes into the
 * first part's group at that part's position. The whole change is one undo step that also restores
 * the selection.
 */
package evdator.actions;

import java.util.ArrayList;
import java.util.List;

import thunderheadeng.geometry.objs.node.GeomNodeUtil;
import thunderheadeng.geometry.objs.node.IGeomNode;
import thunderheadeng.scene3d.geom.IPropsSrc;
import thunderheadeng.scene3d.geom.PropsBuilder;

import evdator.EvdatorApp;
import evdator.Intl;
import evdator.data.Composite;
import evdator.data.EvdatorData;
import evdator.data.IMerlinObj;
import evdator.data.ImportedGeom;
import evdator.util.MerlinUtil;

/**
 * Joins the selected imported objects into one, which keeps each part's display properties and
 * takes the place (name, group, type) of the first.
 */
public class MergeImportedGeomAction extends ASelectionOp {
	public static final UIHook UI_HOOK = new UIHook(new MergeImportedGeomAction(), Intl.intl("Merge Imported Geometry,-,Join the selected imported objects into one"));

	public MergeImportedGeomAction() {
		super(ImportedGeom.class);
	}

	private static List<ImportedGeom> geom(EvdatorData md) {
		return new ArrayList<>(MerlinUtil.flatten(md.selection.getSelected(IMerlinObj.class), ImportedGeom.class));
	}

	@Override
	protected boolean canRun(EvdatorData md) {
		return geom(md).size() > 1;
	}

	@Override
	@SuppressWarnings("unchecked")
	public void run(EvdatorApp app, EvdatorData md) {
		List<ImportedGeom> parts = geom(md);
		ImportedGeom first = parts.get(0);
		// Nothing happens unless the first part's parent is a Composite.
		if (!(md.hierarchy.getParent(first) instanceof Composite<?> parent))
			return;
		List<IGeomNode> nodes = new ArrayList<>();
		PropsBuilder props = new PropsBuilder();
		for (ImportedGeom part : parts) {
			IGeomNode node = part.getGeom();
			nodes.add(node);
			IPropsSrc src = part.getDisplayProps();
			// Properties are copied run by run: getUniformCount says how many primitives from i
			// share one value, floored at 1 so the loop always advances.
			int count = node.getNumPrims(7);
			for (int i = 0; i < count; ) {
				int same = Math.max(1, src.getUniformCount(i, count - i));
				props.add(src.get(i), same);
				i += same;
			}
		}
		ImportedGeom merged = new ImportedGeom(first.getName(), GeomNodeUtil.newNode(nodes), props.finalizeProps());
		merged.setImportedType(first.getImportedType());
		merged.setBIMType(first.getBIMType());
		try (EvdatorData.WriteLock lock = md.lockWrite()) {
			Undo.begin(Intl.intl("Merge Imported Geometry"));
			Undo.insertUndoEntry_restoreSelection(md);
			Composite<IMerlinObj> group = (Composite<IMerlinObj>) parent;
			int ix = group.indexOf(first);
			Delete.headlessDelete(md, parts, true);
			Undo.insertUndoEntry_delete(group, merged);
			// The index found before the delete is clamped to the group's new size, since deleting
			// the parts can shorten it.
			group.insert(List.of(merged), Math.min(Math.max(ix, 0), group.getMembers().size()));
			md.selection.set(merged);
			Undo.end(md);
		}
	}
}
