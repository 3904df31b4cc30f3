/*
 * Runs the File menu's actions on the one shared program from TestApp and checks the model, the
 * files written into a JUnit temporary folder, and the stored preferences. Before an action runs,
 * each test registers answers for the file chooser or option dialogs it will open, then awaits
 * them, so each dialog gets answered and its title can be checked. Where the result matters,
 * Open.open and procArgs are called directly on the event thread to see the boolean or File they
 * return. The test for older files builds a stream by hand, writing header values and the model
 * and then renaming class names inside the bytes.
 */
package evdator.actions;

import static evdator.JobKit.*;
import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JMenu;
import javax.swing.JOptionPane;
import javax.vecmath.Point3d;

import org.jscience.physics.units.SI;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import thunderheadeng.gui.guiDialog;
import thunderheadeng.units.UnitDouble;

import evdator.EvdatorApp;
import evdator.MerlinPrefs;
import evdator.TestApp;
import evdator.actions.importgeom.Import;
import evdator.actions.importgeom.ImportCAD;
import evdator.data.Composite;
import evdator.data.EvdatorData;
import evdator.data.ImportedGeom;
import evdator.data.schematics.geom.ISchematicRoom;
import evdator.data.schematics.geom.SchematicRoom;
import evdator.feature.flowpaths.FlowPath;
import evdator.feature.flowpaths.FlowPathRoot;
import evdator.feature.flowpaths.FlowPathsFeature;
import evdator.feature.sourcesink.SourceSink;
import evdator.feature.sourcesink.SourceSinkElement;
import evdator.feature.sourcesink.SourceSinkFeature;
import evdator.feature.sourcesink.SourceSinkRoot;
import evdator.feature.species.Species;
import evdator.io.EvdatorIO;

