/*
 * Tests the View menu and the views stored in the model. One group checks cameras, Fit View, the
 * show filters and labels. Another covers views: New View, Save and Show Viewpoint, Set Active,
 * Duplicate View, and undo. Section boxes are checked for their fitted bounds, reset, the ribbon
 * and enabling, with the number of clipping planes showing whether the scene is cut. The last test
 * writes the model, reads it back, and checks that views, the active view and the enable flag
 * survive.
 */
package evdator.feature.views;

import static evdator.JobKit.*;
import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Path;
import java.util.List;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import thunderheadeng.geometry.AABox;
import thunderheadeng.gui.guiUnitDoubleField;
import thunderheadeng.scene3d.nativebuffered.CameraRecord;

import evdator.EvdatorApp;
import evdator.TestApp;
import evdator.actions.Open;
import evdator.actions.Undo;
import evdator.data.EvdatorData;
import evdator.io.EvdatorIO;
import evdator.mv.ModelView;

/** The View menu and the views kept in the model (viewpoints, section boxes). */
class ViewJobsTest
	{
	/**
	 * JUnit injects a temporary directory for each test.
	 */
	@TempDir Path d_dir;

	/**
	 * Calls lookAt on the perspective camera on the event thread with the given point, the origin
	 * and +z, so each test can give the camera a known state.
	 */
	static void aim (ModelView mv, double x, double y, double z)
		{
		TestApp.onEdt (() -> mv.getCamera (ModelView.PERSPECTIVE).lookAt (new Point3d (x, y, z), new Point3d(), new Vector3d (0, 0, 1)));
		}

	/**
	 * The bounds Reset Section Box is expected to produce, finalized from the scene bounds the
	 * same way.
	 */
	static AABox modelBox (EvdatorApp app)
		{
		return SectionBox.finalizeSectionBounds (app.getModelView().getDisplayManager().getModelSceneBounds (false, true));
		}

	/**
	 * A section box that cuts the scene gives 6 planes; none gives 0.
	 */
	static int clipPlanes (EvdatorApp app)
		{
		return app.getModelView().getDisplayManager().getClippingManager().getSectionBoxHull().getPlanes().size();
		}

	@Test
	void viewMenuShowsEachCamera()
		{
		ModelView mv = TestApp.get().getModelView();
		// Indexed by the camera constants, so this relies on TOP, FRONT, SIDE and PERSPECTIVE
		// being 0 to 3 in this order.
		String[] names = { "Top", "Front", "Side", "3D" };
		for (int ix : new int[] { ModelView.TOP, ModelView.FRONT, ModelView.SIDE, ModelView.PERSPECTIVE })
			{
			menu ("View", names[ix]);
			assertSame (mv.getCamera (ix), mv.getMainView().getCamera(), names[ix]);
			assertTrue (menuItem ("View", names[ix]).isSelected(), names[ix]);
			}
		}

	@Test
	void fitViewAimsAtTheSelection()
		{
		EvdatorData md = TestApp.newModel();
		room (md, 0, 0, 10, 6);
		menu ("View", "3D");
		menu ("View", "Fit View");
		// The room is 10 by 6 and 3 high, so its centre is (5, 3, 1.5).
		assertEquals (new Point3d (5, 3, 1.5), TestApp.get().getModelView().getMainView().getCamera().getReference());
		}

	@Test
	void showFilterHidesAllObjectsOfItsType()
		{
		EvdatorData md = TestApp.newModel();
		ModelView mv = TestApp.get().getModelView();
		menu ("View", "Save Viewpoint");
		// Save Viewpoint with nothing selected writes to the active view.
		Viewpoint vp = md.getComponentData (ViewFeature.GUID).getActiveView().get (View.VIEWPOINT);
		assertTrue (mv.isVisible (vp));
		menu ("View", "Show Viewpoints");
		assertFalse (mv.isVisible (vp));
		assertFalse (menuItem ("View", "Show Viewpoints").isSelected());
		menu ("View", "Show Viewpoints");
		assertTrue (mv.isVisible (vp));
		}

	@Test
	void labelsItemHidesTheLabels()
		{
		// Label scenes are checked directly, as their visibility is what the menu item toggles.
		var scenes = TestApp.get().getModelView().getDisplayManager().labelScenes;
		menu ("View", "Labels");
		assertTrue (scenes.stream().noneMatch (s -> s.scene.isVisible()));
		menu ("View", "Labels");
		assertTrue (scenes.stream().allMatch (s -> s.scene.isVisible()));
		}

	@Test
	void newViewTakesTheCameraAndBecomesActive()
		{
		EvdatorApp app = TestApp.get();
		EvdatorData md = TestApp.newModel();
		room (md, 0, 0, 10, 6);
		ViewRoot root = md.getComponentData (ViewFeature.GUID);
		View def = root.getActiveView();
		// Empties the selection, which makes the active view the target of the View menu.
		select (md);
		menu ("View", "Add Section Box");
		aim (app.getModelView(), 1, 2, 3);
		select (md);
		menu ("View", "New View");
		View view = root.getActiveView();
		assertEquals ("View 1", view.getName());
		// The new view comes after the default view.
		assertEquals (List.of (def, view), List.copyOf (root.getMembers()));
		// The new view stores the current perspective camera.
		assertEquals (app.getModelView().getCamera (ModelView.PERSPECTIVE).capture(), view.get (View.VIEWPOINT).getViewpointState());
		// the section box of the view active before is copied
		assertNotSame (def.get (View.SECTION_BOX), view.get (View.SECTION_BOX));
		assertEquals (def.get (View.SECTION_BOX).get (SectionBox.BOUNDS), view.get (View.SECTION_BOX).get (SectionBox.BOUNDS));
		assertTrue (md.selection.isSelected (view));
		// A major undo removes the view and makes the default view active again.
		run (Undo.UI_HOOK_UNDO_MAJOR);
		assertEquals (List.of (def), List.copyOf (root.getMembers()));
		assertSame (def, root.getActiveView());
		}

	@Test
	void saveViewpointThenShowViewpoint()
		{
		EvdatorApp app = TestApp.get();
		room (TestApp.newModel(), 0, 0, 4, 3);
		// a room is selected: no view to save to
		assertFalse (menuItem ("View", "Save Viewpoint").isEnabled());
		// File > New empties the selection: the active view is the target again
		EvdatorData md = TestApp.newModel();
		ModelView mv = app.getModelView();
		View def = md.getComponentData (ViewFeature.GUID).getActiveView();
		aim (mv, 1, 2, 3);
		CameraRecord saved = mv.getCamera (ModelView.PERSPECTIVE).capture();
		menu ("View", "Save Viewpoint");
		assertEquals (saved, def.get (View.VIEWPOINT).getViewpointState());
		aim (mv, 9, 9, 9);
		menu ("View", "Top");
		menu ("View", "Show Viewpoint");
		// Show Viewpoint moves from the Top camera back to the 3D one.
		assertSame (mv.getCamera (ModelView.PERSPECTIVE), mv.getMainView().getCamera());
		assertEquals (saved, mv.getMainView().getCamera().capture());
		assertTrue (menuItem ("View", "3D").isSelected());
		}

	@Test
	void setActiveFromTheContextMenuShowsTheViewsViewpoint()
		{
		EvdatorApp app = TestApp.get();
		EvdatorData md = TestApp.newModel();
		room (md, 0, 0, 10, 6);
		ViewRoot root = md.getComponentData (ViewFeature.GUID);
		View def = root.getActiveView();
		aim (app.getModelView(), 1, 2, 3);
		select (md);
		menu ("View", "New View");
		menu ("View", "Add Section Box");
		// New View made view 1 active, so the box belongs to it and cuts the scene.
		assertEquals (6, clipPlanes (app));
		select (md, def);
		context ("Set Active");
		assertSame (def, root.getActiveView());
		// the default view has no viewpoint and no section box: the camera stays, nothing is cut
		assertEquals (0, clipPlanes (app));
		aim (app.getModelView(), 7, 7, 7);
		// View 1 is second in the view list.
		View view1 = (View) List.copyOf (root.getMembers()).get (1);
		select (md, view1);
		context ("Set Active");
		// Setting view 1 active restores its saved camera, replacing the aim to (7, 7, 7).
		assertEquals (view1.get (View.VIEWPOINT).getViewpointState(), app.getModelView().getCamera (ModelView.PERSPECTIVE).capture());
		assertEquals (6, clipPlanes (app));
		}

	@Test
	void addSectionBoxFitsTheModelAndCutsTheView()
		{
		EvdatorApp app = TestApp.get();
		EvdatorData md = TestApp.newModel();
		room (md, 0, 0, 10, 6);
		View view = md.getComponentData (ViewFeature.GUID).getActiveView();
		select (md);
		menu ("View", "Add Section Box");
		SectionBox sb = view.get (View.SECTION_BOX);
		// the room's bounds, 15 % larger
		AABox box = sb.get (SectionBox.BOUNDS);
		// The room spans 10 × 6 × 3; 15 % larger means 7.5 % more on each side, so 0.75, 0.45 and
		// 0.225 are added.
		assertTrue (box.getMin().epsilonEquals (new Point3d (-0.75, -0.45, -0.225), 1e-9) && box.getMax().epsilonEquals (new Point3d (10.75, 6.45, 3.225), 1e-9), box.toString());
		assertTrue (md.selection.isSelected (sb));
		assertEquals (6, clipPlanes (app));
		select (md);
		// Once the active view has a box, the item is disabled.
		assertFalse (menuItem ("View", "Add Section Box").isEnabled());
		// the box of an empty model is still a box
		TestApp.newModel();
		// md is read again below, so the new model is reached through the same object.
		select (md);
		menu ("View", "Add Section Box");
		box = md.getComponentData (ViewFeature.GUID).getActiveView().get (View.SECTION_BOX).get (SectionBox.BOUNDS);
		assertTrue (box.isValid());
		// 1.15 is an extent of 1 grown by 15 %.
		assertEquals (1.15, box.getWidth(), 1e-9);
		assertEquals (1.15, box.getHeight(), 1e-9);
		}

	@Test
	void resetSectionBoxGoesBackToTheModel()
		{
		EvdatorApp app = TestApp.get();
		EvdatorData md = TestApp.newModel();
		room (md, 0, 0, 10, 6);
		select (md);
		menu ("View", "Add Section Box");
		SectionBox sb = md.getComponentData (ViewFeature.GUID).getActiveView().get (View.SECTION_BOX);
		// Moves the box away from the model so the reset has something to undo.
		TestApp.onEdt (() -> sb.set (SectionBox.BOUNDS, new AABox (0, 0, 0, 1, 1, 1)));
		select (md);
		// Reset brings the box back to the model bounds, not to the 15 % larger box that Add made.
		menu ("View", "Reset Section Box");
		assertEquals (modelBox (app), sb.get (SectionBox.BOUNDS));
		}

	@Test
	void enableSectionBoxes()
		{
		EvdatorApp app = TestApp.get();
		EvdatorData md = TestApp.newModel();
		room (md, 0, 0, 10, 6);
		ViewRoot root = md.getComponentData (ViewFeature.GUID);
		select (md);
		menu ("View", "Add Section Box");
		// The item toggles: the first use turns boxes off and removes the cut.
		menu ("View", "Enable Section Boxes");
		assertFalse (root.get (ViewRoot.SECTION_BOXES_ENABLED));
		assertEquals (0, clipPlanes (app));
		menu ("View", "Enable Section Boxes");
		assertTrue (root.get (ViewRoot.SECTION_BOXES_ENABLED));
		assertEquals (6, clipPlanes (app));
		}

	@Test
	void sectionBoxRibbonEditsTheBoundsAndKeepsMinBelowMax()
		{
		EvdatorApp app = TestApp.get();
		EvdatorData md = TestApp.newModel();
		room (md, 0, 0, 10, 6);
		select (md);
		menu ("View", "Add Section Box");	// selects the new box: the ribbon shows its bounds
		SectionBox sb = md.getComponentData (ViewFeature.GUID).getActiveView().get (View.SECTION_BOX);
		// Lets the ribbon rebuild for the new selection before its fields are looked up.
		flush();
		// The first unit field in the bounds panel is min X.
		guiUnitDoubleField minX = TestApp.onEdt (() -> find (find (app.getMainFrame().getContentPane(), SectionBoxRibbon.AABoxBoundsPnl.class), guiUnitDoubleField.class));
		TestApp.onEdt (() -> type (minX, "2 m"));
		flush();
		assertEquals (2, sb.get (SectionBox.BOUNDS).getMinX(), 1e-9);
		// 50 m lies beyond max X (10.75), so min X is clamped to max X instead of passing it.
		TestApp.onEdt (() -> type (minX, "50 m"));
		flush();
		assertEquals (sb.get (SectionBox.BOUNDS).getMaxX(), sb.get (SectionBox.BOUNDS).getMinX(), 1e-9);
		}

	@Test
	void duplicateViewPutsACopyAfterIt()
		{
		EvdatorData md = TestApp.newModel();
		ViewRoot root = md.getComponentData (ViewFeature.GUID);
		View def = root.getActiveView();
		select (md);
		menu ("View", "Save Viewpoint");
		select (md, def);
		// The copy is placed after the original, named "Default 1", and becomes the only selected
		// object.
		context ("Duplicate View");
		List<?> views = List.copyOf (root.getMembers());
		assertEquals (2, views.size());
		View copy = (View) views.get (1);
		assertEquals ("Default 1", copy.getName());
		// The viewpoint is a separate object holding an equal camera state.
		assertNotSame (def.get (View.VIEWPOINT), copy.get (View.VIEWPOINT));
		assertEquals (def.get (View.VIEWPOINT).getViewpointState(), copy.get (View.VIEWPOINT).getViewpointState());
		assertTrue (md.selection.isSelected (copy) && !md.selection.isSelected (def));
		}

	@Test
	void viewsAreSavedWithTheModel() throws Exception
		{
		EvdatorApp app = TestApp.get();
		EvdatorData md = TestApp.newModel();
		room (md, 0, 0, 10, 6);
		aim (app.getModelView(), 1, 2, 3);
		select (md);
		menu ("View", "New View");
		menu ("View", "Add Section Box");
		menu ("View", "Enable Section Boxes");
		ViewRoot root = md.getComponentData (ViewFeature.GUID);
		CameraRecord cam = root.getActiveView().get (View.VIEWPOINT).getViewpointState();
		AABox box = root.getActiveView().get (View.SECTION_BOX).get (SectionBox.BOUNDS);
		File f = d_dir.resolve ("views.vnts").toFile();
		// Written on the event thread; returning null makes this lambda the value-returning form
		// of onEdt.
		TestApp.onEdt (() -> { EvdatorIO.writeModel (f.getPath(), md); return null; });
		TestApp.newModel();
		// Before reading, the new model has only its default view.
		assertEquals (1, md.getComponentData (ViewFeature.GUID).getMembers().size());
		assertTrue (TestApp.onEdt (() -> Open.open (app, md, f.getPath())));
		ViewRoot loaded = md.getComponentData (ViewFeature.GUID);
		assertEquals (List.of ("Default", "View 1"), loaded.getMembers().stream().map (v -> ((View) v).getName()).toList());
		assertEquals ("View 1", loaded.getActiveView().getName());
		assertEquals (cam, loaded.getActiveView().get (View.VIEWPOINT).getViewpointState());
		assertEquals (box, loaded.getActiveView().get (View.SECTION_BOX).get (SectionBox.BOUNDS));
		// The disabled state is stored in the file and reflected in the menu after reading.
		assertFalse (loaded.get (ViewRoot.SECTION_BOXES_ENABLED));
		assertFalse (menuItem ("View", "Enable Section Boxes").isSelected());
		// a new model has its section boxes enabled again
		TestApp.newModel();
		// A new model starts with section boxes enabled, whatever the previously opened file held.
		assertTrue (md.getComponentData (ViewFeature.GUID).get (ViewRoot.SECTION_BOXES_ENABLED));
		assertTrue (menuItem ("View", "Enable Section Boxes").isSelected());
		}
	}
