/*
 * Declares the property definitions for a flow element's powerlaw, fan, stair, door, crack and
 * duct settings, along with their default values. Each DisplayProp constant goes through the same
 * builder chain: build with a key, default, label and description, then attrStoreAsPlainOldData to
 * register it in PROP_TYPES, then usually attrComparisonEditor, and finally attrFinish. The two
 * curve properties are Function1dProp objects whose default data comes from private static helper
 * methods. Two static methods return fixed lists that separate the general flow-element properties
 * from the duct ones.
 */
package evdator.feature.dependencies.powerlaw;

import java.io.Serializable;
import java.util.Collection;
import java.util.List;

import org.jscience.physics.units.NonSI;
import org.jscience.physics.units.SI;
import org.jscience.physics.units.Unit;

import thunderheadeng.gui.ILabeled;
import thunderheadeng.gui.framework.property.DisplayProp;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.units.UnitDoubleVR;

import evdator.Intl;
import evdator.data.IMerlinObj;
import evdator.data.property.Function1dProp;
import evdator.data.value.APiecewiseFunction1d;
import evdator.data.value.PiecewiseFunction1d;
import evdator.feature.props.DisplayProps;
import evdator.feature.props.PropComparisons;
import evdator.feature.props.PropertyDefs;
import evdator.unitsystem.SIUS;

/**
 * Dependencies referenced by the powerlaw.
 */
public interface IPowerlawObj extends IMerlinObj, Serializable {

	/**
	 * Like every field declared in an interface, this is implicitly public, static and final.
	 */
	long serialVersionUID = 7829444618286808969L;

	/**
	 * Root registry with no parent definitions. It is declared before every property because
	 * interface fields initialize in textual order, and each later initializer passes PROP_TYPES
	 * into attrStoreAsPlainOldData or storeAsPlainOldData; moved lower, those calls would receive
	 * null.
	 */
	static final PropertyDefs<IPowerlawObj> PROP_TYPES = PropertyDefs.<IPowerlawObj>defsRoot(IPowerlawObj.class, PropertyDefs.none());

	/**
	 * Enum-valued property with ORIFICE_AREA as its default. The comparison editor is built from
	 * PowerlawModel.values(), so any constant added to that enum appears in the editor options
	 * without further changes here.
	 */
	public static final DisplayProp<PowerlawModel> POWERLAW_MODEL = DisplayProps
			.build("FlowElement.POWERLAW_MODEL", PowerlawModel.class, PowerlawModel.ORIFICE_AREA,
					Intl.intl("Powerlaw Model"), Intl.intl("Powerlaw Model for Element mass flow.")).attrStoreAsPlainOldData(PROP_TYPES)
					.attrComparisonEditor(PropComparisons.factory().options(PowerlawModel.values())).attrFinish();

	/**
	 * Default is 1 m² of opening. In this property the trailing number given to build is repeated
	 * in unitdouble(2), and most UnitDouble properties below pair the two numbers the same way.
	 */
	public static final DisplayProp<UnitDouble> CROSS_SECTIONAL_AREA = DisplayProps.build("FlowElement.CROSS_SECTIONAL_AREA",
			new UnitDouble(1, SI.METER.pow(2)), Intl.intl("Cross-Sectional Area"), Intl.intl("Total area of the opening."), 2).attrStoreAsPlainOldData(PROP_TYPES).attrComparisonEditor(PropComparisons.factory().unitdouble(2)).attrFinish();
	/**
	 * Unlike the UnitDouble properties, the exponent and the coefficient below are bare Doubles
	 * with no unit, so their editor is dbl() and build takes no trailing number.
	 */
	public static final DisplayProp<Double> PRESSURE_EXPONENT = DisplayProps
			.build("FlowElement.PRESSURE_EXPONENT", 0.65, Intl.intl("Flow Exponent"), Intl.intl("n of the mass flow powerlaw formula.")).attrStoreAsPlainOldData(PROP_TYPES)
			.attrComparisonEditor(PropComparisons.factory().dbl()).attrFinish();
	public static final DisplayProp<Double> DISCHARGE_COEFFICIENT = DisplayProps
			.build("FlowElement.DISCHARGE_COEFFICIENT", 0.6, Intl.intl("Discharge Coefficient"), Intl.intl("C of the mass flow powerlaw formula."))
			.attrStoreAsPlainOldData(PROP_TYPES).attrComparisonEditor(PropComparisons.factory().dbl()).attrFinish();
	/**
	 * Dimensionless Double that defaults to 30.0.
	 */
	public static final DisplayProp<Double> REYNOLDS_NUMBER = DisplayProps
			.build("FlowElement.REYNOLDS_NUMBER", 30.0, Intl.intl("Reynolds Number"), Intl.intl("Relative ratio of viscous to inertial forces which helps dictate laminar vs. turbulent flow.")).attrStoreAsPlainOldData(PROP_TYPES).
			attrComparisonEditor(PropComparisons.factory().dbl()).attrFinish();

