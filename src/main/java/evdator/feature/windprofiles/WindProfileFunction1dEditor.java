package evdator.feature.windprofiles;

import java.awt.Color;
import java.util.Arrays;
import java.util.function.UnaryOperator;

import org.jscience.physics.units.Unit;

import thunderheadeng.gui.LWSeries;
import thunderheadeng.gui.Mediator;

import evdator.Intl;
import evdator.data.property.Function1dProp;
import evdator.data.value.APiecewiseFunction1d;
import evdator.data.value.PiecewiseFunction1d;
import evdator.feature.windprofiles.WindProfile.CurveType;
import evdator.gui.value.PiecewiseFunction1dEditor;

/**
 * Table and graph of a wind profile: wind pressure coefficient by wind angle. The graph shows the
 * curve the chosen fit draws through the table's points (straight lines, a cubic spline, or a
 * trigonometric series, with enough points for the fit); the value is the points.
 */
public final class WindProfileFunction1dEditor extends PiecewiseFunction1dEditor
{
	private static final long serialVersionUID = 1L;

	private CurveType d_type = CurveType.LINEAR;

	public WindProfileFunction1dEditor(Function1dProp prop)
	{
		super(prop);
	}

	public void loadValueLinear(APiecewiseFunction1d value)
	{
		d_type = CurveType.LINEAR;
		loadValue(value);
	}

	public void loadValueCubicSpline(APiecewiseFunction1d value)
	{
		d_type = CurveType.CUBIC;
		loadValue(value);
	}

	public void loadValueTrigonometric(APiecewiseFunction1d value)
	{
		d_type = CurveType.TRIG;
		loadValue(value);
	}

	/** The points of the table. */
	@Override
	public APiecewiseFunction1d saveValue(Mediator mediator)
	{
		return super.saveValue(mediator);
	}

	/** Draws the curve of the current fit through the table's points. */
	@Override
	public void resetSeries()
	{
		removeSeries(getSeries());
		LWSeries series = toSeries(getGraph(), getProp(), fit(getEntries()), "", Color.BLUE, 14, 0);
		setSeries(series);
		addSeries(series);
	}

	private APiecewiseFunction1d fit(APiecewiseFunction1d.Entry[] entries)
	{
		APiecewiseFunction1d.Entry[] sorted = Arrays.copyOf(entries, entries.length);
		Arrays.sort(sorted);
		if (d_type == CurveType.CUBIC && sorted.length >= CurveType.CUBIC.minPointsReq)
			return new Fit(sorted, new Spline(sorted), Intl.intl("Cubic Spline"));
		if (d_type == CurveType.TRIG && sorted.length >= CurveType.TRIG.minPointsReq)
			return new Fit(sorted, new Trig(sorted), Intl.intl("Trigonometric"));
		return new PiecewiseFunction1d(sorted);
	}

	/** The points with a fitted curve through them, drawn at every degree. */
	private static class Fit extends APiecewiseFunction1d
	{
		private static final long serialVersionUID = 1L;
		private final Entry[] d_input;
		private final java.util.function.DoubleUnaryOperator d_curve;
		private final String d_desc;
		private final Entry[] d_output;

		Fit(Entry[] input, java.util.function.DoubleUnaryOperator curve, String desc)
		{
			d_input = input;
			d_curve = curve;
			d_desc = desc;
			d_output = generateOutputPoints(361);
		}

		@Override
		public String format(UnaryOperator<Unit> getDisplayUnit)
		{
			return d_desc;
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
		protected double calculateYValue(double x)
		{
			return d_curve.applyAsDouble(x);
		}
	}

	private static double[] xs(APiecewiseFunction1d.Entry[] e)
	{
		return Arrays.stream(e).mapToDouble(en -> en.x.getValue(Unit.ONE)).toArray();
	}

	private static double[] ys(APiecewiseFunction1d.Entry[] e)
	{
		return Arrays.stream(e).mapToDouble(en -> en.y.getValue(Unit.ONE)).toArray();
	}

	/** Natural cubic spline through the points (sorted by angle). */
	private static class Spline implements java.util.function.DoubleUnaryOperator, java.io.Serializable
	{
		private static final long serialVersionUID = 1L;
		private final double[] d_x, d_y, d_m;

