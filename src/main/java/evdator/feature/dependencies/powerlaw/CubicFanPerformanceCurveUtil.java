package evdator.feature.dependencies.powerlaw;

import org.jscience.physics.units.Unit;

import evdator.data.value.APiecewiseFunction1d.Entry;

/**
 * The cubic polynomial of a fan's performance curve, pressure over flow:
 * P(F) = c0 + c1·F + c2·F² + c3·F³, fitted to the curve's points by least squares.
 */
public class CubicFanPerformanceCurveUtil {

	/** The fit of a curve. */
	public static class CurveData {
		/** c0 to c3, the constant term (the shut-off pressure) first; NaN when fewer than 4 points differ */
		public final double[] coefficients;
		/** the flow at which the pressure falls to 0 (free delivery), in the x unit of the fit */
		public final double freeDeliveryFlow;

		CurveData(double[] coefficients, double freeDeliveryFlow) {
			this.coefficients = coefficients;
			this.freeDeliveryFlow = freeDeliveryFlow;
		}

		double pressure(double flow) {
			return coefficients[0] + flow * (coefficients[1] + flow * (coefficients[2] + flow * coefficients[3]));
		}
	}

	/**
	 * Fits the points (x flow, y pressure).
	 *
	 * @param xUnit unit of the flows in the fit; null for the unit of the first point's x
	 * @param yUnit unit of the pressures in the fit; null for the unit of the first point's y
	 */
	public static CurveData getCurveData(Entry[] entries, Unit xUnit, Unit yUnit) {
		int n = entries.length;
		double[] xs = new double[n], ys = new double[n];
		for (int i = 0; i < n; i++) {
			xs[i] = entries[i].x.getValue(xUnit != null ? xUnit : entries[0].x.getUnit());
			ys[i] = entries[i].y.getValue(yUnit != null ? yUnit : entries[0].y.getUnit());
		}
		double[] coefs = fitCubic(xs, ys);
		double maxX = 0;
		for (double x : xs)
			maxX = Math.max(maxX, x);
		CurveData data = new CurveData(coefs, Double.NaN);
		return new CurveData(coefs, freeDelivery(data, maxX));
	}

	/** Least squares cubic through the points: the normal equations solved by Gaussian elimination. */
	private static double[] fitCubic(double[] xs, double[] ys) {
		double[][] a = new double[4][5];
		for (int k = 0; k < xs.length; k++) {
			double[] pow = { 1, xs[k], xs[k] * xs[k], xs[k] * xs[k] * xs[k] };
			for (int i = 0; i < 4; i++) {
				for (int j = 0; j < 4; j++)
					a[i][j] += pow[i] * pow[j];
				a[i][4] += pow[i] * ys[k];
			}
		}
		for (int col = 0; col < 4; col++) {
			int piv = col;
			for (int r = col + 1; r < 4; r++)
				if (Math.abs(a[r][col]) > Math.abs(a[piv][col]))
					piv = r;
			double[] t = a[col];
			a[col] = a[piv];
			a[piv] = t;
			if (Math.abs(a[col][col]) < 1e-300 || distinctCount(xs) < 4)
				return new double[] { Double.NaN, Double.NaN, Double.NaN, Double.NaN };
			for (int r = 0; r < 4; r++) {
				if (r == col)
					continue;
				double f = a[r][col] / a[col][col];
				for (int c = col; c < 5; c++)
					a[r][c] -= f * a[col][c];
			}
		}
		double[] coefs = new double[4];
		for (int i = 0; i < 4; i++)
			coefs[i] = a[i][4] / a[i][i];
		return coefs;
	}

	/** The number of different values among the flows. */
	private static int distinctCount(double[] xs) {
		int distinct = 0;
		for (int k = 0; k < xs.length; k++) {
			boolean seen = false;
			for (int m = 0; m < k; m++)
				if (xs[m] == xs[k])
					seen = true;
			if (!seen)
				distinct++;
		}
		return distinct;
	}

	/**
	 * The smallest flow ≥ 0 with zero pressure, searched up to ten times the largest flow given.
	 * Where the fit does not reach zero there, the curve is known only up to its last point, whose
	 * flow is taken.
	 */
	private static double freeDelivery(CurveData fit, double maxX) {
		if (Double.isNaN(fit.coefficients[0]))
			return Double.NaN;
		if (fit.pressure(0) <= 0)
			return 0;
		double limit = 10 * (maxX > 0 ? maxX : 1);
		int steps = 1000;
		double lo = 0;
		for (int i = 1; i <= steps; i++) {
			double hi = limit * i / steps;
			if (fit.pressure(hi) <= 0) {
				for (int k = 0; k < 60; k++) {
					double mid = (lo + hi) / 2;
					if (fit.pressure(mid) > 0)
						lo = mid;
					else
						hi = mid;
				}
				return (lo + hi) / 2;
			}
			lo = hi;
		}
		return maxX;
	}
}
