/*
 * Tests the Tags text row of the selection ribbon. The tag helper selects objects, finds the row
 * by its tooltip, reads the text it shows, and optionally types names and fires the row's action.
 * The tests check that typed names reuse existing tags regardless of case and that one Tag object
 * is shared between objects, including after save and reopen. They also cover selecting by tag and
 * deleting a tag with undo.
 */
package evdator.feature.tags;

import static evdator.JobKit.*;
import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import javax.vecmath.Point3d;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import thunderheadeng.gui.guiDialog;
import thunderheadeng.gui.guiTextField;

import evdator.TestApp;
import evdator.actions.Delete;
import evdator.actions.Undo;
import evdator.data.EvdatorData;
import evdator.data.IMerlinObj;
import evdator.feature.ducts.DuctObjectsData;
import evdator.feature.ducts.Junction;
import evdator.feature.ducts.NewJunction;

/** The Tags row of the selection ribbon: tagging objects, finding them by tag, deleting tags. */
class TagJobsTest
	{
	/**
	 * Clicks n junctions along y = 1 at x = 1, 2, … and returns every junction in the model, so it
	 * expects a fresh model.
	 */
	static List<Junction> junctions (EvdatorData md, int n)
		{
		for (int i = 0; i < n; i++)
			click (comp (NewJunction.class).getTool(), new Point3d (1 + i, 1, 0));
		return new ArrayList<> (md.getComponentData (DuctObjectsData.GUID).flatten (Junction.class));
		}

	/** Selects objs and types names into the Tags row of the selection ribbon; returns what the row showed. */
	static String tag (EvdatorData md, List<? extends IMerlinObj> objs, String names)
		{
		// The row shows and edits the tags of whatever is selected, so selection comes first.
		select (md, objs.toArray());
		String shown = TestApp.onEdt (() ->
			{
			guiTextField row = all (TestApp.get().getModelView().getMainPanel(), guiTextField.class).stream()
				.filter (f -> f.getToolTipText() != null && f.getToolTipText().startsWith ("Tags of the selected")).findFirst().orElseThrow();
			// The text is read before typing, so the return value is what the selection showed.
			String old = row.getText();
			// With null names the row is only read, as the check at the end of the first test
			// does.
			if (names != null)
				{
				row.setText (names);
				// Firing the action applies the typed names; setText alone leaves the objects
				// untouched.
				row.postActionEvent();
				}
			return old;
			});
		// Lets queued event-thread work finish before callers inspect the objects.
		flush();
		return shown;
		}

	static List<String> tagNames (IMerlinObj obj)
		{
		return TagsUtil.tagsAsStrings (obj.get (EvdatorData.TAGS));
		}

	@Test
	void tagsRowTagsTheSelectedObjects()
		{
		EvdatorData md = TestApp.newModel();
		List<Junction> js = junctions (md, 3);
		tag (md, js.subList (0, 2), "blue, North wing");
		// "BLUE" matches the existing "blue", and junction 1 keeps its North wing tag.
		tag (md, js.subList (1, 3), "BLUE");
		TagsRoot root = md.getComponentData (TagFeature.GUID);
		assertEquals (List.of ("blue", "North wing"), root.flatten (Tag.class).stream().map (Tag::getName).toList(), "a known name (any case) is no new tag");
		assertEquals (List.of ("blue", "North wing"), tagNames (js.get (0)));
		assertEquals (List.of ("blue", "North wing"), tagNames (js.get (1)), "a tag the row did not show stays");
		// Junctions 0 and 2 share the same Tag object, not two equal ones.
		assertSame (js.get (0).get (EvdatorData.TAGS).iterator().next(), js.get (2).get (EvdatorData.TAGS).iterator().next());
		// the row shows the tags all selected objects carry
		assertEquals ("blue", tag (md, js, null));
		// Undo reverts only the second tagging: junction 2 loses blue, and junction 1 keeps both
		// tags.
		run (Undo.UI_HOOK_UNDO);
		assertEquals (List.of ("blue", "North wing"), tagNames (js.get (1)));
		assertEquals (List.of(), tagNames (js.get (2)));
		}

	@Test
	void findByTagAndDeleteTag (@TempDir Path dir)
		{
		EvdatorData md = TestApp.newModel();
		List<Junction> js = junctions (md, 3);
		tag (md, js.subList (0, 2), "blue");
		tag (md, js.subList (2, 3), "red");
		saveAndReopen (md, dir);
		List<Junction> read = new ArrayList<> (md.getComponentData (DuctObjectsData.GUID).flatten (Junction.class));
		TagsRoot root = md.getComponentData (TagFeature.GUID);
		// Blue was made first, so it is first among the tags.
		Tag blue = root.flatten (Tag.class).iterator().next();
		assertEquals ("blue", blue.getName());
		assertSame (blue, read.get (0).get (EvdatorData.TAGS).iterator().next(), "tags stay shared after reading");
		select (md, blue);
		context ("Select Referencing Objects");
		assertEquals (Set.of (read.get (0), read.get (1)), md.selection.getSelected (Object.class));
		// deleting the tag takes it off the objects
		select (md, blue);
		// The handler confirms the delete prompt that the Delete action opens.
		when (guiDialog.class, dlg -> dlg.getButton (guiDialog.OK).doClick());
		run (Delete.UI_HOOK);
		assertEquals (List.of(), tagNames (read.get (0)));
		// Only blue goes; junction 2 keeps red.
		assertEquals (List.of ("red"), tagNames (read.get (2)));
		run (Undo.UI_HOOK_UNDO);
		assertEquals (List.of ("blue"), tagNames (read.get (0)));
		}
	}
