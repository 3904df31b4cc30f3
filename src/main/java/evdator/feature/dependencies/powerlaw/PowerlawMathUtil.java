package evdator.feature.dependencies.powerlaw;

/**
 * The formulas of the flow elements, in SI units (m, m², Pa, kg/s) for air at 20 °C and
 * 101325 Pa. A power law gives the mass flow F = C·ΔP^n; below the transition to laminar flow an
 * element follows the line F = Cl·ΔP, which meets the power law where the flow's Reynolds number
 * is the element's transition number.
 */
public class PowerlawMathUtil {
	/** density of air, kg/m³ */
	public static final double AIR_DENSITY = 1.2041;
	/** dynamic viscosity of air, Pa·s */
	public static final double AIR_VISCOSITY = 1.81e-5;
	/** Reynolds number below which duct flow is laminar */
	public static final double RE_LAMINAR = 2300;

	/** Power law of a shaft, fitted to its friction. */
	public static class ShaftCalcOutput {
		public final double flowExponent;
		/** turbulent coefficient C, kg/(s·Pa^n) */
		public final double turbulentCoef;
		/** laminar coefficient Cl, kg/(s·Pa) */
		public final double laminarCoef;

		ShaftCalcOutput(double flowExponent, double turbulentCoef, double laminarCoef) {
			this.flowExponent = flowExponent;
			this.turbulentCoef = turbulentCoef;
			this.laminarCoef = laminarCoef;
		}
	}

	/**
	 * Coefficient of the power law of an opening: F = Cd·A·√(2ρ·ΔPr)·(ΔP/ΔPr)^n, i.e. the orifice
	 * flow at the reference pressure difference ΔPr, scaled with exponent n. For example an opening
	 * of 1 m² with Cd 0.6 and n 0.5 gives C = 0.931.
	 */
	public static double orificeCoef(double cd, double area, double refDp, double n) {
		return cd * area * Math.sqrt(2 * AIR_DENSITY * refDp) * Math.pow(refDp, -n);
	}

	/** Diameter of a circle of the area. */
	public static double circleDiameter(double area) {
		return Math.sqrt(4 * area / Math.PI);
	}

	/** Hydraulic diameter 4A/P. */
	public static double hydraulicDiameter(double area, double perimeter) {
		return perimeter > 0 ? 4 * area / perimeter : 0;
	}

	/**
	 * Laminar coefficient of a power law C, n of an opening of area A and (hydraulic) diameter D:
	 * at the transition Reynolds number re the flow is Ft = A·re·μ/D, reached by the power law at
	 * ΔPt = (Ft/C)^(1/n); the laminar line through that point is Cl = Ft/ΔPt. 0 when undefined.
	 */
	public static double laminarCoef(double c, double n, double area, double diameter, double re) {
		if (c <= 0 || n <= 0 || area <= 0 || diameter <= 0 || re <= 0)
			return 0;
		double ft = area * re * AIR_VISCOSITY / diameter;
		double dpt = Math.pow(ft / c, 1 / n);
		return ft / dpt;
	}

	/**
	 * Darcy friction factor by the Colebrook equation (64/Re for laminar flow), solved by fixed
	 * point iteration from the Swamee-Jain estimate.
	 *
	 * @param relRoughness roughness over hydraulic diameter
	 */
	public static double frictionFactor(double re, double relRoughness) {
		if (re < RE_LAMINAR)
			return 64 / re;
		double f = 0.25 / Math.pow(Math.log10(relRoughness / 3.7 + 5.74 / Math.pow(re, 0.9)), 2);
		for (int i = 0; i < 50; i++) {
			double next = Math.pow(-2 * Math.log10(relRoughness / 3.7 + 2.51 / (re * Math.sqrt(f))), -2);
			boolean done = Math.abs(next - f) < 1e-12;
			f = next;
			if (done)
				break;
		}
		return f;
	}

	/**
	 * Power law of a shaft between two openings dz apart: the friction pressure loss
	 * ΔP = f·(dz/Dh)·ρv²/2 is computed at 0.5 and 5 m/s and the power law fitted through both
	 * points; the laminar coefficient is that of Poiseuille flow, Cl = ρ·A·Dh²/(32·μ·dz).
	 *
	 * @param dz distance between the openings, m
	 * @param area cross-sectional area, m²
	 * @param perimeter perimeter of the cross-section, m
	 * @param roughness roughness of the walls, m
	 */
	public static ShaftCalcOutput getShaftData(double dz, double area, double perimeter, double roughness) {
		double dh = hydraulicDiameter(area, perimeter);
		if (dz <= 0 || area <= 0 || dh <= 0)
			return new ShaftCalcOutput(0.5, 0, 0);
		double v1 = 0.5, v2 = 5;
		double dp1 = shaftPressureLoss(v1, dz, dh, roughness);
		double dp2 = shaftPressureLoss(v2, dz, dh, roughness);
		double n = Math.log(v2 / v1) / Math.log(dp2 / dp1);
		double c = AIR_DENSITY * area * v1 / Math.pow(dp1, n);
		double cl = AIR_DENSITY * area * dh * dh / (32 * AIR_VISCOSITY * dz);
		return new ShaftCalcOutput(n, c, cl);
	}

	private static double shaftPressureLoss(double v, double length, double dh, double roughness) {
		double re = AIR_DENSITY * v * dh / AIR_VISCOSITY;
		return frictionFactor(re, roughness / dh) * length / dh * AIR_DENSITY * v * v / 2;
	}
}
