package evdator.feature.dependencies.powerlaw;

import static evdator.Intl.intl;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.function.Function;
import java.util.function.UnaryOperator;

import javax.swing.JOptionPane;

import org.jscience.physics.units.Unit;

import thunderheadeng.gui.Mediator;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.theUtil;

import evdator.data.property.Function1dProp;
import evdator.data.value.APiecewiseFunction1d;
import evdator.gui.value.PiecewiseFunction1dEditor;
import evdator.unitsystem.SIUS;
import evdator.util.MerlinUtil;

/**
 * Cubic spline interpolation function for flow rates, with an editor that can check the resulting slope for values
 * <= 0.
 * 
 */
public final class CubicFlowFunction extends APiecewiseFunction1d {
    /**
     * Changing this value stops previously serialized instances from deserializing.
     */
    private static final long serialVersionUID = 8229489803609879308L;

    /**
     * a holds one value per point; b, c and d hold one value per interval between neighbouring
     * points.
     */
    private final double[] a, b, c, d;
    private final double[] inputXValues;
    private final double[] inputYValues;
    private final Entry[] d_input, d_output;

    /**
     * Constructs a Cubic Flow Function for the specified x values and y values of a tabulated function.
     * 
     * @param input
     */
    public CubicFlowFunction(Entry... input) {
        // The caller's array is kept, not copied, when there are fewer than four points. Four or
        // more are copied sorted, without repeated entries.
        d_input = input.length < 4 ? input : Arrays.stream(input).sorted().distinct().toArray(Entry[]::new);

        int numPoints = d_input.length;

        inputXValues = new double[numPoints];
        inputYValues = new double[numPoints];

        // This is checked only with assertions enabled. Otherwise an empty input still fails
        // below, when an array of size -1 is allocated.
        assert numPoints > 1;

        // Range of possible indices for spline equations
        a = new double[numPoints];
        b = new double[numPoints - 1];
        c = new double[numPoints - 1];
        d = new double[numPoints - 1];

        // With two or three points, neighbouring points are joined by straight lines.
        if (numPoints < 4) {
            for (int i = 0; i < numPoints; i++) {
                UnitDouble x = d_input[i].x, y = d_input[i].y;
                if (x != null && y != null) {
                    inputXValues[i] = x.getValue(x.getUnit());
                    inputYValues[i] = y.getValue(y.getUnit());
                }
                a[i] = inputYValues[i];
                if (i > 0) {
                    b[i - 1] = (inputYValues[i] - inputYValues[i - 1]) / (inputXValues[i] - inputXValues[i - 1]);
                }
            }
            // Too few points for a spline; the input is used as the output
            d_output = Arrays.copyOf(d_input, numPoints);
            return;
        }

        LinkedHashSet<Entry> vals = new LinkedHashSet<>();
        // Sorting happens before the x and y arrays are filled, so those arrays follow Entry
        // order.
        Arrays.sort(d_input, Entry::compareTo);

        for (int i = 0; i < d_input.length; i++) {
            Entry entry = d_input[i];
            // Repeated entries were dropped when d_input was set, so none is skipped here.
            if (vals.add(entry)) {
                UnitDouble x = entry.x, y = entry.y;

                // An entry with a null x or y also leaves 0.0 at its index.
                if (x != null && y != null) {
                    inputXValues[i] = x.getValue(x.getUnit());
                    inputYValues[i] = y.getValue(y.getUnit());
                }

            } else {
                numPoints--;
                continue;
            }
        }

        calculateSplineCoefficients();

        // Calculate the interpolated data points.
        d_output = generateOutputPoints(500);
    }

    @Override
    public String format(UnaryOperator<Unit> getDisplayUnit) {
        return intl("Cubic Flow Function");
    }

