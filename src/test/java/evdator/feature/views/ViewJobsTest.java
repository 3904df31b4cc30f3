package evdator.feature.views;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.io.File;
import java.nio.file.Path;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JPopupMenu;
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
import evdator.actions.ViewsTestKit;
import evdator.data.EvdatorData;
import evdator.io.EvdatorIO;
import evdator.mv.ModelView;

/** The View menu and the views kept in the model (viewpoints, section boxes). */
class ViewJobsTest
	{
	@TempDir Path d_dir;

	/** The item of the View menu (or its Show submenu) with that text. */
	static AbstractButton item (String text)
		{
		JMenuBar bar = TestApp.get().getMainFrame().getJMenuBar();
		for (int i = 0; i < bar.getMenuCount(); i++)
			if ("View".equals (bar.getMenu (i).getText()))
				return item (bar.getMenu (i), text);
		throw new AssertionError ("no View menu");
		}

	private static AbstractButton item (JMenu menu, String text)
		{
		for (Component c : menu.getMenuComponents())
			{
			if (c instanceof JMenu sub)
				{
				try { return item (sub, text); } catch (AssertionError e) { continue; }
				}
			if (c instanceof AbstractButton b && text.equals (b.getText()))
				return b;
			}
		throw new AssertionError ("no item " + text);
		}

	static void click (String text)
		{
		TestApp.onEdt (() -> item (text).doClick());
		ViewsTestKit.flush();
		}

	static void contextClick (String text)
		{
		TestApp.onEdt (() ->
			{
			JPopupMenu menu = TestApp.get().getContextMenu();
			ViewsTestKit.button (menu, text).doClick();
			});
		ViewsTestKit.flush();
		}

	static void select (EvdatorData md, Object... objs)
		{
		TestApp.onEdt (() -> md.selection.set (objs));
		ViewsTestKit.flush();
		}

	static void aim (ModelView mv, double x, double y, double z)
		{
		TestApp.onEdt (() -> mv.getCamera (ModelView.PERSPECTIVE).lookAt (new Point3d (x, y, z), new Point3d(), new Vector3d (0, 0, 1)));
		}

	static AABox modelBox (EvdatorApp app)
		{
		return SectionBox.finalizeSectionBounds (app.getModelView().getDisplayManager().getModelSceneBounds (false, true));
		}

	static int clipPlanes (EvdatorApp app)
		{
		return app.getModelView().getDisplayManager().getClippingManager().getSectionBoxHull().getPlanes().size();
		}

	@Test
	void viewMenuShowsEachCamera()
		{
		ModelView mv = TestApp.get().getModelView();
		String[] names = { "Top", "Front", "Side", "3D" };
		for (int ix : new int[] { ModelView.TOP, ModelView.FRONT, ModelView.SIDE, ModelView.PERSPECTIVE })
			{
			click (names[ix]);
			assertSame (mv.getCamera (ix), mv.getMainView().getCamera(), names[ix]);
			assertTrue (item (names[ix]).isSelected(), names[ix]);
			}
		}

	@Test
	void fitViewAimsAtTheSelection()
		{
		EvdatorData md = TestApp.newModel();
		ViewsTestKit.room (md, 0, 0, 10, 6);
		click ("3D");
		click ("Fit View");
		assertEquals (new Point3d (5, 3, 1.5), TestApp.get().getModelView().getMainView().getCamera().getReference());
		}

	@Test
	void showFilterHidesAllObjectsOfItsType()
		{
		EvdatorData md = TestApp.newModel();
		ModelView mv = TestApp.get().getModelView();
		click ("Save Viewpoint");
		Viewpoint vp = md.getComponentData (ViewFeature.GUID).getActiveView().get (View.VIEWPOINT);
		assertTrue (mv.isVisible (vp));
		click ("Show Viewpoints");
		assertFalse (mv.isVisible (vp));
		assertFalse (item ("Show Viewpoints").isSelected());
		click ("Show Viewpoints");
		assertTrue (mv.isVisible (vp));
		}

	@Test
	void labelsItemHidesTheLabels()
		{
		var scenes = TestApp.get().getModelView().getDisplayManager().labelScenes;
		click ("Labels");
		assertTrue (scenes.stream().noneMatch (s -> s.scene.isVisible()));
		click ("Labels");
		assertTrue (scenes.stream().allMatch (s -> s.scene.isVisible()));
		}

	@Test
	void newViewTakesTheCameraAndBecomesActive()
		{
		EvdatorApp app = TestApp.get();
		EvdatorData md = TestApp.newModel();
		ViewsTestKit.room (md, 0, 0, 10, 6);
		ViewRoot root = md.getComponentData (ViewFeature.GUID);
		View def = root.getActiveView();
		select (md);
		click ("Add Section Box");
		aim (app.getModelView(), 1, 2, 3);
		select (md);
		click ("New View");
		View view = root.getActiveView();
		assertEquals ("View 1", view.getName());
		assertEquals (List.of (def, view), List.copyOf (root.getMembers()));
		assertEquals (app.getModelView().getCamera (ModelView.PERSPECTIVE).capture(), view.get (View.VIEWPOINT).getViewpointState());
		// the section box of the view active before is copied
		assertNotSame (def.get (View.SECTION_BOX), view.get (View.SECTION_BOX));
		assertEquals (def.get (View.SECTION_BOX).get (SectionBox.BOUNDS), view.get (View.SECTION_BOX).get (SectionBox.BOUNDS));
		assertTrue (md.selection.isSelected (view));
		TestApp.onEdt (() -> Undo.UI_HOOK_UNDO_MAJOR.actionPerformed (null));
		assertEquals (List.of (def), List.copyOf (root.getMembers()));
		assertSame (def, root.getActiveView());
		}

	@Test
	void saveViewpointThenShowViewpoint()
		{
		EvdatorApp app = TestApp.get();
		ViewsTestKit.room (TestApp.newModel(), 0, 0, 4, 3);
		// a room is selected: no view to save to
		assertFalse (item ("Save Viewpoint").isEnabled());
		// File > New empties the selection: the active view is the target again
		EvdatorData md = TestApp.newModel();
		ModelView mv = app.getModelView();
		View def = md.getComponentData (ViewFeature.GUID).getActiveView();
		aim (mv, 1, 2, 3);
		CameraRecord saved = mv.getCamera (ModelView.PERSPECTIVE).capture();
		click ("Save Viewpoint");
		assertEquals (saved, def.get (View.VIEWPOINT).getViewpointState());
		aim (mv, 9, 9, 9);
		click ("Top");
		click ("Show Viewpoint");
		assertSame (mv.getCamera (ModelView.PERSPECTIVE), mv.getMainView().getCamera());
		assertEquals (saved, mv.getMainView().getCamera().capture());
		assertTrue (item ("3D").isSelected());
		}

	@Test
	void setActiveFromTheContextMenuShowsTheViewsViewpoint()
		{
		EvdatorApp app = TestApp.get();
		EvdatorData md = TestApp.newModel();
		ViewsTestKit.room (md, 0, 0, 10, 6);
		ViewRoot root = md.getComponentData (ViewFeature.GUID);
		View def = root.getActiveView();
		aim (app.getModelView(), 1, 2, 3);
		select (md);
		click ("New View");
		click ("Add Section Box");
		assertEquals (6, clipPlanes (app));
		select (md, def);
		contextClick ("Set Active");
		assertSame (def, root.getActiveView());
		// the default view has no viewpoint and no section box: the camera stays, nothing is cut
		assertEquals (0, clipPlanes (app));
		aim (app.getModelView(), 7, 7, 7);
		View view1 = (View) List.copyOf (root.getMembers()).get (1);
		select (md, view1);
		contextClick ("Set Active");
		assertEquals (view1.get (View.VIEWPOINT).getViewpointState(), app.getModelView().getCamera (ModelView.PERSPECTIVE).capture());
		assertEquals (6, clipPlanes (app));
		}

	@Test
	void addSectionBoxFitsTheModelAndCutsTheView()
		{
		EvdatorApp app = TestApp.get();
		EvdatorData md = TestApp.newModel();
		ViewsTestKit.room (md, 0, 0, 10, 6);
		View view = md.getComponentData (ViewFeature.GUID).getActiveView();
		select (md);
		click ("Add Section Box");
		SectionBox sb = view.get (View.SECTION_BOX);
		// the room's bounds, 15 % larger
		AABox box = sb.get (SectionBox.BOUNDS);
		assertTrue (box.getMin().epsilonEquals (new Point3d (-0.75, -0.45, -0.225), 1e-9) && box.getMax().epsilonEquals (new Point3d (10.75, 6.45, 3.225), 1e-9), box.toString());
		assertTrue (md.selection.isSelected (sb));
		assertEquals (6, clipPlanes (app));
		select (md);
		assertFalse (item ("Add Section Box").isEnabled());
		}

	@Test
	void sectionBoxOfAnEmptyModelIsStillABox()
		{
		EvdatorData md = TestApp.newModel();
		select (md);
		click ("Add Section Box");
		AABox box = md.getComponentData (ViewFeature.GUID).getActiveView().get (View.SECTION_BOX).get (SectionBox.BOUNDS);
		assertTrue (box.isValid());
		assertEquals (1.15, box.getWidth(), 1e-9);
		assertEquals (1.15, box.getHeight(), 1e-9);
		}

	@Test
	void resetSectionBoxGoesBackToTheModel()
		{
		EvdatorApp app = TestApp.get();
		EvdatorData md = TestApp.newModel();
		ViewsTestKit.room (md, 0, 0, 10, 6);
		select (md);
		click ("Add Section Box");
		SectionBox sb = md.getComponentData (ViewFeature.GUID).getActiveView().get (View.SECTION_BOX);
		TestApp.onEdt (() -> sb.set (SectionBox.BOUNDS, new AABox (0, 0, 0, 1, 1, 1)));
		select (md);
		click ("Reset Section Box");
		assertEquals (modelBox (app), sb.get (SectionBox.BOUNDS));
		}

	@Test
	void showAndEnableSectionBoxes()
		{
		EvdatorApp app = TestApp.get();
		EvdatorData md = TestApp.newModel();
		ViewsTestKit.room (md, 0, 0, 10, 6);
		ViewRoot root = md.getComponentData (ViewFeature.GUID);
		select (md);
		click ("Add Section Box");
		click ("Show Section Boxes");
		assertTrue (md.displayFilter.isFilteringAllOf (SectionBox.class));
		click ("Show Section Boxes");
		assertFalse (md.displayFilter.isFilteringAllOf (SectionBox.class));
		click ("Enable Section Boxes");
		assertFalse (root.get (ViewRoot.SECTION_BOXES_ENABLED));
		assertEquals (0, clipPlanes (app));
		click ("Enable Section Boxes");
		assertTrue (root.get (ViewRoot.SECTION_BOXES_ENABLED));
		assertEquals (6, clipPlanes (app));
		}

	@Test
	void sectionBoxRibbonEditsTheBoundsAndKeepsMinBelowMax()
		{
		EvdatorApp app = TestApp.get();
		EvdatorData md = TestApp.newModel();
		ViewsTestKit.room (md, 0, 0, 10, 6);
		select (md);
		click ("Add Section Box");	// selects the new box: the ribbon shows its bounds
		SectionBox sb = md.getComponentData (ViewFeature.GUID).getActiveView().get (View.SECTION_BOX);
		ViewsTestKit.flush();
		guiUnitDoubleField minX = TestApp.onEdt (() ->
			ViewsTestKit.find (ViewsTestKit.find (app.getMainFrame().getContentPane(), SectionBoxRibbon.AABoxBoundsPnl.class).get (0), guiUnitDoubleField.class).get (0));
		enter (minX, "2 m");
		assertEquals (2, sb.get (SectionBox.BOUNDS).getMinX(), 1e-9);
		enter (minX, "50 m");
		assertEquals (sb.get (SectionBox.BOUNDS).getMaxX(), sb.get (SectionBox.BOUNDS).getMinX(), 1e-9);
		}

	/** Types text in the field and presses Enter. */
	private static void enter (guiUnitDoubleField field, String text)
		{
		TestApp.onEdt (() ->
			{
			field.setText (text);
			Object key = field.getInputMap().get (javax.swing.KeyStroke.getKeyStroke ("ENTER"));
			field.getActionMap().get (key).actionPerformed (new ActionEvent (field, ActionEvent.ACTION_PERFORMED, null));
			});
		ViewsTestKit.flush();
		}

	@Test
	void duplicateViewPutsACopyAfterIt()
		{
		EvdatorData md = TestApp.newModel();
		ViewRoot root = md.getComponentData (ViewFeature.GUID);
		View def = root.getActiveView();
		select (md);
		click ("Save Viewpoint");
		select (md, def);
		contextClick ("Duplicate View");
		List<?> views = List.copyOf (root.getMembers());
		assertEquals (2, views.size());
		View copy = (View) views.get (1);
		assertEquals ("Default 1", copy.getName());
		assertNotSame (def.get (View.VIEWPOINT), copy.get (View.VIEWPOINT));
		assertEquals (def.get (View.VIEWPOINT).getViewpointState(), copy.get (View.VIEWPOINT).getViewpointState());
		assertTrue (md.selection.isSelected (copy) && !md.selection.isSelected (def));
		}

	@Test
	void viewsAreSavedWithTheModel() throws Exception
		{
		EvdatorApp app = TestApp.get();
		EvdatorData md = TestApp.newModel();
		ViewsTestKit.room (md, 0, 0, 10, 6);
		aim (app.getModelView(), 1, 2, 3);
		select (md);
		click ("New View");
		click ("Add Section Box");
		click ("Enable Section Boxes");
		ViewRoot root = md.getComponentData (ViewFeature.GUID);
		CameraRecord cam = root.getActiveView().get (View.VIEWPOINT).getViewpointState();
		AABox box = root.getActiveView().get (View.SECTION_BOX).get (SectionBox.BOUNDS);
		File f = d_dir.resolve ("views.vnts").toFile();
		TestApp.onEdt (() -> { EvdatorIO.writeModel (f.getPath(), md); return null; });
		TestApp.newModel();
		assertEquals (1, ((ViewRoot) md.getComponentData (ViewFeature.GUID)).getMembers().size());
		assertTrue (TestApp.onEdt (() -> Open.open (app, md, f.getPath())));
		ViewRoot loaded = md.getComponentData (ViewFeature.GUID);
		assertEquals (List.of ("Default", "View 1"), loaded.getMembers().stream().map (v -> ((View) v).getName()).toList());
		assertEquals ("View 1", loaded.getActiveView().getName());
		assertEquals (cam, loaded.getActiveView().get (View.VIEWPOINT).getViewpointState());
		assertEquals (box, loaded.getActiveView().get (View.SECTION_BOX).get (SectionBox.BOUNDS));
		assertFalse (loaded.get (ViewRoot.SECTION_BOXES_ENABLED));
		assertFalse (item ("Enable Section Boxes").isSelected());
		// a new model has its section boxes enabled again
		TestApp.newModel();
		assertTrue (((ViewRoot) md.getComponentData (ViewFeature.GUID)).get (ViewRoot.SECTION_BOXES_ENABLED));
		assertTrue (item ("Enable Section Boxes").isSelected());
		}
	}
