package evdator.feature.dependencies.powerlaw;

import static evdator.feature.dependencies.powerlaw.PowerlawMathUtil.circleDiameter;
import static evdator.feature.dependencies.powerlaw.PowerlawMathUtil.hydraulicDiameter;
import static evdator.feature.dependencies.powerlaw.PowerlawMathUtil.orificeCoef;

import org.jscience.physics.units.SI;
import org.jscience.physics.units.Unit;

import thunderheadeng.units.UnitDouble;

import evdator.unitsystem.SIUS;

/**
 * The power law of a flow element, F = C·ΔP^n (F mass flow kg/s, ΔP Pa), from the data of its
 * model: turbulent coefficient C, flow exponent n and the laminar coefficient Cl of low flows (see
 * {@link PowerlawMathUtil}). Models that are no power law (fans, curves, vents, duct friction)
 * have coefficients of 0.
 */
public class PowerlawUtil {

	/** C, n and the opening the transition to laminar flow is judged by (area, diameter). */
	private record Law(double c, double n, double area, double diameter) {
		static final Law NONE = new Law(0, 0, 0, 0);

		/** An opening of the area with discharge coefficient cd, rated at refDp. */
		static Law opening(double cd, double area, double refDp, double n, double diameter) {
			return new Law(orificeCoef(cd, area, refDp, n), n, area, diameter);
		}

		/** A law without geometry: the opening is the one with the same flow at 1 Pa (Cd 0.6). */
		static Law fitted(double c, double n) {
			double area = c / orificeCoef(0.6, 1, 1, n);
			return new Law(c, n, area, circleDiameter(area));
		}
	}

	public static double getTurbulentFlow(IPowerlawObj obj) {
		return law(obj).c;
	}

	public static double getLaminarFlow(IPowerlawObj obj) {
		if (obj.get(IPowerlawObj.POWERLAW_MODEL) == PowerlawModel.SHAFT)
			return shaft(obj).laminarCoef;
		Law law = law(obj);
		return PowerlawMathUtil.laminarCoef(law.c, law.n, law.area, law.diameter, obj.get(IPowerlawObj.REYNOLDS_NUMBER));
	}

	/** The flow exponent n (0 for models that are no power law). */
	public static double getFlowExponent(IPowerlawObj obj) {
		return law(obj).n;
	}

	/** Diameter of the circle of the area, in m. */
	public static UnitDouble areaToDiameter(UnitDouble area) {
		return new UnitDouble(circleDiameter(area.getValue(SI.METER.pow(2))), SI.METER);
	}

	/** True for a leakage element whose area is given per item. */
	public static boolean isLeakageAreaPerItem(IPowerlawObj obj) {
		return obj.get(IPowerlawObj.POWERLAW_MODEL) == PowerlawModel.LEAKAGE_AREA
				&& obj.get(IPowerlawObj.LEAKAGE_AREA_TYPE) == LeakageAreaType.ITEM;
	}

	/** The type of the element in the solver's project file, e.g. "plr_orfc" or "plr_leak2". */
	public static String getPowerlawModelType(IPowerlawObj obj, PowerlawModel.Usage usage) {
		PowerlawModel model = obj.get(IPowerlawObj.POWERLAW_MODEL);
		assert model.isUsedFor(usage) : model + " is not used for " + usage;
		if (model == PowerlawModel.LEAKAGE_AREA)
			return model.prjType + (obj.get(IPowerlawObj.LEAKAGE_AREA_TYPE).ordinal() + 1);
		return model.prjType;
	}

	/** True for elements of ducts, which keep their opening in the duct properties. */
	private static boolean isDuct(IPowerlawObj obj) {
		return obj.isSupportedLocally(IPowerlawObj.DUCT_ORIFICE_CROSS_SECTIONAL_AREA);
	}

	private static double si(IPowerlawObj obj, thunderheadeng.util.TypedProp<UnitDouble> prop, Unit unit) {
		return obj.get(prop).getValue(unit);
	}

	private static PowerlawMathUtil.ShaftCalcOutput shaft(IPowerlawObj obj) {
		return PowerlawMathUtil.getShaftData(si(obj, IPowerlawObj.STAIR_SHAFT_DZ, SI.METER), si(obj, IPowerlawObj.CROSS_SECTIONAL_AREA, SI.METER.pow(2)),
				si(obj, IPowerlawObj.PERIMETER, SI.METER), si(obj, IPowerlawObj.ROUGHNESS, SI.METER));
	}