	public static final DisplayProp<UnitDouble> STAIR_SHAFT_DZ = DisplayProps
			.build("FlowElement.STAIR_SHAFT_DZ", new UnitDouble(3, SI.METER), Intl.intl("Distance Between Levels"),
					Intl.intl("Vertical distance between doorways of the stairwell."), 0).attrStoreAsPlainOldData(PROP_TYPES)
					.attrComparisonEditor(PropComparisons.factory().unitdouble(0)).attrFinish();
	/**
	 * Reference pressure of 10 Pa that goes with the leakage-area properties below.
	 */
	public static final DisplayProp<UnitDouble> PRESSURE_DIFFERENCE = DisplayProps
			.build("FlowElement.PRESSURE_DIFFERENCE", new UnitDouble(10, SI.PASCAL), Intl.intl("Pressure Difference"),
					Intl.intl("The reference pressure difference for the associated leakage rating."), 15).attrStoreAsPlainOldData(PROP_TYPES)
					.attrComparisonEditor(PropComparisons.factory().unitdouble(15)).attrFinish();
	/**
	 * Selects which of the per-item, per-length or per-area leakage properties below applies; the
	 * default is ITEM.
	 */
	public static final DisplayProp<LeakageAreaType> LEAKAGE_AREA_TYPE = DisplayProps
			.build("FlowElement.LEAKAGE_AREA_TYPE", LeakageAreaType.class, LeakageAreaType.ITEM, Intl.intl("Leakage Area Type"),
					Intl.intl("Determines how the total leakage area for the flow path will be calculated.")).attrStoreAsPlainOldData(PROP_TYPES)
					.attrComparisonEditor(PropComparisons.factory().options(LeakageAreaType.values()))
					.attrFinish();
	/**
	 * Unlike its neighbours, this property has no comparison editor and passes an empty plain
	 * string as its description instead of an Intl string. It is still registered with PROP_TYPES
	 * and is still listed in getDuctFlowElementRejectedProps.
	 */
	@Deprecated
	public static final DisplayProp<UnitDouble> LEAKAGE_AREA = DisplayProps
			.build("FlowElement.LEAKAGE_AREA", new UnitDouble(1, SI.METER.pow(2)), Intl.intl("Leakage Area"),
					"", 2).attrStoreAsPlainOldData(PROP_TYPES).attrFinish();
	public static final DisplayProp<UnitDouble> LEAKAGE_AREA_PER_ITEM = DisplayProps.build("FlowElement.LEAKAGE_AREA_PER_ITEM",
			new UnitDouble(1, SI.METER.pow(2)), Intl.intl("Area per Item"), Intl.intl("Leakage Area per flow path item."), 2).attrStoreAsPlainOldData(PROP_TYPES)
			.attrComparisonEditor(PropComparisons.factory().unitdouble(2)).attrFinish();
	/**
	 * The unit is meters because an area divided by a length leaves a length.
	 */
	public static final DisplayProp<UnitDouble> LEAKAGE_AREA_PER_LENGTH = DisplayProps.build("FlowElement.LEAKAGE_AREA_PER_LENGTH",
			new UnitDouble(1, SI.METER), Intl.intl("Area per Unit Length"), Intl.intl("Leakage Area per flow path length."), 0).attrStoreAsPlainOldData(PROP_TYPES)
			.attrComparisonEditor(PropComparisons.factory().unitdouble(0)).attrFinish();
	/**
	 * Area divided by area is dimensionless, hence Unit.ONE. The default ratio of 3.5e-4
	 * corresponds to 0.035 m² of leakage for each 100 m² of flow-path area.
	 */
	public static final DisplayProp<UnitDouble> LEAKAGE_AREA_PER_AREA = DisplayProps.build("FlowElement.LEAKAGE_AREA_PER_AREA",
			new UnitDouble(3.5e-4, Unit.ONE), Intl.intl("Area per Unit Area"), Intl.intl("Leakage area per flow path area."), 10).attrStoreAsPlainOldData(PROP_TYPES)
			.attrComparisonEditor(PropComparisons.factory().unitdouble(10)).attrFinish();