/** The File menu's jobs, run as the user runs them. */
class FileJobsTest
	{
	/**
	 * JUnit gives each test a fresh temporary folder in this field and removes it afterwards;
	 * every file these tests write goes there.
	 */
	@TempDir Path d_dir;

	@Test
	void newAsksToSaveAModifiedModel()
		{
		EvdatorData md = TestApp.newModel();
		room (md, 0, 0, 4, 3);
		// Drawing a room marks the model modified, and that flag is what makes New ask to save.
		assertTrue (md.modified);
		var asked = answerOption (JOptionPane.CANCEL_OPTION);
		run (New.UI_HOOK);
		assertEquals ("Save Changes", await (asked).title());
		assertEquals (1, md.floors.flatten (SchematicRoom.class).size(), "Cancel keeps the model");
		// No discards the changes: New then empties the model and clears the modified flag.
		asked = answerOption (JOptionPane.NO_OPTION);
		run (New.UI_HOOK);
		await (asked);
		assertTrue (md.floors.flatten (SchematicRoom.class).isEmpty());
		assertFalse (md.modified);
		assertEquals (1, md.floors.getMembers().size(), "a new model has its first level");
		}

	@Test
	void saveAsThenOpenRestoresTheModel()
		{
		EvdatorData md = TestApp.newModel();
		SchematicRoom r = room (md, 0, 0, 4, 3);
		TestApp.onEdt (() -> r.set (ISchematicRoom.HEIGHT, new UnitDouble (2.5, SI.METER)));
		FlowPath fp = flowPath (md, new Point3d (2, 1, 1), EAST);
		SourceSink src = source (md, r, "CO2");
		TestApp.onEdt (() -> src.get (SourceSink.ELEMENT).get (SourceSinkElement.SPECIES).set (Species.MOLAR_MASS, new UnitDouble (0.044, SI.KILOGRAM.divide (SI.MOLE))));
		// Save As is handed the name without an extension; the file expected on disk is that name
		// with .vnts added.
		File f = d_dir.resolve ("model.vnts").toFile();
		var chosen = chooseFile (new File (d_dir.toFile(), "model"));
		run (SaveAs.UI_HOOK);
		await (chosen);
		assertTrue (f.isFile(), "the extension is added");
		assertEquals (f.getAbsolutePath(), md.filename);
		assertFalse (md.modified);
		// The main frame's title ends with ' - ' and the saved file's name.
		assertTrue (TestApp.get().getMainFrame().getTitle().endsWith (" - model.vnts"), TestApp.get().getMainFrame().getTitle());

		// newModel empties the same EvdatorData object, so md still refers to the program's model
		// afterwards.
		TestApp.newModel();
		assertTrue (md.floors.flatten (SchematicRoom.class).isEmpty());
		chosen = chooseFile (f);
		run (Open.UI_HOOK);
		await (chosen);
		assertEquals (f.getAbsolutePath(), md.filename);
		assertFalse (md.modified);
		List<SchematicRoom> rooms = new ArrayList<> (md.floors.flatten (SchematicRoom.class));
		assertEquals (1, rooms.size());
		SchematicRoom r2 = rooms.get (0);
		assertEquals ("Zone 01", r2.getName());
		// 12 m² is the area of the 4 x 3 room, read back from the file.
		assertEquals (12.0, r2.get (ISchematicRoom.AREA).get (SI.METER.pow (2)), 1e-9);
		assertEquals (2.5, r2.get (ISchematicRoom.HEIGHT).get (SI.METER), 1e-9);
		FlowPathRoot fpr = md.getComponentData (FlowPathsFeature.GUID);
		FlowPath fp2 = fpr.flatten (FlowPath.class).iterator().next();
		assertEquals (fp.getName(), fp2.getName());
		// assertSame against the reopened room r2 shows that the flow path's start and the
		// source's room point at the room that was read back, not at the old r.
		assertSame (r2, fp2.get (FlowPath.START_COMP));
		assertEquals (fp.get (FlowPath.FLOW_ELEMENT).getName(), fp2.get (FlowPath.FLOW_ELEMENT).getName());
		SourceSinkRoot ssr = md.getComponentData (SourceSinkFeature.GUID);
		SourceSink src2 = ssr.flatten (SourceSink.class).iterator().next();
		Species sp2 = src2.get (SourceSink.ELEMENT).get (SourceSinkElement.SPECIES);
		assertEquals ("CO2", sp2.getName());
		assertEquals (0.044, sp2.get (Species.MOLAR_MASS).get (SI.KILOGRAM.divide (SI.MOLE)), 1e-12);
		assertSame (r2, src2.get (SourceSink.ROOM));
		}
	
	@Test
	void openErrorsLeaveTheModelAsItWas() throws Exception
		{
		EvdatorData md = TestApp.newModel();
		room (md, 0, 0, 4, 3);
		File junk = d_dir.resolve ("junk.vnts").toFile();
		Files.writeString (junk.toPath(), "not a model");
		File missing = d_dir.resolve ("missing.vnts").toFile();
		// Text that is not a model and a path with no file behind it both make open return false
		// after an 'Open Model' message, and the room drawn before stays in the model.
		for (File f : new File[] {junk, missing})
			{
			var shown = answerOption (JOptionPane.OK_OPTION);
			assertFalse (TestApp.onEdt (() -> Open.open (TestApp.get(), md, f.getPath())));
			Shown told = await (shown);
			assertEquals ("Open Model", told.title());
			assertTrue (told.text().contains ("could not be opened"), told.text());
			assertEquals (1, md.floors.flatten (SchematicRoom.class).size());
			}
		// a file written by a newer version: the user is asked first
		File newer = d_dir.resolve ("newer.vnts").toFile();
		// Writes the current model so that its bytes can be changed below.
		TestApp.onEdt (() -> { EvdatorIO.writeModel (newer.getPath(), md); return null; });
		byte[] b = Files.readAllBytes (newer.toPath());
		b[7] = (byte) 0xFF; // the version number after the stream header
		Files.write (newer.toPath(), b);
		// No declines the newer file, so open returns false.
		var asked = answerOption (JOptionPane.NO_OPTION);
		assertFalse (TestApp.onEdt (() -> Open.open (TestApp.get(), md, newer.getPath())));
		assertEquals ("Newer Evdator File", await (asked).title());
		}

	@Test
	void saveFailureKeepsTheModelModified()
		{
		EvdatorData md = TestApp.newModel();
		room (md, 0, 0, 4, 3);
		md.filename = d_dir.toFile().getAbsolutePath(); // a folder cannot be written as a file
		var shown = answerOption (JOptionPane.OK_OPTION);
		run (Save.UI_HOOK);
		// The failed save shows a 'Save Model' message and leaves md.modified set, so the changes
		// are still flagged as unsaved.
		assertEquals ("Save Model", await (shown).title());
		assertTrue (md.modified);
		}

	@Test
	void recentFilesMenuOpensAFileAgain() throws Exception
		{
		EvdatorData md = TestApp.newModel();
		room (md, 0, 0, 4, 3);
		File f = d_dir.resolve ("recent.vnts").toFile();
		var chosen = chooseFile (f);
		run (Save.UI_HOOK); // no file yet: Save asks for one
		await (chosen);
		TestApp.newModel();
		JMenu recent = TestApp.onEdt (() -> recentMenu());
		// The first recent entry reads '1 ' followed by the absolute path of the file that was
		// just saved.
		assertEquals ("1 " + f.getAbsolutePath(), recent.getItem (0).getText());
		// Clicking the entry opens that file into the same model object.
		TestApp.onEdt (() -> recent.getItem (0).doClick());
		flush();
		assertEquals (f.getAbsolutePath(), md.filename);
		assertEquals (1, md.floors.flatten (SchematicRoom.class).size());
		// a file that went away is dropped from the list
		TestApp.newModel();
		// The file is deleted after it entered the list, so clicking its entry brings a warning,
		// answered with OK.
		Files.delete (f.toPath());
		var warned = answerOption (JOptionPane.OK_OPTION);
		TestApp.onEdt (() -> recent.getItem (0).doClick());
		await (warned);
		// Passes when the list is empty or when its first entry no longer names the deleted file.
		assertTrue (TestApp.onEdt (() -> recentMenu().getItemCount() == 0 || !recentMenu().getItem (0).getText().endsWith (f.getAbsolutePath())));
		}

	private static JMenu recentMenu()
		{
		// The Recent Files item under File is a submenu; the cast fails if it turns into a plain
		// item.
		return (JMenu) menuItem ("File", "Recent Files");
		}

	@Test
	void commandLineFileIsTheOneOpened() throws Exception
		{
		EvdatorApp app = TestApp.get();
		File f = d_dir.resolve ("arg.vnts").toFile();
		// The file holds only 'x': the test checks which File procArgs returns, not that it opens
		// as a model.
		Files.writeString (f.toPath(), "x");
		// '-sz800x600' gives the main frame a width of 800, and the trailing '-x' does not change
		// which File is returned.
		assertEquals (f, TestApp.onEdt (() -> app.procArgs (new String[] {"-sz800x600", f.getPath(), "-x"})));
		assertEquals (800, app.getMainFrame().getWidth());
		// a size without its height is only reported: the file still opens
		assertEquals (f, TestApp.onEdt (() -> app.procArgs (new String[] {"-sz800", f.getPath()})));
		// A path to a file that does not exist makes procArgs return null.
		assertNull (TestApp.onEdt (() -> app.procArgs (new String[] {d_dir.resolve ("none.vnts").toString()})));
		}

	@Test
	void importReadsObjPartsIntoImportedGeometry() throws Exception
		{
		EvdatorData md = TestApp.newModel();
		File obj = d_dir.resolve ("shapes.obj").toFile();
		// Five vertices and two named objects: 'floor' is a quad on vertices 1 to 4 and 'wall' a
		// triangle on vertices 1, 2 and 5.
		Files.writeString (obj.toPath(), """
			v 0 0 0
			v 1 0 0
			v 1 1 0
			v 0 1 0
			v 0 0 1
			o floor
			f 1 2 3 4
			o wall
			f 1 2 5
			""");
		var chosen = chooseFile (obj);
		run (Import.UI_HOOK);
		await (chosen);
		// Each OBJ object becomes an ImportedGeom with its name, and both sit under a node named
		// after the file without its extension.
		List<ImportedGeom> parts = new ArrayList<> (md.sceneGeom.getDeepMembers (ImportedGeom.class));
		assertEquals (List.of ("floor", "wall"), parts.stream().map (ImportedGeom::getName).toList());
		assertEquals ("shapes", ((Composite<?>) md.hierarchy.getParent (parts.get (0))).getName());
		run (Undo.UI_HOOK_UNDO);
		assertTrue (md.sceneGeom.getDeepMembers (ImportedGeom.class).isEmpty(), "import is one undo step");
		}

	@Test
	void exportObjWritesTheRoomFaces() throws Exception
		{
		EvdatorData md = TestApp.newModel();
		room (md, 0, 0, 4, 3);
		File f = d_dir.resolve ("out.obj").toFile();
		// Export is handed 'out', and the file expected on disk is out.obj.
		var chosen = chooseFile (new File (d_dir.toFile(), "out"));
		run (ExportObj.UI_HOOK);
		await (chosen);
		List<String> lines = Files.readAllLines (f.toPath());
		// The room's name 'Zone 01' appears in the object line with its space turned into an
		// underscore.
		assertTrue (lines.contains ("o Zone_01"), lines.toString());
		assertTrue (lines.stream().filter (l -> l.startsWith ("f ")).count() >= 2);
		// the vertices span the room: 4 x 3 at its level, up to its height
		double[] max = new double[3];
		for (String l : lines)
			if (l.startsWith ("v "))
				for (int i = 0; i < 3; i++)
					max[i] = Math.max (max[i], Double.parseDouble (l.split (" ")[i + 1]));
		assertArrayEquals (new double[] {4, 3, md.activeFloor().getDefaultHeight().get (SI.METER)}, max, 1e-6);
		// Reading the written file back with ImportCAD gives a first part named Zone_01.
		assertEquals ("Zone_01", ImportCAD.read (f).get (0).getName(), "the file imports again");
		}

	@Test
	void olderFileIsReadThroughTheLegacyReaders() throws Exception
		{
		// a model as version 222 wrote it: its views were cameras, kept in a camera list
		EvdatorData md = TestApp.newModel();
		// A camera list holding one camera named Front is made from the v222 classes and placed in
		// the model's private cameras field by reflection.
		evdator.legacy.v222.data.camera.CameraList cams = new evdator.legacy.v222.data.camera.CameraList ("Cameras");
		evdator.legacy.v222.data.camera.Camera front = new evdator.legacy.v222.data.camera.Camera();
		front.setName ("Front");
		cams.add (front);
		java.lang.reflect.Field field = EvdatorData.class.getDeclaredField ("cameras");
		field.setAccessible (true);
		field.set (md, cams);
		java.io.ByteArrayOutputStream bytes = new java.io.ByteArrayOutputStream();
		try (java.io.ObjectOutputStream out = new java.io.ObjectOutputStream (bytes))
			{
			// The header goes out in this order: the 222 version number, the TECI version and a
			// version string, and after them the model itself.
			out.writeInt (EvdatorIO.Version.VER_222.num);
			out.writeInt (EvdatorIO.TECI_VERSION);
			out.writeObject ("2019.1");
			TestApp.onEdt (() -> { out.writeObject (md); return null; });
			}
		// The field is cleared again so the live model does not keep the camera list.
		field.set (md, null);
		byte[] b = bytes.toByteArray();
		// Both class names are rewritten in the bytes from the evdator.legacy.v222.data.camera
		// package to evdator.data.camera before the file is written.
		for (String name : new String[] {"CameraList", "Camera"})
			b = rename (b, "evdator.legacy.v222.data.camera." + name, "evdator.data.camera." + name);
		File f = d_dir.resolve ("old.vnts").toFile();
		Files.write (f.toPath(), b);
		TestApp.newModel();
		assertTrue (TestApp.onEdt (() -> Open.open (TestApp.get(), md, f.getPath())));
		// After opening, a view named Front is found among the model's views, and the model is
		// flagged modified.
		evdator.feature.views.ViewRoot views = md.getComponentData (evdator.feature.views.ViewFeature.GUID);
		assertTrue (views.flatten (evdator.feature.views.View.class).stream().anyMatch (v -> v.getName().equals ("Front")));
		assertTrue (md.modified, "the model was updated from the old file");
		}

	/** bytes with the class name from (as the stream writes names: length, then the text) renamed to. */
	private static byte[] rename (byte[] b, String from, String to)
		{
		java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
		byte[] f = utf (from);
		// Scans b and, wherever the length-prefixed from starts, writes the length-prefixed to
		// instead and skips past the match; every other byte is copied as it is. Near the end,
		// Math.min keeps the range inside b, and a shorter range never equals f.
		for (int i = 0; i < b.length; i++)
			if (java.util.Arrays.equals (b, i, Math.min (b.length, i + f.length), f, 0, f.length))
				{
				out.writeBytes (utf (to));
				i += f.length - 1;
				}
			else
				out.write (b[i]);
		return out.toByteArray();
		}

	private static byte[] utf (String s)
		{
		// Gives s as two big-endian length bytes and then its UTF-8 bytes, which is how the stream
		// writes a class name; for 'Camera' that is 0, 6 and the six letters. The length must stay
		// under 65536 for two bytes to hold it.
		byte[] t = s.getBytes (java.nio.charset.StandardCharsets.UTF_8);
		byte[] r = new byte[t.length + 2];
		r[0] = (byte) (t.length >> 8);
		r[1] = (byte) t.length;
		System.arraycopy (t, 0, r, 2, t.length);
		return r;
		}

	@Test
	void screenshotWritesThePictureOfTheView() throws Exception
		{
		TestApp.newModel();
		java.awt.Component view = TestApp.get().getModelView().getMainPanel();
		// The view is set to 320 by 200, and the saved PNG must have exactly that size.
		TestApp.onEdt (() -> view.setSize (320, 200));
		File f = d_dir.resolve ("shot.png").toFile();
		// The name is handed over without an extension; the file expected on disk is shot.png.
		var chosen = chooseFile (new File (d_dir.toFile(), "shot"));
		run (Screenshot.UI_HOOK);
		await (chosen);
		java.awt.image.BufferedImage img = javax.imageio.ImageIO.read (f);
		assertEquals (320, img.getWidth());
		assertEquals (200, img.getHeight());
		// The absolute path of the last screenshot is kept in the preferences.
		assertEquals (f.getAbsolutePath(), MerlinPrefs.get (MerlinPrefs.LastScreenShotAbsoluteProp));
		}

	@Test
	void preferencesOkSavesThePreferenceFile() throws Exception
		{
		EvdatorApp app = TestApp.get();
		// Holds the backup option's value from before, since clicking its box flips it.
		boolean before = MerlinPrefs.getBoolean (MerlinPrefs.BACKUP_BACKUPONOPEN);
		var done = when (d -> d instanceof evdator.gui.PreferencesDlg, d ->
			{
			for (javax.swing.JCheckBox cb : all (d, javax.swing.JCheckBox.class))
				if ("Create Backup on Open".equals (cb.getText()))
					cb.doClick();
			// a label font size typed into its box (a slip first, then put right) instead of picked
			javax.swing.JComboBox<?> size = find (d, javax.swing.JComboBox.class, javax.swing.JComboBox::isEditable);
			leave ((javax.swing.JTextField) size.getEditor().getEditorComponent(), "1w");
			leave ((javax.swing.JTextField) size.getEditor().getEditorComponent(), "15");
			((guiDialog) d).getButton (guiDialog.OK).doClick();
			});
		run (EditPreferences.UI_HOOK);
		assertEquals ("Preferences", await (done).title());
		// Both the live preferences and the file that loadAppPreferences reads back hold 15 and
		// the flipped backup value, which shows OK wrote the preference file.
		assertEquals (15, MerlinPrefs.get (MerlinPrefs.LABEL_FONT_SIZE));
		assertEquals (15, EvdatorApp.loadAppPreferences().get (MerlinPrefs.LABEL_FONT_SIZE));
		assertEquals (!before, MerlinPrefs.getBoolean (MerlinPrefs.BACKUP_BACKUPONOPEN));
		assertEquals (!before, EvdatorApp.loadAppPreferences().get (MerlinPrefs.BACKUP_BACKUPONOPEN));
		}

	@Test
	void saveOutputLogWritesWhatTheProgramPrinted() throws Exception
		{
		TestApp.get();
		// The marker is printed after the program is up, and the saved log must contain it.
		System.out.println ("output-log-marker");
		File f = d_dir.resolve ("log.txt").toFile();
		var chosen = chooseFile (f);
		run (SaveOutputLogAction.UI_HOOK);
		await (chosen);
		assertTrue (Files.readString (f.toPath()).contains ("output-log-marker"));
		}

	@Test
	void exitAsksToSaveAndCancelKeepsTheProgram() throws Exception
		{
		EvdatorApp app = TestApp.get();
		EvdatorData md = TestApp.newModel();
		room (md, 0, 0, 4, 3);
		// The recent-files preference is removed first, so finding it afterwards shows that Exit
		// stored it even though Cancel kept the program running.
		app.getPrefs().remove (RecentFilesAction.RECENT_FILES);
		var asked = answerOption (JOptionPane.CANCEL_OPTION);
		run (Exit.UI_HOOK);
		assertEquals ("Save Changes", await (asked).title());
		assertTrue (md.modified);
		assertEquals (1, md.floors.flatten (SchematicRoom.class).size());
		// quitting stores the recent files; the preferences are written before the program ends
		assertTrue (app.getPrefs().isDefined (RecentFilesAction.RECENT_FILES));
		// savePreferences runs on the event thread; the value loaded back from the preference file
		// then equals the one held in memory.
		TestApp.onEdt (app::savePreferences);
		assertEquals (app.getPrefs().get (RecentFilesAction.RECENT_FILES), EvdatorApp.loadAppPreferences().get (RecentFilesAction.RECENT_FILES));
		}
	}
