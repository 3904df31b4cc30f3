/*
 * Adds schematic components to the model, each placed in the group that
 * FloorSortActions.chooseGroup picks for it. An undo entry is recorded before each insert. When
 * asked, the added components become the new selection. The varargs overloads all end up in
 * addSchematicComps.
 */
package evdator.builders;

import java.util.Arrays;
import java.util.Collection;

import evdator.actions.FloorSortActions;
import evdator.actions.Undo;
import evdator.data.Composite;
import evdator.data.EvdatorData;
import evdator.data.schematics.geom.ISchematicComp;

public class NewCompUtil
	{
	public static void addSchematicComp(EvdatorData md, ISchematicComp... comps)
		{
		addSchematicComp(md, false, comps);
		}
	public static void addSchematicComp(EvdatorData md, boolean doSelect, ISchematicComp... comps)
		{
		addSchematicComps(md, doSelect, Arrays.asList(comps));
		}
	public static void addSchematicComps(EvdatorData md, boolean doSelect, Collection<? extends ISchematicComp> comps)
		{
		for(ISchematicComp comp : comps)
			{
			Composite<?> node = FloorSortActions.chooseGroup(md, comp);
			assert(node!=null);
			// The delete entry is recorded before the add, so undoing this step removes comp from
			// node again.
			Undo.insertUndoEntry_delete(node, comp);
			node.add(comp);
			}
		
		if(doSelect)
			{
			// The old selection is saved for undo before it is replaced with the whole collection.
			Undo.insertUndoEntry_restoreSelection(md);
			md.selection.set(comps);
			}
		}
	}