	/**
	 * A plain UnitDouble rather than a DisplayProp, so it is not registered in PROP_TYPES. Its
	 * value of 1 differs from the 3.5e-4 default of LEAKAGE_AREA_PER_AREA.
	 */
	@Deprecated
	public static final UnitDouble PRE_202_LEAKAGE_AREA_PER_AREA = new UnitDouble(1, Unit.ONE);

	/**
	 * Unit is people per square meter, built as ONE divided by m², and the default is 0. The build
	 * number (22) and the editor number (8) differ here, unlike most neighbours.
	 */
	public static final DisplayProp<UnitDouble> PEOPLE_DENSITY = DisplayProps
			.build("FlowElement.PEOPLE_DENSITY", new UnitDouble(0, Unit.ONE.divide(SI.METER.pow(2))), Intl.intl("People Density"),
					Intl.intl("Density of people occupying the stairwell."), 22).attrStoreAsPlainOldData(PROP_TYPES).attrComparisonEditor(PropComparisons.factory().unitdouble(8)).attrFinish();
	/**
	 * Defaults to false. The custom editor labels true as "is open" and false as "is closed".
	 */
	public static final DisplayProp<Boolean> STAIR_TREADS_OPEN = DisplayProps.build("FlowElement.STAIR_TREADS_OPEN", Boolean.valueOf(false),
			Intl.intl("Stair Treads"), Intl.intl("The stair tread can either be open or closed, affecting airflow.")).attrStoreAsPlainOldData(PROP_TYPES)
			.attrComparisonEditor(PropComparisons.factory().booleanCustom(Intl.intl("is open"), Intl.intl("is closed"))).attrFinish();

	/**
	 * Stair-shaft perimeter (10 m) and roughness (0.1 m). Both are separate from DUCT_PERIMETER
	 * and DUCT_ROUGHNESS, which use different keys and millimeter defaults.
	 */
	public static final DisplayProp<UnitDouble> PERIMETER = DisplayProps.build("FlowElement.PERIMETER", new UnitDouble(10, SI.METER), Intl.intl("Perimeter"),
			Intl.intl("Length of the perimeter of the cross-sectional area of the shaft, determining hydraulic diameter."), 0).attrStoreAsPlainOldData(PROP_TYPES)
			.attrComparisonEditor(PropComparisons.factory().unitdouble(0)).attrFinish();
	public static final DisplayProp<UnitDouble> ROUGHNESS = DisplayProps.build("FlowElement.ROUGHNESS", new UnitDouble(0.1, SI.METER),
			Intl.intl("Roughness"), Intl.intl("Average size of protrusions from the shaft wall into the airflow."), 0).attrStoreAsPlainOldData(PROP_TYPES)
			.attrComparisonEditor(PropComparisons.factory().unitdouble(0)).attrFinish();

	/**
	 * Volume flow limit in m³/s, used together with REGULATING_PRESSURE and REVERSE_FLOW_FRACTION.
	 * These three are dropped together for ducts.
	 */
	public static final DisplayProp<UnitDouble> MAX_FLOW_RATE = DisplayProps.build("FlowElement.MAX_FLOW_RATE",
			new UnitDouble(0.020, SI.METER.pow(3).divide(SI.SECOND)), Intl.intl("Vent Max Volume Flow Rate"),
			Intl.intl("Maximum airflow rate allowed through paths using this element."), 27).attrStoreAsPlainOldData(PROP_TYPES)
			.attrComparisonEditor(PropComparisons.factory().unitdouble(27)).attrFinish();

	public static final DisplayProp<UnitDouble> REGULATING_PRESSURE = DisplayProps.build("FlowElement.REGULATING_PRESSURE",
			new UnitDouble(0.5, SI.PASCAL), Intl.intl("Regulating Pressure"),
			Intl.intl("Approximate pressure difference above which airflow will be limited to the maximum flow rate."), 15)
			.attrStoreAsPlainOldData(PROP_TYPES).attrComparisonEditor(PropComparisons.factory().unitdouble(15)).attrFinish();

	/**
	 * Dimensionless fraction. With the default limit of 0.020 m³/s, the reverse limit described
	 * here is 0.020 × 0.0001 = 2e-6 m³/s.
	 */
	public static final DisplayProp<UnitDouble> REVERSE_FLOW_FRACTION = DisplayProps.build("FlowElement.REVERSE_FLOW_FRACTION",
			new UnitDouble(0.0001, Unit.ONE), Intl.intl("Reverse Flow Fraction"),
			Intl.intl("Fraction of the Maximum Flow Rate that this element is limited to when the pressure difference is negative."), 10)
			.attrStoreAsPlainOldData(PROP_TYPES).attrComparisonEditor(PropComparisons.factory().unitdouble(10)).attrFinish();

