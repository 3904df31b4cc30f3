package evdator.feature.dependencies.powerlaw;

import java.util.EnumSet;
import java.util.Set;

import thunderheadeng.gui.ILabeled;
import thunderheadeng.util.PropertySet;

import evdator.Intl;

/**
 * The models of flow through an element (of a flow path or a duct). Most are power laws,
 * F = C·ΔP^n (F mass flow, ΔP pressure difference), whose coefficient and exponent
 * {@link PowerlawUtil} computes from the element's data; the others are fans, curves and
 * regulating vents.
 */
public enum PowerlawModel implements ILabeled {
	ORIFICE_AREA(Intl.intl("Orifice Area"), Intl.intl("Power law from the area of an opening."), "plr_orfc", Usage.FLOWPATH, Usage.DUCT),
	LEAKAGE_AREA(Intl.intl("Leakage Area"), Intl.intl("Power law from an effective leakage area rated at a pressure difference."), "plr_leak", Usage.FLOWPATH),
	STAIRWELL(Intl.intl("Stairwell"), Intl.intl("Flow between the levels of a stairwell."), "plr_stair", Usage.FLOWPATH),
	SHAFT(Intl.intl("Shaft"), Intl.intl("Flow between the levels of a shaft, from its friction."), "plr_shaft", Usage.FLOWPATH),
	Q_V_P(Intl.intl("Q vs P"), Intl.intl("Volume flow given as a curve of the pressure difference."), "plr_qvp", Usage.FLOWPATH, Usage.DUCT),
	SELF_REG_VENT(Intl.intl("Self-Regulating Vent"), Intl.intl("Vent limiting the flow to a maximum above a pressure difference."), "srv_vent", Usage.FLOWPATH),
	CONSTANT_MASS_FLOW_FAN(Intl.intl("Constant Mass Flow Fan"), Intl.intl("Fan moving a constant mass flow."), "fan_cmf", Usage.FLOWPATH, Usage.DUCT),
	CONSTANT_VOLUME_FLOW_FAN(Intl.intl("Constant Volume Flow Fan"), Intl.intl("Fan moving a constant volume flow."), "fan_cvf", Usage.FLOWPATH, Usage.DUCT),
	PERFORMANCE_CURVE(Intl.intl("Fan Performance Curve"), Intl.intl("Fan given by its pressure over flow curve."), "fan_curve", Usage.FLOWPATH, Usage.DUCT),
	TWOWAY_ONE(Intl.intl("Two-Way Flow, One Opening"), Intl.intl("Doorway with flow in both directions through one opening."), "dor_door", Usage.FLOWPATH),
	TWOWAY_TWO(Intl.intl("Two-Way Flow, Two Openings"), Intl.intl("Doorway with flow in both directions through two openings."), "dor_pl2", Usage.FLOWPATH),
	TEST_ONE(Intl.intl("Test Data (1 Point)"), Intl.intl("Power law through one measured flow at a pressure difference."), "plr_test1", Usage.FLOWPATH),
	TEST_TWO(Intl.intl("Test Data (2 Points)"), Intl.intl("Power law through two measured flows."), "plr_test2", Usage.FLOWPATH),
	CRACK_DESCRIPTION(Intl.intl("Crack Description"), Intl.intl("Power law from the length and width of a crack."), "plr_crack", Usage.FLOWPATH),
	DARCEY_COLEBROOK(Intl.intl("Darcy-Colebrook"), Intl.intl("Duct friction by the Darcy-Weisbach and Colebrook equations."), "dct_dwc", Usage.DUCT);

	/** Where a model can be used: elements of flow paths or of duct segments. */
	public enum Usage {
		FLOWPATH, DUCT
	}

	/** Key of the flow exponent of flow elements (IPowerlawObj.PRESSURE_EXPONENT). */
	private static final String KEY_EXPONENT = "FlowElement.PRESSURE_EXPONENT";

	public final String name;
	public final String desc;
	/** type of the element in the solver's project file (leakage elements add their area type) */
	public final String prjType;
	public final Set<Usage> usages;
	/** values a new element of the model starts with, beside the properties' defaults */
	public final PropertySet defaultProps = new PropertySet();

	PowerlawModel(String name, String desc, String prjType, Usage first, Usage... rest) {
		this.name = name;
		this.desc = desc;
		this.prjType = prjType;
		usages = EnumSet.of(first, rest);
		// Openings, doorways and stairwells have the exponent of turbulent flow. The value is set
		// by key, as the element properties cannot be reached while these constants are made.
		if (Set.of("ORIFICE_AREA", "STAIRWELL", "TWOWAY_ONE", "TWOWAY_TWO").contains(name()))
			defaultProps.getMap().put(KEY_EXPONENT, 0.5);
	}

	public boolean isUsedFor(Usage usage) {
		return usages.contains(usage);
	}

	@Override
	public String getName() {
		return name;
	}

	@Override
	public String getDescription() {
		return desc;
	}

	@Override
	public String toString() {
		return name;
	}
}