    /**
     * Calculates the coefficients for the cubic spline equations for each interval.
     */
    private void calculateSplineCoefficients() {
        // Number of input points
        final int n = getInput().length;

        // Equal neighbouring x values give a zero width and non-finite slopes. The editor's
        // validation flags repeated x values.
        final double[] dx = new double[n - 1];
        final double[] rhs = new double[n - 2];

        // The following arrays hold the LHS tri-diagonal matrix elements
        final double[] upper = new double[n - 2];
        final double[] main = new double[n - 2];
        final double[] lower = new double[n - 2];

        // Calculate x differences for each interval.
        for (int j = 0; j < n - 1; j++) {
            dx[j] = inputXValues[j + 1] - inputXValues[j];
        }

        // Set-up the RHS and LHS for tri-diagonal solution
        main[0] = 1.0;
        rhs[0] = (inputYValues[1] - inputYValues[0]) / dx[0]; // Boundary condition b[0] = dv[0]
        double slopeBackward = (inputYValues[2] - inputYValues[1]) / dx[1];

        // Rows 0 and n-3 are boundary rows, and this loop fills only the rows between them. With
        // four points at x = 0, 1, 2, 4 there are two equations, both boundary rows: rhs[0] = y1 -
        // y0 and rhs[1] = (y3 - y2) / 2.
        for (int j = 2; j < n - 2; j++) {
            double slopeForward = (inputYValues[j + 1] - inputYValues[j]) / dx[j];
            lower[j - 1] = dx[j];
            main[j - 1] = 2.0 * (dx[j - 1] + dx[j]);
            upper[j - 1] = dx[j - 1];
            rhs[j - 1] = 3.0 * (slopeForward * dx[j - 1] + slopeBackward * dx[j]);
            slopeBackward = slopeForward;
        }

        main[n - 2 - 1] = 1.0;
        rhs[n - 2 - 1] = (inputYValues[n - 1] - inputYValues[n - 2]) / dx[n - 2]; // Boundary condition b[n-1] = dv[n]

        // Solve the tri-diagonal system for b[i]
        solveTridiagonal(n - 2, lower, main, upper, rhs);

        // Populate the arrays with results in spline coefficients
        b[0] = rhs[0]; // Boundary condition, this value is external to the simultaneous tri-diagonal solution
        // b, c and d are set from the solution only for intervals 1 to n-3. c and d stay zero on
        // the first and last intervals, so those intervals are straight lines.
        for (int j = 0; j < n; j++) {
            if (j > 0 && j < n - 2) {
                double dd2 = (inputYValues[j + 1] - inputYValues[j]) / dx[j];
                b[j] = rhs[j - 1];
                c[j] = (3.0 * dd2 - 2.0 * rhs[j - 1] - rhs[j]) / dx[j];
                d[j] = (rhs[j - 1] - 2.0 * dd2 + rhs[j]) / (dx[j] * dx[j]);
            }
            a[j] = inputYValues[j];
        }
        b[n - 2] = rhs[n - 3]; // Boundary condition, this value is external to the simultaneous tri-diagonal solution
    }

    /**
     * Solves the tri-diagonal matrix
     * 
     * @param neq
     *          Number of equations
     * @param lower
     *          Lower diagonal
     * @param main
     *          Main diagonal
     * @param upper
     *          Upper diagonal
     * @param rhs
     *          Right hand side and the result
     */
    private void solveTridiagonal(int neq, double[] lower, double[] main, double[] upper, double[] rhs) {
        double factor;
        // Forward elimination
        for (int j = 1; j < neq; j++) {
            // Elimination runs without pivoting, so every modified main diagonal entry must be
            // non-zero. main and rhs are overwritten, and lower[0] is never read.
            factor = lower[j] / main[j - 1];
            main[j] = main[j] - factor * upper[j - 1];
            rhs[j] = rhs[j] - factor * rhs[j - 1];
        }

        // Back substitution
        rhs[neq - 1] = rhs[neq - 1] / main[neq - 1];
        for (int j = neq - 2; j >= 0; j--) {
            rhs[j] = (rhs[j] - upper[j] * rhs[j + 1]) / main[j];
        }
    }