	/**
	 * Mass-flow limit in kg/s. Its build number (17) and editor number (26) differ, whereas the
	 * volume counterpart below uses 27 for both.
	 */
	public static final DisplayProp<UnitDouble> CONSTANT_FAN_MAX_FLOW_RATE = DisplayProps.build("FlowElement.CONSTANT_FAN_MAX_FLOW_RATE",
			new UnitDouble(1, SI.KILOGRAM.divide(SI.SECOND)), Intl.intl("Fan Max Mass Flow Rate"),
			Intl.intl("Maximum constant mass flow rate allowed of this fan."), 17).attrStoreAsPlainOldData(PROP_TYPES)
			.attrComparisonEditor(PropComparisons.factory().unitdouble(26)).attrFinish();
	public static final DisplayProp<UnitDouble> CONSTANT_FAN_VOLUME_FLOW_RATE = DisplayProps.build("FlowElement.CONSTANT_FAN_VOLUME_FLOW_RATE",
			new UnitDouble(1, SI.METER.pow(3).divide(SI.SECOND)), Intl.intl("Fan Max Volume Flow Rate"),
			Intl.intl("Maximum volumetric flow rate allowed of this fan."), 27).attrStoreAsPlainOldData(PROP_TYPES)
			.attrComparisonEditor(PropComparisons.factory().unitdouble(27)).attrFinish();
	public static final DisplayProp<UnitDouble> PERFORMANCE_CURVE_ORIFICE_AREA = DisplayProps.build("FlowElement.PERFORMANCE_CURVE_ORIFICE_AREA",
			new UnitDouble(0.01, SI.METER.pow(2)), Intl.intl("Equivalent Orifice Area"),
			Intl.intl("Fan opening."), 2).attrStoreAsPlainOldData(PROP_TYPES)
			.attrComparisonEditor(PropComparisons.factory().unitdouble(2)).attrFinish();
	/**
	 * Defaults to 0.5, unlike the 0.65 default of the general PRESSURE_EXPONENT.
	 */
	public static final DisplayProp<Double> PERFORMANCE_CURVE_PRESSURE_EXPONENT = DisplayProps
			.build("FlowElement.PERFORMANCE_CURVE_PRESSURE_EXPONENT", 0.5, Intl.intl("Cut-off Condition Flow Exponent"), Intl.intl("n of the mass flow powerlaw formula.")).attrStoreAsPlainOldData(PROP_TYPES)
			.attrComparisonEditor(PropComparisons.factory().dbl()).attrFinish();
	public static final DisplayProp<Double> PERFORMANCE_CURVE_CUTOFF_RATIO = DisplayProps
			.build("FlowElement.PERFORMANCE_CURVE_CUTOFF_RATIO", 0.1, Intl.intl("Cut-off Ratio"), Intl.intl("Fan speed ratio.")).attrStoreAsPlainOldData(PROP_TYPES)
			.attrComparisonEditor(PropComparisons.factory().dbl()).attrFinish();

	/**
	 * Interfaces cannot hold static initializer blocks, so this private static method builds the
	 * default curve for PERFORMANCE_CURVE. Each Entry lists flow rate first and pressure second,
	 * matching that property's Var order. The four points run from flow 0 at pressure 150 down to
	 * flow 4 at pressure 60, so pressure falls as flow rises.
	 */
	private static PiecewiseFunction1d getInputDefault() {
		return new PiecewiseFunction1d(new APiecewiseFunction1d.Entry[] {
				new APiecewiseFunction1d.Entry(SIUS.newud(0, 17), SIUS.newud(150d, 15)), new APiecewiseFunction1d.Entry(SIUS.newud(2, 17), SIUS.newud(125d, 15)),
				new APiecewiseFunction1d.Entry(SIUS.newud(3, 17), SIUS.newud(110d, 15)), new APiecewiseFunction1d.Entry(SIUS.newud(4, 17), SIUS.newud(60d, 15))
		});
	}