	private static Law law(IPowerlawObj obj) {
		Unit m2 = SI.METER.pow(2);
		double cd = obj.get(IPowerlawObj.DISCHARGE_COEFFICIENT);
		double n = obj.get(IPowerlawObj.PRESSURE_EXPONENT);
		switch (obj.get(IPowerlawObj.POWERLAW_MODEL)) {
			case ORIFICE_AREA: {
				boolean duct = isDuct(obj);
				double area = si(obj, duct ? IPowerlawObj.DUCT_ORIFICE_CROSS_SECTIONAL_AREA : IPowerlawObj.CROSS_SECTIONAL_AREA, m2);
				double exp = duct ? obj.get(IPowerlawObj.DUCT_ORIFICE_PRESSURE_EXPONENT) : n;
				return Law.opening(cd, area, 1, exp, circleDiameter(area));
			}
			case LEAKAGE_AREA: {
				// per item m², per length m²/m, per area m²/m²: the area of one unit of the path
				LeakageAreaTypeInfo info = new LeakageAreaTypeInfo(obj.get(IPowerlawObj.LEAKAGE_AREA_TYPE));
				double area = obj.get(info.prop).getValue(SIUS.unit(info.unit));
				return Law.opening(cd, area, si(obj, IPowerlawObj.PRESSURE_DIFFERENCE, SI.PASCAL), n, circleDiameter(area));
			}
			case TEST_ONE: {
				double flow = si(obj, IPowerlawObj.FLOWRATE, SIUS.unit(17));
				return Law.fitted(flow / Math.pow(si(obj, IPowerlawObj.PRESSURE_DIFFERENCE, SI.PASCAL), n), n);
			}
			case TEST_TWO: {
				double dp1 = si(obj, IPowerlawObj.PRESSURE_DIFFERENCE1, SI.PASCAL), dp2 = si(obj, IPowerlawObj.PRESSURE_DIFFERENCE2, SI.PASCAL);
				double f1 = si(obj, IPowerlawObj.FLOWRATE1, SIUS.unit(17)), f2 = si(obj, IPowerlawObj.FLOWRATE2, SIUS.unit(17));
				double exp = Math.log(f2 / f1) / Math.log(dp2 / dp1);
				return Law.fitted(f1 / Math.pow(dp1, exp), exp);
			}
			case CRACK_DESCRIPTION: {
				// A slit: narrow cracks flow nearly laminar (n near 1), wide ones like an opening
				// (n near 0.5); rated at 4 Pa.
				double length = si(obj, IPowerlawObj.CRACK_LENGTH, SI.METER), width = si(obj, IPowerlawObj.CRACK_WIDTH, SI.METER);
				double exp = 0.5 + 0.5 * Math.exp(-width / 0.002);
				return Law.opening(cd, length * width, 4, exp, hydraulicDiameter(length * width, 2 * (length + width)));
			}
			case STAIRWELL: {
				// Loss coefficient per 3 m of height: 4 with open treads, 8 with closed ones, raised
				// by the occupants (persons/m²).
				double area = si(obj, IPowerlawObj.CROSS_SECTIONAL_AREA, m2);
				double k = (obj.get(IPowerlawObj.STAIR_TREADS_OPEN) ? 4 : 8) * si(obj, IPowerlawObj.STAIR_SHAFT_DZ, SI.METER) / 3
						* (1 + 2 * si(obj, IPowerlawObj.PEOPLE_DENSITY, SIUS.unit(22)));
				return Law.opening(1 / Math.sqrt(k), area, 1, 0.5, circleDiameter(area));
			}
			case SHAFT: {
				PowerlawMathUtil.ShaftCalcOutput shaft = shaft(obj);
				double area = si(obj, IPowerlawObj.CROSS_SECTIONAL_AREA, m2);
				return new Law(shaft.turbulentCoef, shaft.flowExponent, area, hydraulicDiameter(area, si(obj, IPowerlawObj.PERIMETER, SI.METER)));
			}
			case TWOWAY_ONE:
			case TWOWAY_TWO: {
				double h = si(obj, IPowerlawObj.DOOR_HEIGHT, SI.METER), w = si(obj, IPowerlawObj.DOOR_WIDTH, SI.METER);
				return Law.opening(cd, h * w, 1, 0.5, hydraulicDiameter(h * w, 2 * (h + w)));
			}
			case PERFORMANCE_CURVE: {
				// below the cut-off the fan is an opening
				double area = si(obj, IPowerlawObj.PERFORMANCE_CURVE_ORIFICE_AREA, m2);
				return Law.opening(cd, area, 1, obj.get(IPowerlawObj.PERFORMANCE_CURVE_PRESSURE_EXPONENT), circleDiameter(area));
			}
			default:
				return Law.NONE;
		}
	}
}