    /** Calculates y-value of the spline function for a given x-value. */
    @Override
    public double calculateYValue(double x) {
        // An x beyond the last input x is extrapolated from the last interval's polynomial; any
        // other x outside every interval keeps index 0 and uses the first interval's polynomial.
        int index = x > inputXValues[inputXValues.length - 1] ? inputXValues.length - 2 : 0;

        // Find the appropriate interval for the given x-value
        for (int i = 0; i < inputXValues.length - 1; i++) {
            if (inputXValues[i] <= x && x <= inputXValues[i + 1]) {
                index = i;
                break;
            }
        }

        // Compute the y-value using the cubic polynomial coefficients and Horner's method
        final double h = x - inputXValues[index];
        return a[index] + h * (b[index] + h * (c[index] + h * d[index])); // Horner's algorithm
    }

    /**
     * Returns the slope between the output points at i-1 and i.
     * 
     * @param i
     *            Index of the second output point
     */
    public double slope(int i) {
        // These checks are assertions only. The slope uses the output points, which equal the
        // input points when there are fewer than four.
        assert i > 0 && i < getOutput().length;
        assert inputXValues.length > 1;

        Entry entry2 = getOutput()[i], entry1 = getOutput()[i - 1];
        return entry2.y.sub(entry1.y).divide(entry2.x.sub(entry1.x)).getRawValue();
    }

    @Override
    public Entry[] getInput() {
        return d_input;
    }

    @Override
    public Entry[] getOutput() {
        return d_output;
    }

    @Override
    public boolean equals(Object obj) {
        // The class is final, so only another CubicFlowFunction with equal base data compares
        // equal.
        return obj instanceof CubicFlowFunction && super.equals(obj);
    }

    public static class CubicSplineEditor extends PiecewiseFunction1dEditor {
        private static final long serialVersionUID = 1L;

        /** The prop edited by this editor */
        private final Function1dProp d_prop;

        private final int d_minEntries;

        private final int validationOptions;

        /**
         * Bit flag for validationOptions; a value of 0 turns off the slope check.
         */
        public static final int POSITIVE_SLOPE = 1;

        /**
         * Creates a new editor for the specified prop.
         * 
         * @param prop
         * @param minEntries
         *            The minimum number of entries that must be specified by users.
         */
        public CubicSplineEditor(Function1dProp prop, int minEntries) {
            this(prop, minEntries, 0);
        }

        /**
         * Creates a new editor for the specified prop with the specified validation options.
         * 
         * @param prop
         * @param minEntries
         * @param validation
         */
        public CubicSplineEditor(Function1dProp prop, int minEntries, int validation) {
            super(prop);

            d_prop = prop;
            d_minEntries = minEntries;

            validationOptions = validation;
        }

        @Override
        protected APiecewiseFunction1d saveValue(Mediator mediator) {
            return new CubicFlowFunction(getEntries());
        }

        @Override
        protected void loadValue(APiecewiseFunction1d func) {
            // Any function type is rebuilt as a cubic function from its input points before
            // loading.
            super.loadValue(new CubicFlowFunction(func.getInput()));
        }

        @Override
        public boolean validateData(boolean showWarn, boolean allowModify) {
            boolean valid = true;
            int numRows = getTableModel().getRowCount();
            // The duplicate check still runs after a failed count; the slope check does not.
            if (numRows < d_minEntries) {
                if (showWarn) {
                    JOptionPane.showMessageDialog(this,
                            String.format(intl("There must be at least %d entries."), d_minEntries),
                            intl("Not Enough Entries"), JOptionPane.ERROR_MESSAGE);
                }
                valid = false;
            }

            // The slope check runs only while valid is still true. When allowModify is false,
            // negative slopes never fail validation, though the dialog can still show.
            if ((validationOptions & POSITIVE_SLOPE) != 0) {
                valid = valid && (validateSlope((APiecewiseFunction1d) getValue(), SIUS.unit(d_prop.x.unitType),
                        SIUS.unit(d_prop.y.unitType), showWarn) || !allowModify);
            }

            HashSet<UnitDouble> vals = new LinkedHashSet<>();
            for (int row = 0; row < numRows; row++) {
                UnitDouble x = (UnitDouble) getTableModel().getValueAt(row, 0);
                if (x != null && !vals.add(x)) {
                    String msg = String.format(intl("Multiple values specified for %1$s=%2$s"), d_prop.x.desc,
                            MerlinUtil.format(x, d_prop.x.unitType));
                    getTable().flagInvalidCell(row, 0, showWarn, allowModify, msg);
                    valid = false;
                }
            }

            // Base class checks run only when this editor's own checks pass.
            if (valid) {
                return super.validateData(showWarn, allowModify);
            } else {
                return false;
            }
        }