	/**
	 * This is a Function1dProp, not a DisplayProps builder, so it is registered by wrapping it in
	 * PROP_TYPES.storeAsPlainOldData. The first Var (flow rate, kg/s) is the x axis and the second
	 * (pressure, Pa) the y axis. Both span the full double range.
	 */
	public static final Function1dProp PERFORMANCE_CURVE = PROP_TYPES.storeAsPlainOldData(new Function1dProp("FlowElement.PERFORMANCE_CURVE",
			getInputDefault(), Intl.intl("Performance Curve"), Intl.intl("Edit Performance curve data."), Intl.intl("Flow Element"),
			new Function1dProp.Var(Intl.intl("Flow Rate"), 17, UnitDoubleVR.between(-Double.MAX_VALUE, Double.MAX_VALUE, SI.KILOGRAM.divide(SI.SECOND), true, true)),
			new Function1dProp.Var(Intl.intl("Pressure"), 15, UnitDoubleVR.between(-Double.MAX_VALUE, Double.MAX_VALUE, SI.PASCAL, true, true))
	)).attrFinish();

	@SuppressWarnings("unchecked")
	private static APiecewiseFunction1d getQvPDefault() {
		// Each Entry is written as pressure difference then volume flow, as the inline notes mark.
		// The points are (0,0), (1,2), (4,7) and (10,10), so the default curve passes through the
		// origin, giving zero flow at zero pressure difference.
		return new CubicFlowFunction(new APiecewiseFunction1d.Entry[] {
				new APiecewiseFunction1d.Entry(SIUS.newud(0, 15), // dP
						SIUS.newud(0, 27)), // Qv
				new APiecewiseFunction1d.Entry(SIUS.newud(1, 15), SIUS.newud(2, 27)), new APiecewiseFunction1d.Entry(SIUS.newud(4, 15), SIUS.newud(7, 27)),
				new APiecewiseFunction1d.Entry(SIUS.newud(10, 15), SIUS.newud(10, 27))
		});
	}

	/**
	 * The axes are reversed from PERFORMANCE_CURVE: pressure is x and volume flow is y. The extra
	 * UnitDouble array gives the default lower-left corner (0,0) and upper-right corner (20,20),
	 * which contain every default data point, whose largest is (10,10).
	 */
	public static final Function1dProp Q_V_P_CURVE = PROP_TYPES.storeAsPlainOldData(new Function1dProp("FlowElement.Q_V_P_CURVE",
			getQvPDefault(), Intl.intl("Q vs P"), Intl.intl("Volume flow as a function of pressure difference across the element."), Intl.intl("Flow Elements"),
			new Function1dProp.Var(Intl.intl("Pressure"), 15, UnitDoubleVR.between(-Double.MAX_VALUE, Double.MAX_VALUE, SI.PASCAL, true, true)),
			new Function1dProp.Var(Intl.intl("Flow Rate"), 27, UnitDoubleVR.between(-Double.MAX_VALUE, Double.MAX_VALUE, SI.METER.pow(3).divide(SI.SECOND), true, true)),
			new UnitDouble[] { //------------------------- default lower left (smallest values)
					new UnitDouble(0, SIUS.unit(15)), new UnitDouble(0, SIUS.unit(27)),
					//----------------------- default upper right (largest values)
					new UnitDouble(20, SIUS.unit(15)), new UnitDouble(20, SIUS.unit(27))
			})).attrFinish();

	/**
	 * Default doorway is 2 m high and 0.8 m wide.
	 */
	public static final DisplayProp<UnitDouble> DOOR_HEIGHT = DisplayProps.build("FlowElement.DOOR_HEIGHT",
			new UnitDouble(2, SI.METER), Intl.intl("Height"), Intl.intl("Doorway height"), 0).attrStoreAsPlainOldData(PROP_TYPES)
			.attrComparisonEditor(PropComparisons.factory().unitdouble(0)).attrFinish();
	public static final DisplayProp<UnitDouble> DOOR_WIDTH = DisplayProps.build("FlowElement.DOOR_WIDTH",
			new UnitDouble(0.8, SI.METER), Intl.intl("Width"), Intl.intl("Doorway width"), 0).attrStoreAsPlainOldData(PROP_TYPES)
			.attrComparisonEditor(PropComparisons.factory().unitdouble(0)).attrFinish();