		Spline(APiecewiseFunction1d.Entry[] e)
		{
			d_x = xs(e);
			d_y = ys(e);
			int n = d_x.length;
			// second derivatives, zero at both ends; tridiagonal system solved by elimination
			d_m = new double[n];
			double[] c = new double[n], r = new double[n];
			for (int i = 1; i < n - 1; i++)
			{
				double h0 = d_x[i] - d_x[i - 1], h1 = d_x[i + 1] - d_x[i];
				double diag = 2 * (h0 + h1) - h0 * c[i - 1];
				c[i] = h1 / diag;
				r[i] = (6 * ((d_y[i + 1] - d_y[i]) / h1 - (d_y[i] - d_y[i - 1]) / h0) - h0 * r[i - 1]) / diag;
			}
			for (int i = n - 2; i > 0; i--)
				d_m[i] = r[i] - c[i] * d_m[i + 1];
		}

		@Override
		public double applyAsDouble(double x)
		{
			int n = d_x.length;
			int i = 0;
			while (i < n - 2 && x > d_x[i + 1])
				i++;
			double h = d_x[i + 1] - d_x[i];
			if (h == 0)
				return d_y[i];
			double a = (d_x[i + 1] - x) / h, b = (x - d_x[i]) / h;
			return a * d_y[i] + b * d_y[i + 1] + ((a * a * a - a) * d_m[i] + (b * b * b - b) * d_m[i + 1]) * h * h / 6;
		}
	}

	/**
	 * Least-squares fit of c0 + c1·cos θ + c2·sin θ + c3·cos 2θ + c4·sin 2θ (θ the angle in
	 * degrees); with fewer distinct angles, the terms that can be fitted.
	 */
	private static class Trig implements java.util.function.DoubleUnaryOperator, java.io.Serializable
	{
		private static final long serialVersionUID = 1L;
		private final double[] d_c;

		Trig(APiecewiseFunction1d.Entry[] e)
		{
			double[] x = xs(e), y = ys(e);
			long distinct = Arrays.stream(x).map(a -> ((a % 360) + 360) % 360).distinct().count();
			int k = (int)Math.min(5, distinct);
			double[][] a = new double[k][k + 1];
			for (int p = 0; p < x.length; p++)
			{
				double[] f = basis(x[p], k);
				for (int i = 0; i < k; i++)
				{
					for (int j = 0; j < k; j++)
						a[i][j] += f[i] * f[j];
					a[i][k] += f[i] * y[p];
				}
			}
			d_c = solve(a, k);
		}

		private static double[] basis(double deg, int k)
		{
			double t = Math.toRadians(deg);
			double[] all = { 1, Math.cos(t), Math.sin(t), Math.cos(2 * t), Math.sin(2 * t) };
			return Arrays.copyOf(all, k);
		}

		/** Gaussian elimination with partial pivoting of the augmented k×(k+1) system. */
		private static double[] solve(double[][] a, int k)
		{
			for (int col = 0; col < k; col++)
			{
				int piv = col;
				for (int row = col + 1; row < k; row++)
					if (Math.abs(a[row][col]) > Math.abs(a[piv][col]))
						piv = row;
				double[] tmp = a[col];
				a[col] = a[piv];
				a[piv] = tmp;
				if (Math.abs(a[col][col]) < 1e-12)
					continue;
				for (int row = 0; row < k; row++)
				{
					if (row == col)
						continue;
					double f = a[row][col] / a[col][col];
					for (int j = col; j <= k; j++)
						a[row][j] -= f * a[col][j];
				}
			}
			double[] c = new double[k];
			for (int i = 0; i < k; i++)
				c[i] = Math.abs(a[i][i]) < 1e-12 ? 0 : a[i][k] / a[i][i];
			return c;
		}

		@Override
		public double applyAsDouble(double x)
		{
			double[] f = basis(x, d_c.length);
			double sum = 0;
			for (int i = 0; i < f.length; i++)
				sum += d_c[i] * f[i];
			return sum;
		}
	}
}
