/*
 * Tests the Model menu and the commands for imported geometry: the materials dialog, background
 * images, OBJ import, background rectangles, merging, texture-coordinate removal, simplification
 * and zone generation. importObj writes OBJ text to a file in the per-test temporary folder,
 * queues that file for the next file chooser, then runs the Import action on the event thread. box
 * builds an OBJ box with eight vertices and six quads, with vertex numbers offset by base so
 * several boxes can share one file. imported lists every imported object in the scene. Most tests
 * arm their dialog handlers with answer before running the menu item or button that opens the
 * dialog.
 */
package evdator.actions;

import static evdator.JobKit.*;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Set;
import java.util.function.Function;

import javax.imageio.ImageIO;
import javax.vecmath.Point2d;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JTextField;

import org.jscience.physics.units.SI;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import thunderheadeng.geometry.objs.GeomUtil;
import thunderheadeng.geometry.objs.IPolygon;
import thunderheadeng.geometry.objs.elem.ElementMesh;
import thunderheadeng.geometry.objs.elem.Elements;

import evdator.JobKit;
import evdator.TestApp;
import evdator.data.EvdatorData;
import evdator.data.ImportType;
import evdator.data.ImportedGeom;
import evdator.data.image.BGImage;
import evdator.data.material.Material;
import evdator.data.schematics.geom.SchematicRoom;
import evdator.feature.comps.ITool;
import evdator.gui.MaterialBtn;
import evdator.mv.gui.FloorExtractor3DPanel;
import evdator.gui.MerlinUDF;