	/**
	 * Keys from here on use the "IPowerlawObj." prefix instead of "FlowElement.", and
	 * PRESSURE_DIFFERENCE1 and PRESSURE_DIFFERENCE2 use "IPowerLawObj." with a capital L. Each key
	 * string identifies its property, so editing one changes that property's key.
	 */
	public static final DisplayProp<UnitDouble> CRACK_WIDTH = DisplayProps.build("IPowerlawObj.CRACK_WIDTH",
			new UnitDouble(0.002, SI.METER), Intl.intl("Crack Width"), Intl.intl("The overall width of the crack.") , 0).attrStoreAsPlainOldData(PROP_TYPES)
			.attrComparisonEditor(PropComparisons.factory().unitdouble(0)).attrFinish();
	public static final DisplayProp<UnitDouble> CRACK_LENGTH = DisplayProps.build("IPowerlawObj.CRACK_LENGTH",
			new UnitDouble(2, SI.METER), Intl.intl("Crack Length"), Intl.intl("The overall length of the crack.") , 0).attrStoreAsPlainOldData(PROP_TYPES)
			.attrComparisonEditor(PropComparisons.factory().unitdouble(0)).attrFinish();

	/**
	 * Single-point flow rate, with the same 0.019 kg/s default as FLOWRATE1.
	 */
	public static final DisplayProp<UnitDouble> FLOWRATE = DisplayProps.build("IPowerlawObj.FLOWRATE",
			new UnitDouble(0.019, SI.KILOGRAM.divide(SI.SECOND)), Intl.intl("Flow Rate"),
			Intl.intl("The measured flow rate across the data point.") , 17).attrStoreAsPlainOldData(PROP_TYPES)
			.attrComparisonEditor(PropComparisons.factory().unitdouble(17)).attrFinish();
	/**
	 * The two-point defaults are 0.019 kg/s at 4 Pa and 0.029 kg/s at 10 Pa, pairing FLOWRATE1
	 * with PRESSURE_DIFFERENCE1 and FLOWRATE2 with PRESSURE_DIFFERENCE2.
	 */
	public static final DisplayProp<UnitDouble> FLOWRATE1 = DisplayProps.build("IPowerlawObj.FLOWRATE1",
			new UnitDouble(0.019, SI.KILOGRAM.divide(SI.SECOND)), Intl.intl("Flow Rate (Point 1)"),
			Intl.intl("The measured flow rate across the first data point.") , 17).attrStoreAsPlainOldData(PROP_TYPES)
			.attrComparisonEditor(PropComparisons.factory().unitdouble(17)).attrFinish();
	public static final DisplayProp<UnitDouble> FLOWRATE2 = DisplayProps.build("IPowerlawObj.FLOWRATE2",
			new UnitDouble(0.029, SI.KILOGRAM.divide(SI.SECOND)), Intl.intl("Flow Rate (Point 2)"),
			Intl.intl("The measured flow rate across the second data point.") , 17).attrStoreAsPlainOldData(PROP_TYPES)
			.attrComparisonEditor(PropComparisons.factory().unitdouble(17)).attrFinish();
	public static final DisplayProp<UnitDouble> PRESSURE_DIFFERENCE1 = DisplayProps.build("IPowerLawObj.PRESSURE_DIFFERENCE1",
			new UnitDouble(4, SI.PASCAL), Intl.intl("Pressure Difference (Point 1)"),
			Intl.intl("The measured pressure drop across the first data point.") , 15).attrStoreAsPlainOldData(PROP_TYPES)
			.attrComparisonEditor(PropComparisons.factory().unitdouble(15)).attrFinish();
	public static final DisplayProp<UnitDouble> PRESSURE_DIFFERENCE2 = DisplayProps.build("IPowerlawObj.PRESSURE_DIFFERENCE2",
			new UnitDouble(10, SI.PASCAL), Intl.intl("Pressure Difference (Point 2)"),
			Intl.intl("The measured pressure drop across the second data point.") , 15).attrStoreAsPlainOldData(PROP_TYPES)
			.attrComparisonEditor(PropComparisons.factory().unitdouble(15)).attrFinish();

	/**
	 * The key "IPowerlawObj.ROUGHNESS" differs from ROUGHNESS's "FlowElement.ROUGHNESS", so the
	 * two are stored separately. This default is in millimeters (0.09 mm) rather than meters.
	 */
	public static final DisplayProp<UnitDouble> DUCT_ROUGHNESS = DisplayProps.build("IPowerlawObj.ROUGHNESS",
			new UnitDouble(0.09, SI.MILLI(SI.METER)), Intl.intl("Roughness"),
			Intl.intl("Average size of protrusions within the duct."), 0).attrStoreAsPlainOldData(PROP_TYPES)
			.attrComparisonEditor(PropComparisons.factory().unitdouble(0)).attrFinish();