        /**
         * Validates that the slope is positive within each user-specified range. This is specific for the flow cubic
         * function, not all cubic functions.
         * 
         * @param func
         * @param ux
         * @param uy
         * @param showWarn
         */
        private boolean validateSlope(APiecewiseFunction1d func, Unit ux, Unit uy, boolean showWarn) {
            Function<Integer, Integer> getSegment = idx -> {
                // Index of the first user-specified point lying beyond this output point, or -1 if there is none
                var point = func.getOutput()[idx];
                for (var j = 0; j < func.getInput().length; j++) {
                    var entry = func.getInput()[j];
                    if (theUtil.lt(point.x.get(ux), entry.x.get(ux), 1e-6)) {
                        return j;
                    }
                }
                return -1;
            };

            var slopes = getSlope(func);
            var less0Segments = new LinkedHashSet<Integer>();
            var eq0Segments = new LinkedHashSet<Integer>();
            for (var i = 0; i < slopes.size(); i++) {
                // The zero band uses a wider tolerance (1e-3) than the negative test (1e-6).
                if (theUtil.lt0(slopes.get(i), 1e-6)) {
                    less0Segments.add(getSegment.apply(i));
                }

                if (theUtil.eq0(slopes.get(i), 1e-3)) {
                    eq0Segments.add(getSegment.apply(i));
                }
            }

            // Near-zero slopes only warn; the result depends on negative slopes alone.
            if (!less0Segments.isEmpty() || !eq0Segments.isEmpty()) {
                if (showWarn) {
                    var sb = new StringBuilder();

                    for (int seg : less0Segments) {
                        sb.append(String.format(intl("Found f' < 0 in segment [%d, %d]\n"), seg, seg + 1));
                    }
                    for (int seg : eq0Segments) {
                        sb.append(String.format(intl("Found f' near 0 in segment [%d, %d]\n"), seg, seg + 1));
                    }
                    sb.append(intl("\nNegative or zero slope will be prohibitive\nwhen attempting to run the simulation."));
                    int status = !less0Segments.isEmpty() ? JOptionPane.ERROR_MESSAGE
                            : JOptionPane.WARNING_MESSAGE;
                    String title = !less0Segments.isEmpty() ? intl("Slope Error")
                            : intl("Slope Warning");
                    JOptionPane.showMessageDialog(this, sb.toString(), title, status);
                }
            }

            return less0Segments.isEmpty();
        }

        /**
         * Returns the series of slope values for each segment.
         * 
         * @param func
         */
        private static ArrayList<Double> getSlope(APiecewiseFunction1d func) {
            var slopes = new ArrayList<Double>();
            // Other function types give no slopes, so they always pass the slope check.
            if (func instanceof CubicFlowFunction cf) {
                for (int i = 1; i < func.getOutput().length; i++) {
                    slopes.add(cf.slope(i));
                }
            }

            return slopes;
        }

        @Override
        protected void updateValue() {
            assert isLive();

            // Uses only the base class checks, without dialogs, so this editor's count, slope and
            // duplicate checks do not block the live update.
            if (super.validateData(false, false)) {
                setValue(saveValue(null));
            }
        }

    }
}