/** The Model menu and the imported-geometry jobs. */
class ModelMenuJobsTest
	{
	@AfterEach
	void noTool()
		{
		// Clears any tool left active by drawing or the Extract Floor tool.
		JobKit.noTool();
		}

	/**
	 * JUnit makes a fresh folder for each test and removes it afterwards.
	 */
	@TempDir
	Path d_dir;

	/** File > Import... of an OBJ file holding the given text; the imported objects end up selected. */
	File importObj (String name, String obj) throws IOException
		{
		File f = d_dir.resolve (name).toFile();
		Files.writeString (f.toPath(), obj);
		// The file is queued before Import runs, so the import's file chooser returns it.
		chooseFile (f);
		TestApp.onEdt (() -> evdator.actions.importgeom.Import.UI_HOOK.actionPerformed (null));
		return f;
		}

	/** An axis-aligned box from (x0, y0, z0) to (x1, y1, z1), as an OBJ object. */
	static String box (String name, int base, double x0, double y0, double z0, double x1, double y1, double z1)
		{
		StringBuilder s = new StringBuilder ("o " + name + "\n");
		// Bit 0 of i picks x, bit 1 picks y and bit 2 picks z: i = 5 (binary 101) writes (x1, y0,
		// z1). OBJ vertex numbers start at 1, so vertex i is number i + 1.
		for (int i = 0; i < 8; i++)
			s.append ("v ").append ((i & 1) == 0 ? x0 : x1).append (' ').append ((i & 2) == 0 ? y0 : y1).append (' ').append ((i & 4) == 0 ? z0 : z1).append ('\n');
		// Each row is one side, given by 1-based vertex numbers: { 1, 3, 4, 2 } is vertices 0, 2,
		// 3 and 1, all at z0, so it is the bottom, and { 5, 6, 8, 7 } is the top at z1.
		int[][] faces = { { 1, 3, 4, 2 }, { 5, 6, 8, 7 }, { 1, 2, 6, 5 }, { 3, 7, 8, 4 }, { 1, 5, 7, 3 }, { 2, 4, 8, 6 } };
		for (int[] f : faces)
			s.append ("f ").append (f[0] + base).append (' ').append (f[1] + base).append (' ').append (f[2] + base).append (' ').append (f[3] + base).append ('\n');
		return s.toString();
		}

	static List<ImportedGeom> imported (EvdatorData md)
		{
		return List.copyOf (md.sceneGeom.getDeepMembers (ImportedGeom.class));
		}

	@Test
	void materialsDialogAndSelectByMaterial() throws IOException
		{
		EvdatorData md = TestApp.newModel();
		// the material library scan of the start-up finish step (which tests do not run)
		TestApp.onEdt (() -> md.materials.scan());
		File png = d_dir.resolve ("speckle.png").toFile();
		ImageIO.write (new BufferedImage (8, 8, BufferedImage.TYPE_INT_RGB), "png", png);
		answer ("Materials", d ->
			{
			// The Input handler is armed before New... is clicked and names the new material
			// Brick.
			answer ("Input", in ->
				{
				all (in, JTextField.class).get (0).setText ("Brick");
				}, "OK");
			button (d, "New...").doClick (0);
			// The picture is queued before Import... is clicked; the material that comes from it
			// is named after the file, "speckle".
			chooseFile (png);
			button (d, "Import...").doClick (0);
			}, "OK");
		menu ("Model", "Materials...");
		Material brick = md.materials.getMembers (Material.class).stream().filter (m -> m.getName().equals ("Brick")).findFirst().orElseThrow();
		Material speckle = md.materials.getMembers (Material.class).stream().filter (m -> m.getName().equals ("speckle")).findFirst().orElseThrow();
		// The expected copy sits in the textures folder of the library under the application data
		// folder.
		File copy = new File (md.materials.getTexDir (new File (TestApp.get().getAppDataDir())), "speckle.png");
		assertTrue (copy.isFile(), "the picture is copied into the library's textures folder");
		assertEquals (copy.getAbsolutePath(), speckle.getImages().get (0).getFilename(), "the material uses the copy");
		rect ("New Room", 0, 0, 1, 1);
		rect ("New Room", 2, 0, 3, 1);
		rect ("New Room", 4, 0, 5, 1);
		List<SchematicRoom> rooms = rooms (md);
		JobKit.noTool();
		for (Material m : List.of (brick, speckle))
			{
			// Brick goes on the first two rooms and speckle on the third.
			select (md, m == brick ? new Object[] { rooms.get (0), rooms.get (1) } : new Object[] { rooms.get (2) });
			// The ribbon's material button opens the Materials dialog, whose handler selects m in
			// the list; the loop needs one pass per material.
			MaterialBtn btn = await (() -> all (TestApp.get().getModelView().getMainPanel(), MaterialBtn.class).stream().findFirst());
			answer ("Materials", d -> all (d, JList.class).get (0).setSelectedValue (m, false), "OK");
			TestApp.onEdt (() -> btn.doClick (0));
			flush();
			}
		select (md, rooms.get (0));
		context ("Select by Material");
		// Select by Material, run from the first room, selects only the rooms that share its
		// material, Brick.
		assertEquals (Set.of (rooms.get (0), rooms.get (1)), md.selection.getSelected (Object.class));
		// Remove Unused takes only materials local to the model: those an opened model brings that the library lacks
		String path = d_dir.resolve ("model.vnts").toString();
		// The model is saved under the temporary folder, so it can be opened again below.
		TestApp.onEdt (() ->
			{
			md.filename = path;
			Save.UI_HOOK.actionPerformed (null);
			});
		// The copied textures are deleted and the library rescanned, so speckle is in the saved
		// model but no longer in the library.
		for (File f : copy.getParentFile().listFiles())
			f.delete();
		TestApp.onEdt (() -> md.materials.scan());
		TestApp.newModel();
		// The saved model is opened into md, so speckle comes back as a material local to the
		// model.
		TestApp.onEdt (() -> assertTrue (Open.open (TestApp.get(), md, path)));
		// The third room is the only one using speckle; deleting it leaves speckle unused.
		select (md, rooms (md).get (2));
		answer ("Delete", d -> {}, "OK");
		run (Delete.UI_HOOK);
		answer ("Materials", d ->
			{
			// Remove Unused asks for confirmation; this handler is armed before the button is
			// clicked.
			answer ("Delete", x -> {}, "OK");
			button (d, "Remove Unused").doClick (0);
			}, "OK");
		menu ("Model", "Materials...");
		assertEquals (List.of ("Brick"), md.materials.getMembers (Material.class).stream().map (Material::getName).toList(), "the unused speckle goes, the rooms' Brick stays");
		}

	/** Materials > Import... of the very picture the installed library ships: the material uses the library's file. */
	@Test
	void importThePictureTheLibraryShips() throws IOException
		{
		EvdatorData md = TestApp.newModel();
		// A picture with the same name is placed in the installed library's textures folder before
		// the import.
		File lib = new File (TestApp.get().getInstallDir(), "lib");
		File shipped = new File (lib, "textures/stone.png");
		shipped.getParentFile().mkdirs();
		try
			{
			ImageIO.write (new BufferedImage (8, 8, BufferedImage.TYPE_INT_RGB), "png", shipped);
			File png = d_dir.resolve ("stone.png").toFile();
			ImageIO.write (new BufferedImage (8, 8, BufferedImage.TYPE_INT_RGB), "png", png);
			answer ("Materials", d ->
				{
				chooseFile (png);
				button (d, "Import...").doClick (0);
				}, "OK");
			menu ("Model", "Materials...");
			Material stone = md.materials.getMembers (Material.class).stream().filter (m -> m.getName().equals ("stone")).findFirst().orElseThrow();
			assertEquals (shipped.getAbsolutePath(), stone.getImages().get (0).getFilename(), "no second copy; the library's file is used");
			assertTrue (stone.getImages().get (0).isValid());
			}
		finally
			{
			// Only files named stone.* are removed from both folders. The folders are then
			// deleted, which only succeeds once they are empty.
			for (File tex : List.of (md.materials.getTexDir (new File (TestApp.get().getAppDataDir())), shipped.getParentFile()))
				for (File f : tex.listFiles ((dir, name) -> name.startsWith ("stone.")))
					f.delete();
			shipped.getParentFile().delete();
			lib.delete();
			}
		}

	@Test
	void newBackgroundImage() throws IOException
		{
		EvdatorData md = TestApp.newModel();
		File png = d_dir.resolve ("plan.png").toFile();
		ImageIO.write (new BufferedImage (40, 20, BufferedImage.TYPE_INT_RGB), "png", png);
		answer ("Background Image", d ->
			{
			chooseFile (png);
			// The picture is queued before Browse... is clicked, so the dialog picks it up.
			button (d, "Browse...").doClick (0);
			}, "OK");
		menu ("Model", "New Background Image...");
		List<BGImage> images = List.copyOf (md.sceneGeom.getDeepMembers (BGImage.class));
		assertEquals (1, images.size());
		assertEquals (png.getAbsolutePath(), images.get (0).getFilename());
		assertTrue (md.selection.isSelected (images.get (0)));
		}

	@Test
	void importedGeometryBackgroundRectangleMergeAndUV() throws IOException
		{
		EvdatorData md = TestApp.newModel();
		// every box side textured 0,0 1,0 1,1 0,1 round its four corners
		String boxes = (box ("a", 0, 0, 0, 0, 1, 1, 1) + box ("b", 8, 2, 0, 0, 3, 1, 1)).replaceAll ("(?m)^f (\\d+) (\\d+) (\\d+) (\\d+)$", "f $1/1 $2/2 $3/3 $4/4");
		// The four vt lines come before both objects, so both boxes' faces can refer to them by
		// numbers 1 to 4.
		importObj ("two.obj", "vt 0 0\nvt 1 0\nvt 1 1\nvt 0 1\n" + boxes);
		assertEquals (2, imported (md).size());
		// 36 corners means 6 sides, each as 2 triangles of 3 corners. A quad with texture
		// coordinates (0,0) (1,0) (1,1) (0,1) gives the triangles (0,0) (1,0) (1,1) and (0,0)
		// (1,1) (0,1), so the six-entry pattern repeats.
		Point2d[] corners = new Point2d[36];
		for (int i = 0; i < 36; i++)
			corners[i] = new Point2d (new double[][] { { 0, 0 }, { 1, 0 }, { 1, 1 }, { 0, 0 }, { 1, 1 }, { 0, 1 } }[i % 6]);
		Function<ImportedGeom, List<Object>> uvs = g ->
			{
			List<Object> r = new java.util.ArrayList<>();
			// One entry is collected per geometry node, whether that entry is a UV mesh or another
			// value.
			g.getGeom().flatIterator().forEachRemaining (n -> r.add (n.getLocalElements().get (Elements.UV)));
			return r;
			};
		for (ImportedGeom g : imported (md))
			assertEquals (List.of (new ElementMesh<> (ElementMesh.Mapping.PER_PRIM, corners, 3)), uvs.apply (g), "the UVs of each triangle corner");
		context ("Add Background Rectangle");
		ImportedGeom quad = (ImportedGeom) md.selection.getSelected (Object.class).iterator().next();
		assertEquals (ImportType.IGNORED, quad.getImportedType());
		// Box a spans x 0 to 1 and box b spans x 2 to 3, so a rectangle under both is 3 wide.
		assertEquals (3, quad.getBounds().getMaxX() - quad.getBounds().getMinX(), 1e-9, "under both objects");
		// Only the two boxes are selected for merging; the rectangle is left out.
		select (md, imported (md).stream().filter (g -> g != quad).toArray());
		context ("Merge Imported Geometry");
		// Two objects remain: the merged box object and the rectangle.
		assertEquals (2, imported (md).size(), "the two boxes became one object beside the rectangle");
		ImportedGeom merged = imported (md).stream().filter (g -> g != quad).findFirst().orElseThrow();
		assertEquals (3, merged.getBounds().getMaxX() - merged.getBounds().getMinX(), 1e-9);
		assertEquals (2, uvs.apply (merged).stream().filter (ElementMesh.class::isInstance).count(), "the parts keep their UVs");
		select (md, merged);
		context ("Remove Imported Texture Coordinates");
		assertTrue (uvs.apply (merged).stream().allMatch (uv -> uv == Elements.NO_UV), "no node keeps texture coordinates");
		// The two boxes had 12 triangles each, so 24 primitives show the shape was kept.
		assertEquals (24, merged.getGeom().getNumPrims (7), "the shape stays");
		}

	@Test
	void simplifyImportedGeometry() throws IOException
		{
		EvdatorData md = TestApp.newModel();
		importObj ("box.obj", box ("a", 0, 0, 0, 0, 1, 1, 1));
		ImportedGeom box = imported (md).get (0);
		// The six sides of the box arrive as 12 triangles.
		assertEquals (12, box.getGeom().getNumPrims (7), "each side comes in as two triangles");
		String[] report = new String[1];
		// Two handlers for the same title are armed in order: the first takes the settings dialog
		// with its defaults and the second records the first label of the result dialog.
		var settings = answer ("Simplify Geometry", d -> {}, "OK");
		var results = answer ("Simplify Geometry", d -> report[0] = all (d, JLabel.class).get (0).getText(), "OK");
		menu ("Model", "Simplify Imported Geometry...");
		answered (settings);
		answered (results);
		assertTrue (report[0].contains ("12 primitives reduced to 6"), report[0]);
		// After simplifying, the box must break down into six four-cornered polygons while its
		// height stays 1.
		List<IPolygon> sides = GeomUtil.explode (box.getGeom().flatten().getLocalGeom(), IPolygon.class);
		assertEquals (6, sides.size(), "one polygon per side");
		for (IPolygon side : sides)
			assertEquals (4, side.getLoops()[0].length, "a square");
		assertEquals (1, box.getBounds().getMaxZ() - box.getBounds().getMinZ(), 1e-9);
		// Undo is called on the event thread directly rather than through a menu.
		TestApp.onEdt (() -> Undo.UI_HOOK_UNDO.actionPerformed (null));
		flush();
		assertEquals (12, box.getGeom().getNumPrims (7), "Undo brings the triangles back");
		}

	/** Imported spaces become zones: all at once from the ribbon, or one floor from the Extract Floor tool. */
	@Test
	void generateModelAndExtractFloor() throws IOException
		{
		EvdatorData md = TestApp.newModel();
		importObj ("space.obj", box ("Kitchen", 0, 0, 0, 0, 4, 2, 2.5));
		ImportedGeom space = imported (md).get (0);
		TestApp.onEdt (() ->
			{
			// The import type is changed under the model's write lock; try-with-resources releases
			// the lock even if the call throws.
			try (EvdatorData.WriteLock lock = md.lockWrite())
				{
				space.setImportedType (ImportType.ROOM);
				}
			});
		// Clearing the selection shows the model's ribbon, and the wait lasts until its Generate
		// Model button is enabled.
		select (md);
		flush();
		await (() -> all (TestApp.get().getModelView().getMainPanel(), javax.swing.AbstractButton.class).stream()
			.filter (b -> "Generate Model".equals (b.getText()) && b.isEnabled()).findFirst()).doClick (0);
		List<SchematicRoom> rooms = rooms (md);
		assertEquals (1, rooms.size());
		assertEquals ("Kitchen", rooms.get (0).getName());
		// A room from a 4 by 2 by 2.5 m box has a volume of 20 cubic metres.
		assertEquals (20, rooms.get (0).getVolume().getValue (SI.METER.pow (3)), 1e-6);

		// The slab spans x 10 to 16 and y 0 to 5, with its top at z 0, so its top face is 6 × 5 =
		// 30 square metres.
		importObj ("slab.obj", box ("Slab", 0, 10, 0, -0.2, 16, 5, 0));
		ITool<?> tool = useTool ("Extract Floor");
		FloorExtractor3DPanel panel = (FloorExtractor3DPanel) tool.getPanel();
		List<MerlinUDF> loc = all (panel, MerlinUDF.class);
		TestApp.onEdt (() ->
			{
			// The location (12, 2, 0) lies on the slab's top face; the "enter" action commits what
			// was typed before Extract is pressed.
			loc.get (0).setText ("12");
			loc.get (1).setText ("2");
			loc.get (2).setText ("0");
			loc.get (0).getActionMap().get ("enter").actionPerformed (null);
			});
		press (panel, "Extract");
		assertEquals (2, rooms (md).size());
		SchematicRoom floor = rooms (md).stream().filter (r -> r != rooms.get (0)).findFirst().orElseThrow();
		assertEquals (30, floor.getArea().getValue (SI.METER.pow (2)), 1e-6, "the slab's top");
		}
	}