	/**
	 * Duct orifice defaults are 0.01 m² of area and an exponent of 0.5. These stand apart from
	 * CROSS_SECTIONAL_AREA (1 m²) and PRESSURE_EXPONENT (0.65).
	 */
	public static final DisplayProp<UnitDouble> DUCT_ORIFICE_CROSS_SECTIONAL_AREA = DisplayProps.build("IPowerlawObj.DUCT_CROSS_SECTIONAL_AREA",
			new UnitDouble(0.01, SI.METER.pow(2)), Intl.intl("Cross-Sectional Area"), Intl.intl("Total area of the opening."), 2).attrStoreAsPlainOldData(PROP_TYPES)
			.attrComparisonEditor(PropComparisons.factory().unitdouble(2)).attrFinish();
	public static final DisplayProp<Double> DUCT_ORIFICE_PRESSURE_EXPONENT = DisplayProps
			.build("IPowerlawObj.DUCT_PRESSURE_EXPONENT", 0.5, Intl.intl("Flow Exponent"), Intl.intl("n of the mass flow powerlaw formula.")).attrStoreAsPlainOldData(PROP_TYPES)
			.attrComparisonEditor(PropComparisons.factory().dbl()).attrFinish();

	/**
	 * Duct cross-section choices offered by DUCT_SHAPE. Each constant carries a localized label
	 * and an empty description, and ILabeled exposes them through getName and getDescription.
	 */
	public static enum DuctShape implements ILabeled {
		CIRCLE(Intl.intl("Circle"), "", 0),
		RECTANGLE(Intl.intl("Rectangle"), "", 1),
		OVAL(Intl.intl("Oval"), "", 2),
		OTHER(Intl.intl("Other"), "", 3);

		/**
		 * This field holds the localized label. It is distinct from Enum.name(), which still
		 * returns the constant identifier such as CIRCLE.
		 */
		final public String name;
		final public String description;
		@SuppressWarnings("unused")
		final public int shape_id;

		private DuctShape(String name, String description, int id) {
			this.name = name;
			this.description = description;
			this.shape_id = id;
		}
		@Override
		public String getName() {
			return name;
		}
		@Override
		public String getDescription() {

			return description;
		}

	}

	/**
	 * Defaults to CIRCLE. The options come from DuctShape.values().
	 */
	public static final DisplayProp<DuctShape> DUCT_SHAPE = DisplayProps
			.build("IPowerlawObj.DUCT_SHAPE", DuctShape.class, DuctShape.CIRCLE, Intl.intl("Duct Shape"),
					Intl.intl("The shape of the duct."))
			.attrStoreAsPlainOldData(PROP_TYPES).attrComparisonEditor(PropComparisons.factory().options(DuctShape.values())).attrFinish();

