/*
 * Exercises the Wind Profiles manager dialog, covering a new named profile, edits to its
 * coefficient table and curve type, and the checks that refuse a bad table. The dialog refuses a
 * table that is not periodic, meaning the last coefficient differs from the first, and a
 * trigonometric fit with fewer than five points. Each test opens the dialog through manage with a
 * profile name and a handler that works on the table model and the curve combo box. The two
 * helpers read what the model holds rather than what the table shows. A new profile starts from
 * the points 0.7, -0.7, -0.4, -0.7, 0.7.
 */
package evdator.feature.windprofiles;

import static evdator.JobKit.*;
import static org.junit.jupiter.api.Assertions.*;

import java.util.ArrayList;
import java.util.List;

import javax.swing.JComboBox;
import javax.swing.JOptionPane;

import org.jscience.physics.units.Unit;
import org.junit.jupiter.api.Test;

import thunderheadeng.units.UnitDouble;

import evdator.TestApp;
import evdator.actions.Undo;
import evdator.data.EvdatorData;
import evdator.data.value.APiecewiseFunction1d;

/** Model > Wind Profiles...: new profile, its table and curve fit, the table's rules. */
class WindProfileJobsTest
	{
	/**
	 * The flattened profiles are copied into a list so tests can index them; the first profile
	 * created is expected at index 0.
	 */
	private static List<WindProfile> profiles (EvdatorData md)
		{
		return new ArrayList<> (md.<WindProfileRoot>getComponentData (WindProfileFeature.GUID).flatten (WindProfile.class));
		}

	/**
	 * The curve is turned into a piecewise function in Unit.ONE and only the y of each input point
	 * is kept, in point order; the angles are dropped.
	 */
	private static double[] coefficients (WindProfile wp)
		{
		APiecewiseFunction1d f = wp.get (WindProfile.FUNC).toPiecewise (Unit.ONE);
		double[] c = new double[f.getInput().length];
		for (int i = 0; i < c.length; i++)
			c[i] = f.getInput()[i].y.getValue (Unit.ONE);
		return c;
		}

	@Test
	void newProfileTableAndCurveFitAreStored()
		{
		EvdatorData md = TestApp.newModel();
		assertTrue (profiles (md).isEmpty());
		manage ("Wind Profiles...", WindProfileMgrDlg.class, "South Wall", dlg ->
			{
			WindProfileFunction1dEditor table = all (dlg, WindProfileFunction1dEditor.class).get (0);
			assertEquals (5, table.getRowCount(), "a new profile starts from the default points");
			// Row 1, column 1 is the coefficient of the second point, changed here from -0.7 to
			// -0.5.
			table.getTableModel().setValueAt (new UnitDouble (-0.5, Unit.ONE), 1, 1);
			@SuppressWarnings ("unchecked")
			JComboBox<WindProfile.CurveType> fit = all (dlg, JComboBox.class).get (0);
			fit.setSelectedItem (WindProfile.CurveType.CUBIC);
			});
		WindProfile wp = profiles (md).getFirst();
		assertEquals ("South Wall", wp.getName());
		assertArrayEquals (new double[] { 0.7, -0.5, -0.4, -0.7, 0.7 }, coefficients (wp), 1e-12);
		assertEquals (WindProfile.CurveType.CUBIC, wp.get (WindProfile.GRAPH_TYPE));
		// The same wp object is read after undo, so the undo has to change this profile in place
		// for the check to hold.
		run (Undo.UI_HOOK_UNDO_MAJOR);
		assertEquals (-0.7, coefficients (wp)[1], 1e-12, "undo takes the table edit back");
		}

	@Test
	void refusedEditIsKeptWhenAnotherProfileIsChosen()
		{
		EvdatorData md = TestApp.newModel();
		// The empty handler only creates East Wall, which becomes profile 0, so West Wall is
		// profile 1.
		manage ("Wind Profiles...", WindProfileMgrDlg.class, "East Wall", dlg -> {});
		manage ("Wind Profiles...", WindProfileMgrDlg.class, "West Wall", dlg ->
			{
			WindProfileFunction1dEditor table = all (dlg, WindProfileFunction1dEditor.class).get (0);
			// the last coefficient differs from the first: not periodic
			table.getTableModel().setValueAt (new UnitDouble (0.6, Unit.ONE), 4, 1);
			// The handler is registered before the selection changes, so the warning raised by
			// leaving the edited profile is caught and closed.
			var warned = when (x -> !all (x, JOptionPane.class).isEmpty(), x -> x.dispose());
			dlg.getList().select (profiles (md).getFirst());
			answered (warned);
			assertSame (profiles (md).get (1), dlg.getList().getSelectedItem(), "the edited profile stays chosen");
			assertEquals (new UnitDouble (0.6, Unit.ONE), table.getTableModel().getValueAt (4, 1), "its edit stays");
			// Setting the first coefficient to 0.6 as well makes the table periodic again (0.6 ...
			// 0.6), so it can now be stored.
			table.getTableModel().setValueAt (new UnitDouble (0.6, Unit.ONE), 0, 1);
			});
		assertArrayEquals (new double[] { 0.6, -0.7, -0.4, -0.7, 0.6 }, coefficients (profiles (md).get (1)), 1e-12);
		// East Wall still holds the default points: the refused edit never reached it.
		assertArrayEquals (new double[] { 0.7, -0.7, -0.4, -0.7, 0.7 }, coefficients (profiles (md).getFirst()), 1e-12);
		}

	@Test
	void tableThatIsNotPeriodicOrTooShortForTheFitIsRefused()
		{
		EvdatorData md = TestApp.newModel();
		List<String> refused = new ArrayList<>();
		manage ("Wind Profiles...", WindProfileMgrDlg.class, "North Wall", dlg ->
			{
			WindProfileFunction1dEditor table = all (dlg, WindProfileFunction1dEditor.class).get (0);
			// the last coefficient differs from the first: not periodic
			table.getTableModel().setValueAt (new UnitDouble (0.6, Unit.ONE), 4, 1);
			var warned = when (x -> !all (x, JOptionPane.class).isEmpty(), x ->
				{
				// Each refusal message is recorded so the order of both refusals can be checked
				// after manage returns.
				refused.add (String.valueOf (all (x, JOptionPane.class).get (0).getMessage()));
				x.dispose();
				});
			// Clearing the selection runs the same check as choosing another profile, and the
			// non-periodic table is refused.
			dlg.getList().clearSelection();
			answered (warned);
			// a trigonometric fit needs five points at 0, 90, 180, 270 and 360 degrees
			dlg.getList().setSelectedIndex (0);
			// Removing row 2, the 180 degree point, leaves four points, one fewer than the
			// trigonometric fit needs.
			table.getTableModel().removeRow (2);
			@SuppressWarnings ("unchecked")
			JComboBox<WindProfile.CurveType> fit = all (dlg, JComboBox.class).get (0);
			fit.setSelectedItem (WindProfile.CurveType.TRIG);
			// Close refuses too
			when (x -> !all (x, JOptionPane.class).isEmpty(), x ->
				{
				// This handler is not awaited here; the message it records is checked once manage
				// has returned.
				refused.add (String.valueOf (all (x, JOptionPane.class).get (0).getMessage()));
				x.dispose();
				});
			});
		assertEquals (List.of ("Wind Profile data is not periodic.", "Trigonometric curve requires 5 points."), refused);
		// Neither the 0.6 end value nor the removed row reached the model.
		assertArrayEquals (new double[] { 0.7, -0.7, -0.4, -0.7, 0.7 }, coefficients (profiles (md).getFirst()), 1e-12, "nothing refused was stored");
		// The TRIG choice was refused, so the stored curve type is still LINEAR.
		assertEquals (WindProfile.CurveType.LINEAR, profiles (md).getFirst().get (WindProfile.GRAPH_TYPE));
		}
	}
