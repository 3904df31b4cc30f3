/*
 * Edits a piecewise function whose stored value is a cubic polynomial fitted through the table's
 * points, and plots both the fitted curve and the raw points. Every table change runs a silent
 * validation and, if it passes, updateCurve redraws the blue fitted series and then the red point
 * markers over it. loadValue and saveValue both wrap entries in the nested CubicPoly, which does
 * the fit once when built and holds 500 sampled output points for plotting.
 */
package evdator.feature.dependencies.powerlaw;

import java.awt.Color;
import java.awt.EventQueue;
import java.util.Arrays;
import java.util.Vector;
import java.util.function.UnaryOperator;

import javax.swing.JOptionPane;
import javax.swing.event.TableModelEvent;

import org.jscience.physics.units.Unit;

import thunderheadeng.gui.Graph;
import thunderheadeng.gui.LWSeries;
import thunderheadeng.gui.Mediator;
import thunderheadeng.gui.table.guiDefaultTableModel;
import thunderheadeng.util.PlotData;

import evdator.Intl;
import evdator.EvdatorApp;
import evdator.data.property.Function1dProp;
import evdator.data.value.APiecewiseFunction1d;
import evdator.data.value.PiecewiseFunction1d;
import evdator.gui.value.PiecewiseFunction1dEditor;

public final class CubicPolyFunction1dEditor extends PiecewiseFunction1dEditor
{
	private static final long serialVersionUID = 1L;

	/**
	 * Fewest table rows accepted by validation and plotting; CubicPoly uses the same limit of 4
	 * for fitting.
	 */
	private final int d_minEntries;

	public CubicPolyFunction1dEditor(Function1dProp prop)
	{
		super(prop);
		d_minEntries = 4;

		guiDefaultTableModel tableModel = getTableModel();
		tableModel.addTableModelListener((TableModelEvent e) ->
		{
			// Passing showWarn false means no dialogs appear while typing, and it also skips the
			// stationary-point check, so the curve still redraws when that check would fail.
			if(!validateData(false, false))
			{
				return;
			}

			updateCurve();
		});
	}

	@Override
	public void loadValue(APiecewiseFunction1d value)
	{
		super.loadValue(new CubicPoly(value.getInput()));
	}

	@Override
	public APiecewiseFunction1d saveValue(@SuppressWarnings("unused") Mediator mediator)
	{
		return new CubicPoly(getEntries());
	}

	@Override
	public boolean validateData(boolean showWarn, boolean allowModify)
	{
		if(!super.validateData(showWarn, allowModify))
		{
			return false;
		}

		int numRows = getTableModel().getRowCount();

		// Runs after the base checks, so only rows the superclass accepts are counted.
		if(numRows < d_minEntries)
		{
			if(showWarn)
			{
				String msg = String.format(Intl.intl("cubic polynomial curve requires %d points."), d_minEntries);
				JOptionPane.showMessageDialog(this, msg, Intl.intl("Incomplete Entries"), JOptionPane.ERROR_MESSAGE);
			}

			return false;
		}

		// The fit is computed only when warnings are shown, that is, on an explicit validation.
		if(showWarn && checkForInflectionPoints())
		{
			JOptionPane.showMessageDialog(this, Intl.intl("Inflection point existed."), Intl.intl("Errors in Table"), JOptionPane.ERROR_MESSAGE);
			return false;
		}

		return true;
	}

	private boolean checkForInflectionPoints()
	{
		CubicFanPerformanceCurveUtil.CurveData curveData = CubicFanPerformanceCurveUtil.getCurveData(getEntries(), null, null);
		double[] coefficients = curveData.coefficients;

		// Reads the coefficients as c0 + c1 x + c2 x² + c3 x³. The expression is a quarter of the
		// discriminant of the slope c1 + 2 c2 x + 3 c3 x², so for c3 non-zero a value of zero or
		// more means the slope reaches zero at some real x. Example: coefficients [0, -3, 0, 1]
		// give 0 + 9 = 9, which is rejected.
		return coefficients[2] * coefficients[2] - 3.0 * coefficients[1] * coefficients[3] >= 0; // check inflection point (if this is negative, it's good)
	}

	public void resetSeriesWithMarks()
	{
		setSeries(null);
		getGraph().reset();

		APiecewiseFunction1d val = (APiecewiseFunction1d) getValue();
		if(val != null)
		{
			loadValue((APiecewiseFunction1d) getValue());
			addPoints();
		}

		// The repaint is queued on the event thread so it runs after the reset and the new series
		// are in place.
		EventQueue.invokeLater(() -> getGraph().repaint());
	}