	/**
	 * The circle diameter, rectangle sides and oval axes all default to 200 mm.
	 */
	public static final DisplayProp<UnitDouble> DUCT_CIRCLE_DIAMETER = DisplayProps.build("IPowerlawObj.CIRCLE_DIAMETER",
			new UnitDouble(200, SI.MILLI(SI.METER)), Intl.intl("Diameter"), Intl.intl("The diameter of a circular duct."), 0).
			attrStoreAsPlainOldData(PROP_TYPES).attrComparisonEditor(PropComparisons.factory().unitdouble(0)).attrFinish();
	public static final DisplayProp<UnitDouble> DUCT_RECT_HEIGHT = DisplayProps.build("IPowerlawObj.RECTANGULAR_HEIGHT",
			new UnitDouble(200, SI.MILLI(SI.METER)), Intl.intl("Height"), Intl.intl("The height dimension of a rectangular duct."), 0).
			attrStoreAsPlainOldData(PROP_TYPES).attrComparisonEditor(PropComparisons.factory().unitdouble(0)).attrFinish();
	public static final DisplayProp<UnitDouble> DUCT_RECT_WIDTH = DisplayProps.build("IPowerlawObj.RECTANGULAR_WIDTH",
			new UnitDouble(200, SI.MILLI(SI.METER)), Intl.intl("Width"), Intl.intl("The width dimension of a rectangular duct."), 0).
			attrStoreAsPlainOldData(PROP_TYPES).attrComparisonEditor(PropComparisons.factory().unitdouble(0)).attrFinish();
	public static final DisplayProp<UnitDouble> DUCT_OVAL_MAJOR = DisplayProps.build("IPowerlawObj.OVAL_MAJOR",
			new UnitDouble(200, SI.MILLI(SI.METER)), Intl.intl("Major Dimension"), Intl.intl("The major cross-sectional dimension of an oval duct."), 0).
			attrStoreAsPlainOldData(PROP_TYPES).attrComparisonEditor(PropComparisons.factory().unitdouble(0)).attrFinish();
	public static final DisplayProp<UnitDouble> DUCT_OVAL_MINOR = DisplayProps.build("IPowerlawObj.OVAL_MINOR",
			new UnitDouble(200, SI.MILLI(SI.METER)), Intl.intl("Minor Dimension"), Intl.intl("The minor cross-sectional dimension of an oval duct."), 0).
			attrStoreAsPlainOldData(PROP_TYPES).attrComparisonEditor(PropComparisons.factory().unitdouble(0)).attrFinish();
	/**
	 * These defaults match the 200 mm default circle. The perimeter is π × 200 mm ≈ 628.32 mm, and
	 * the flow area uses cm², π × (10 cm)² ≈ 314.159 cm².
	 */
	public static final DisplayProp<UnitDouble> DUCT_PERIMETER = DisplayProps.build("IPowerlawObj.DUCT_PERIMETER",
			new UnitDouble(628.32, SI.MILLI(SI.METER)), Intl.intl("Perimeter"), Intl.intl("The perimeter of a generic duct."), 0).
			attrStoreAsPlainOldData(PROP_TYPES).attrComparisonEditor(PropComparisons.factory().unitdouble(0)).attrFinish();
	public static final DisplayProp<UnitDouble> DUCT_FLOW_AREA = DisplayProps.build("IPowerlawObj.DUCT_FLOW_AREA",
			new UnitDouble(314.159, SI.CENTI(SI.METER).pow(2)), Intl.intl("Flow Area"), Intl.intl("The flow area of a generic duct."), 0).
			attrStoreAsPlainOldData(PROP_TYPES).attrComparisonEditor(PropComparisons.factory().unitdouble(0)).attrFinish();
	/**
	 * Unit is liters per second per square meter, and the default is 0.
	 */
	public static final DisplayProp<UnitDouble> DUCT_LEAKAGE_RATE = DisplayProps.build("IPowerlawObj.LEAKAGE_RATE",
			new UnitDouble(0, NonSI.LITER.divide(SI.SECOND).divide(SI.METER.pow(2))), Intl.intl("Leakage Rate"),
			Intl.intl("The rate at which air escapes the duct and enters the surrounding zone."), 28).attrStoreAsPlainOldData(PROP_TYPES).
			attrComparisonEditor(PropComparisons.factory().unitdouble(28)).attrFinish();

	/**
	 * Returns a new immutable List.of for each call, so adding to or removing from the result
	 * throws. It holds 20 general flow-element properties (leakage, stair shaft, vent limits,
	 * door, crack, measured points and PRESSURE_EXPONENT). It has no overlap with
	 * getFlowElementRejectedProps. The element type is Object because the list mixes DisplayProp
	 * types.
	 */
	public static Collection<Object> getDuctFlowElementRejectedProps() {
		return List.of(
				LEAKAGE_AREA_TYPE, LEAKAGE_AREA, LEAKAGE_AREA_PER_ITEM, LEAKAGE_AREA_PER_LENGTH,
				LEAKAGE_AREA_PER_AREA, PERIMETER, ROUGHNESS,
				MAX_FLOW_RATE, REGULATING_PRESSURE, REVERSE_FLOW_FRACTION,
				DOOR_HEIGHT, DOOR_WIDTH, CRACK_LENGTH, CRACK_WIDTH,
				FLOWRATE, FLOWRATE1, FLOWRATE2, PRESSURE_DIFFERENCE1,
				PRESSURE_DIFFERENCE2, PRESSURE_EXPONENT);
	}

	/**
	 * Lists all 12 DUCT_ constants declared above, so a new duct property needs to be added here
	 * as well. Like the other method, it returns a fresh immutable list on each call.
	 */
	public static Collection<Object> getFlowElementRejectedProps() {
		return List.of(
				DUCT_ROUGHNESS, DUCT_SHAPE, DUCT_CIRCLE_DIAMETER, DUCT_RECT_HEIGHT, DUCT_RECT_WIDTH,
				DUCT_OVAL_MAJOR, DUCT_OVAL_MINOR, DUCT_PERIMETER, DUCT_FLOW_AREA, DUCT_LEAKAGE_RATE,
				DUCT_ORIFICE_PRESSURE_EXPONENT, DUCT_ORIFICE_CROSS_SECTIONAL_AREA);
	}

}
