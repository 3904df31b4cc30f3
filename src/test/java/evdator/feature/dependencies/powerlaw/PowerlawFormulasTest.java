/*
 * Checks the flow coefficients and exponents that the power-law utilities compute for flow
 * elements of several models. Each check compares against a closed-form value written out in the
 * test. Each element comes from element() and keeps the values it was built with unless a test
 * sets them. The expected numbers are built from RHO and MU, so the utilities must use the same
 * air density and viscosity for the tight tolerances to hold. The last test fits a fan curve and a
 * spline and checks that both pass through their input points.
 */
package evdator.feature.dependencies.powerlaw;

import static org.junit.jupiter.api.Assertions.*;

import org.jscience.physics.units.SI;
import org.jscience.physics.units.Unit;
import org.junit.jupiter.api.Test;

import thunderheadeng.units.UnitDouble;

import evdator.TestApp;
import evdator.data.value.APiecewiseFunction1d.Entry;
import evdator.feature.flowpaths.FlowElement;

/** The power laws of the flow element models, as written to the project file. */
class PowerlawFormulasTest
	{
	/**
	 * Used only to build expected values; the code under test must work with the same density and
	 * viscosity for checks at 1e-12 to pass.
	 */
	private static final double RHO = 1.2041, MU = 1.81e-5;

	private static FlowElement element (PowerlawModel m)
		{
		// Called for its side effect before the element is made; its result is not used.
		TestApp.get();
		return new FlowElement ("e", null, java.awt.Color.RED, m);
		}

	private static UnitDouble ud (double v, Unit u)
		{
		return new UnitDouble (v, u);
		}

	@Test
	void openingsLeaksAndDoorways()
		{
		FlowElement orifice = element (PowerlawModel.ORIFICE_AREA);
		assertEquals (0.5, PowerlawUtil.getFlowExponent (orifice), 0, "an opening's exponent");
		// Cd·A·√(2ρ) with A 1 m² and Cd 0.6 is 0.6 × 1.5518 ≈ 0.931.
		assertEquals (0.6 * Math.sqrt (2 * RHO), PowerlawUtil.getTurbulentFlow (orifice), 1e-12, "1 m², Cd 0.6");
		// the laminar line meets the power law at the transition flow F = A·Re·μ/D
		double c = PowerlawUtil.getTurbulentFlow (orifice), cl = PowerlawUtil.getLaminarFlow (orifice);
		// With Re 30 and the hydraulic diameter √(4/π) ≈ 1.128 m of a 1 m² circle, ft ≈ 30 ×
		// 1.81e-5 / 1.128 ≈ 4.81e-4 kg/s; dpt is the pressure where the laminar flow cl·ΔP reaches
		// ft.
		double ft = 1 * 30 * MU / Math.sqrt (4 / Math.PI), dpt = ft / cl;
		assertEquals (ft, c * Math.pow (dpt, 0.5), 1e-12);

		FlowElement leak = element (PowerlawModel.LEAKAGE_AREA);
		leak.set (FlowElement.LEAKAGE_AREA_TYPE, LeakageAreaType.AREA);
		// An area of 3.5e-4 m² rated at 10 Pa with exponent 0.65: C·10^0.65 equals the orifice
		// flow Cd·A·√(2ρ·10) at the rating pressure.
		assertEquals (0.6 * 3.5e-4 * Math.sqrt (2 * RHO * 10) * Math.pow (10, -0.65), PowerlawUtil.getTurbulentFlow (leak), 1e-15, "rated at 10 Pa, per m² of path");
		assertEquals ("plr_leak3", PowerlawUtil.getPowerlawModelType (leak, PowerlawModel.Usage.FLOWPATH));
		leak.set (FlowElement.LEAKAGE_AREA_TYPE, LeakageAreaType.ITEM);
		assertTrue (PowerlawUtil.isLeakageAreaPerItem (leak));
		assertEquals ("plr_leak1", PowerlawUtil.getPowerlawModelType (leak, PowerlawModel.Usage.FLOWPATH));

		FlowElement door = element (PowerlawModel.TWOWAY_ONE);
		// The doorway area is 1.6 m², so C ≈ 0.6 × 1.6 × 1.5518 ≈ 1.49.
		assertEquals (0.6 * 2 * 0.8 * Math.sqrt (2 * RHO), PowerlawUtil.getTurbulentFlow (door), 1e-12, "2 m × 0.8 m doorway");

		FlowElement fan = element (PowerlawModel.CONSTANT_VOLUME_FLOW_FAN);
		// Compared exactly, with no tolerance.
		assertEquals (0, PowerlawUtil.getTurbulentFlow (fan), "a fan is no power law");
		}

	@Test
	void testDataAndShaftLawsPassThroughTheirPoints()
		{
		FlowElement one = element (PowerlawModel.TEST_ONE);
		one.set (FlowElement.PRESSURE_DIFFERENCE, ud (25, SI.PASCAL));
		one.set (FlowElement.FLOWRATE, ud (0.05, SI.KILOGRAM.divide (SI.SECOND)));
		double n = PowerlawUtil.getFlowExponent (one);
		// With a single test point the coefficient is fitted so that C·25^n gives back 0.05 kg/s,
		// whatever the exponent is.
		assertEquals (0.05, PowerlawUtil.getTurbulentFlow (one) * Math.pow (25, n), 1e-12);

		FlowElement two = element (PowerlawModel.TEST_TWO);
		double n2 = PowerlawUtil.getFlowExponent (two), c2 = PowerlawUtil.getTurbulentFlow (two);
		// Two points fix both values: n = ln(0.029/0.019) / ln(10/4) ≈ 0.4229 / 0.9163 ≈ 0.462,
		// and C then follows from either point.
		assertEquals (0.019, c2 * Math.pow (4, n2), 1e-12, "(4 Pa, 0.019 kg/s)");
		assertEquals (0.029, c2 * Math.pow (10, n2), 1e-12, "(10 Pa, 0.029 kg/s)");

		FlowElement shaft = element (PowerlawModel.SHAFT);
		PowerlawMathUtil.ShaftCalcOutput s = PowerlawMathUtil.getShaftData (3, 1, 10, 0.1);
		// The expected exponent comes from the same shaft calculation, so this only checks that
		// the shaft element's defaults agree with these inputs.
		assertEquals (s.flowExponent, PowerlawUtil.getFlowExponent (shaft), 1e-12);
		// at 0.5 m/s the law gives the mass flow ρ·A·v through the friction loss it was fitted to
		double dh = 0.4, re = RHO * 0.5 * dh / MU;
		// Darcy-Weisbach loss f·(3/dh)·ρv²/2 with v² = 0.25; Re = 1.2041 × 0.5 × 0.4 / 1.81e-5 ≈
		// 13300.
		double dp = PowerlawMathUtil.frictionFactor (re, 0.1 / dh) * 3 / dh * RHO * 0.25 / 2;
		assertEquals (RHO * 0.5, PowerlawUtil.getTurbulentFlow (shaft) * Math.pow (dp, s.flowExponent), 1e-9);
		// In laminar flow the factor is 64/Re, 0.064 at Re 1000, whatever the roughness.
		assertEquals (64 / 1000.0, PowerlawMathUtil.frictionFactor (1000, 0.01), 1e-12, "laminar friction");
		}

	@Test
	void fanCurveAndFlowCurveFits()
		{
		// P = 150 - 20·F - 5·F²: fitted exactly, free delivery at F = 3.831
		Entry[] pts = new Entry[5];
		for (int i = 0; i < 5; i++)
			pts[i] = new Entry (ud (i, SI.KILOGRAM.divide (SI.SECOND)), ud (150 - 20 * i - 5 * i * i, SI.PASCAL));
		CubicFanPerformanceCurveUtil.CurveData fit = CubicFanPerformanceCurveUtil.getCurveData (pts, SI.KILOGRAM.divide (SI.SECOND), SI.PASCAL);
		// The coefficients run in rising powers of F, so the last 0 shows that the cubic adds no
		// F³ term to exact quadratic data.
		assertArrayEquals (new double[] { 150, -20, -5, 0 }, fit.coefficients, 1e-9);
		// The positive root of 5F² + 20F - 150 = 0 is (-20 + √3400) / 10.
		assertEquals ((-20 + Math.sqrt (400 + 3000)) / 10, fit.freeDeliveryFlow, 1e-9);

		// the Q vs P spline passes through its points
		CubicFlowFunction qvp = (CubicFlowFunction) IPowerlawObj.Q_V_P_CURVE.defVal;
		for (Entry e : qvp.getInput())
			assertEquals (e.y.getValue (e.y.getUnit()), qvp.calculateYValue (e.x.getValue (e.x.getUnit())), 1e-9);
		// a repeated point changes nothing
		Entry[] in = qvp.getInput();
		CubicFlowFunction repeated = new CubicFlowFunction (in[0], in[1], in[2], in[2], in[3]);
		// The 0.5 step is exact in binary, so the loop visits 21 points and ends exactly at 10.
		for (double x = 0; x <= 10; x += 0.5)
			assertEquals (qvp.calculateYValue (x), repeated.calculateYValue (x), 1e-9, "at " + x);
		}
	}