	public void addPoints()
	{
		APiecewiseFunction1d.Entry[] entries = getEntries();
		int num = entries.length;
		APiecewiseFunction1d.Entry[] entrySorted = Arrays.copyOf(entries, num);

		// Only the copy is sorted, so the table order is left unchanged. Entries (2,5),(1,3)
		// become points [1,3,2,5] below.
		Arrays.sort(entrySorted, (e1, e2) -> e1.x.compareTo(e2.x));

		// Create a flat array, alternating x and y points
		double[] points = new double[num * 2];

		// Values are converted to the current unit system's units for each axis, so the markers
		// line up with the fitted curve.
		Unit ux = EvdatorApp.getApp().getUnitSystem().getUnit(getProp().x.unitType);
		Unit uy = EvdatorApp.getApp().getUnitSystem().getUnit(getProp().y.unitType);

		for(int i = 0, j = 0; i < num; ++i, j += 2)
		{
			points[j] = entrySorted[i].x.getValue(ux);
			points[j + 1] = entrySorted[i].y.getValue(uy);
		}

		PlotData pd = new PlotData(ux, uy, false, points);
		Graph graph = getGraph();

		PiecewiseFunction1d newfunc = PiecewiseFunction1d.newFunction(pd);
		LWSeries markedSeries = toSeries(graph, getProp(), newfunc, "", Color.RED, 9, 5);
		addSeries(markedSeries);
		graph.setLegendVisible(false);
	}

	private boolean checksForDataSet(Vector<Vector> dataset)
	{
		int counter = 0;

		for(Vector v : dataset)
			if(Arrays.stream(v.toArray()).allMatch(i -> i != null))
				counter++;

		// True when fewer than two rows have every cell filled. Rows with an empty cell are not
		// counted.
		return counter < 2;
	}

	// Monitors changes made to the table and updates plot accordingly
	public void updateCurve()
	{
		Function1dProp prop = getProp();
		Graph graph = getGraph();
		APiecewiseFunction1d func = null;
		LWSeries loadedSeries = getSeries();

		// With too few complete rows the old curve is removed instead of being redrawn from
		// partial data.
		if(checksForDataSet(getTableModel().getDataVector()))
		{
			removeSeries(loadedSeries);
			return;
		}
		else
		{
			int numRows = getTableModel().getRowCount();
			if(numRows < d_minEntries)
			{
				return;
			}

			// The mediator argument is not used by saveValue, so null is passed. The fit is redone
			// from the current table.
			func = saveValue(null);
			graph.reset();

			loadedSeries = toSeries(graph, prop, func, "", Color.BLUE, 14, 0);
			addSeries(loadedSeries);
			setSeries(loadedSeries);
			addPoints();
		}
	}

	private static class CubicPoly extends APiecewiseFunction1d
	{
		private static final long serialVersionUID = 1L;

		private final double[] coefficients;
		private final Entry[] d_input;
		private final Entry[] d_output;

		public CubicPoly(Entry[] entries)
		{
			d_input = entries;

			// With fewer than 4 points no fit is attempted. The coefficients are NaN, so
			// calculateYValue returns NaN, and the output is just a copy of the input.
			if(entries.length < 4)
			{
				d_output = Arrays.copyOf(d_input, d_input.length);
				coefficients = new double[] { Double.NaN, Double.NaN, Double.NaN, Double.NaN };
			}
			else
			{
				CubicFanPerformanceCurveUtil.CurveData curveData = CubicFanPerformanceCurveUtil.getCurveData(entries, null, null);
				coefficients = curveData.coefficients;
				d_output = generateOutputPoints(500);
			}
		}

		@Override
		public String format(@SuppressWarnings("unused") UnaryOperator<Unit> getDisplayUnit)
		{
			return Intl.intl("Cubic Polynomial Function");
		}

		@Override
		public Entry[] getInput()
		{
			return d_input;
		}

		@Override
		public Entry[] getOutput()
		{
			return d_output;
		}

		@Override
		public double calculateYValue(double x)
		{
			// Example: coefficients [1, 2, 0, 1] at x = 2 give 1 + 4 + 0 + 8 = 13.
			return coefficients[0] + coefficients[1] * x + coefficients[2] * (x * x) + coefficients[3] * (x * x * x);
		}
	}
}
