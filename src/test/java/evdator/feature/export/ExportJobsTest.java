/*
 * Checks the File > Export commands, each built only when its system property is set. exportItem
 * first asserts that the feature adds no menu item without the flag. It then builds the feature
 * with the property set and clears it in a finally block. The single item is collected by building
 * a file/export menu tree and walking it. Each test answers the file chooser with a path in a
 * temporary folder and runs the item on the event thread. It then reads the written file, or,
 * after a cancel, checks that no file exists.
 */
package evdator.feature.export;

import static evdator.JobKit.*;
import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JMenuItem;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import thunderheadeng.util.GroupedSequence;

import evdator.TestApp;
import evdator.actions.UIHook;
import evdator.data.EvdatorData;
import evdator.feature.Feature;
import evdator.feature.comps.IAppMenuItem;

/** File > Export, each behind its flag: the project file on its own, and the IFC file. */
class ExportJobsTest
	{
	/**
	 * JUnit fills this with a new temporary folder for each test.
	 */
	@TempDir Path d_dir;

	/** The File > Export entry of the export feature built with the flag set (none without it). */
	private static Runnable exportItem (String flag)
		{
		// Checked before the property is set, so a flag left set elsewhere would fail here.
		assertTrue (ExportFeature.create().getComponents (IAppMenuItem.class).isEmpty(), "off without the flag");
		System.setProperty (flag, "true");
		Feature f;
		try
			{
			// The property has to be read while the feature is created, since it is cleared right
			// after.
			f = ExportFeature.create();
			}
		finally
			{
			System.clearProperty (flag);
			}
		// Builds only the file and export groups the feature's items attach to.
		GroupedSequence root = new GroupedSequence ("", 0, null);
		root.add ("file", 0, null).add ("export", 0, null);
		f.getComponents (IAppMenuItem.class).forEach (m -> m.addMenuItems (root));
		List<Runnable> items = new ArrayList<>();
		root.traverse (t ->
			{
			// Entries are either UIHook actions or Swing menu items, both wrapped as Runnables;
			// other nodes, such as the groups, are skipped.
			if (t.current.data instanceof UIHook h)
				items.add (() -> h.actionPerformed (null));
			else if (t.current.data instanceof JMenuItem mi)
				items.add (mi::doClick);
			});
		assertEquals (1, items.size());
		return items.get (0);
		}

	@Test
	void exportProjectFileWritesTheModel() throws Exception
		{
		EvdatorData md = TestApp.newModel();
		twoRooms (md);
		Runnable item = exportItem ("evdator.export.prj.enable");
		File out = d_dir.resolve ("exported.prj").toFile();
		// The chooser answer is registered before the item runs so it catches the dialog.
		var chosen = chooseFile (out);
		TestApp.onEdt (item);
		await (chosen);
		List<String> lines = Files.readAllLines (out.toPath());
		// Lines starting with ! are skipped; the first other line must start with PRJ.
		assertTrue (lines.stream().filter (l -> !l.startsWith ("!")).findFirst().orElseThrow().startsWith ("PRJ"));
		String text = String.join ("\n", lines);
		for (String s : List.of ("name=Zone 01", "name=Zone 02", "vntsDesc=flowpath 1", "vntsDesc=flowpath 3"))
			assertTrue (text.contains (s), s + " in\n" + text);
		}

	@Test
	void exportIfcWritesASlabPerObject() throws Exception
		{
		EvdatorData md = TestApp.newModel();
		twoRooms (md);
		Runnable item = exportItem ("export.ifc.enable");
		File out = d_dir.resolve ("model.ifc").toFile();
		var chosen = chooseFile (out);
		TestApp.onEdt (item);
		await (chosen);
		String text = Files.readString (out.toPath());
		// ISO-10303-21 is the STEP text header that IFC files begin with.
		assertTrue (text.startsWith ("ISO-10303-21;"), text);
		assertTrue (text.contains ("'Zone 01'") && text.contains ("'Zone 02'"), text);
		}

	@Test
	void cancelledIfcExportWritesNoFile() throws Exception
		{
		EvdatorData md = TestApp.newModel();
		twoRooms (md);
		Runnable item = exportItem ("export.ifc.enable");
		File out = d_dir.resolve ("cancelled.ifc").toFile();
		var chosen = chooseFile (out);
		// The write lock held until Cancel is pressed keeps the export from starting before it.
		EvdatorData.WriteLock[] held = new EvdatorData.WriteLock[1];
		var cancelled = when (d -> "Writing IFC File".equals (d.getTitle()), d ->
			{
			button (d, "Cancel").doClick (0);
			held[0].close();
			});
		TestApp.onEdt (() ->
			{
			// Taken just before the item runs, on the same event-thread call.
			held[0] = md.lockWrite();
			item.run();
			});
		await (chosen);
		await (cancelled);
		assertFalse (out.exists());
		}
	}
