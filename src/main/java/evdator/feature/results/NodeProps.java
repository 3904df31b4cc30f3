/*
 * Declares the property keys that results nodes carry: file and run details, path values and zone
 * or junction values. Each one is a static constant built once from a key string and a default,
 * and the displayed ones also get a localized name and description; attrToProp turns each builder
 * into the property. Unit-valued properties pass a UnitSystem type, so DisplayProps shows them in
 * the current unit system while their stored defaults stay in SI.
 */
package evdator.feature.results;

import java.util.Map;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import org.jscience.physics.units.SI;

import thunderheadeng.gui.framework.property.DisplayProp;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.TypedProp;
import thunderheadeng.util.TypedProps;

import evdator.Intl;
import evdator.data.EvdatorData;
import evdator.feature.props.DisplayProps;
import evdator.io.contamx.PrjData;
import evdator.unitsystem.UnitSystem;

/**
 * The properties of the results nodes (see {@link DataNode}); each node type defines the ones it
 * has. Values are SI: Pa, kg/s, K, kg/m³, m/s.
 */
public class NodeProps {
	/**
	 * The empty default stands for no file.
	 */
	public static final DisplayProp<String> STR_PATH = DisplayProps.build("output.path", "",
			Intl.intl("File"), Intl.intl("File the results were read from")).attrToProp();
	/**
	 * A TypedProp with no display name, so the parsed project data is kept on the node and not
	 * shown as a named property.
	 */
	public static final TypedProp<PrjData> PRJDATA = TypedProps.build("output.prjData", PrjData.class).attrToProp();
	public static final DisplayProp<String> STR_CONTENT = DisplayProps.build("output.content", "",
			Intl.intl("Content"), Intl.intl("Text of the file")).attrToProp();
	public static final DisplayProp<Boolean> HAS_ERROR = DisplayProps.build("output.hasError", false,
			Intl.intl("Has Errors"), Intl.intl("The simulation ended with an error")).attrToProp();
	/**
	 * Holds a table read from a query; DataTable methods return new tables, and they leave the old
	 * one as it was.
	 */
	public static final TypedProp<DataTable> DATA_TABLE = TypedProps.build("output.dataTable", DataTable.class).attrToProp();

	/** Whether the node's arrows are drawn; a visibility change, not an edit. */
	public static final TypedProp<Boolean> IS_VISIBLE = TypedProps.build("output.isVisible", false)
			.attrMarkers(EvdatorData.VISIBILITY_MARKER).attrToProp();
	/**
	 * Defaults to false, so results count as current until this is set.
	 */
	public static final DisplayProp<Boolean> IS_STALE = DisplayProps.build("output.isStale", false,
			Intl.intl("Out of Date"), Intl.intl("The model changed after these results were computed")).attrToProp();
	public static final DisplayProp<String> SIMULATION_NAME = DisplayProps.build("output.simulationName", "",
			Intl.intl("Data Set"), Intl.intl("Simulation run the results belong to")).attrToProp();

	/**
	 * The default is 0 Pa, shown in the current unit system's pressure unit through
	 * UnitSystem.PRESSURE.
	 */
	public static final DisplayProp<UnitDouble> DP = DisplayProps.build("output.dP", new UnitDouble(0, SI.PASCAL),
			Intl.intl("Differential Pressure"), Intl.intl("Pressure difference across the path"), UnitSystem.PRESSURE).attrToProp();
	/**
	 * DP_ROOT and DP_DIR give the start point and direction of the pressure arrow; unlike the
	 * shown values, they are built without a default.
	 */
	public static final TypedProp<Point3d> DP_ROOT = TypedProps.build("output.dPRoot", Point3d.class).attrToProp();
	public static final TypedProp<Vector3d> DP_DIR = TypedProps.build("output.dPDir", Vector3d.class).attrToProp();
	public static final DisplayProp<UnitDouble> FLOW0 = DisplayProps.build("output.flow0", new UnitDouble(0, SI.KILOGRAM.divide(SI.SECOND)),
			Intl.intl("Primary Flow"), Intl.intl("Mass flow, positive in the direction of the path"), UnitSystem.FLOW_RATE).attrToProp();
	/**
	 * FLOW0_ROOT and FLOW0_DIR place the primary flow arrow, in the same way that DP_ROOT and
	 * DP_DIR place the pressure arrow.
	 */
	public static final TypedProp<Point3d> FLOW0_ROOT = TypedProps.build("output.flow0Root", Point3d.class).attrToProp();
	public static final TypedProp<Vector3d> FLOW0_DIR = TypedProps.build("output.flow0Dir", Vector3d.class).attrToProp();
	/**
	 * Same kg/s unit as FLOW0; the two are kept as separate values.
	 */
	public static final DisplayProp<UnitDouble> FLOW1 = DisplayProps.build("output.flow1", new UnitDouble(0, SI.KILOGRAM.divide(SI.SECOND)),
			Intl.intl("Secondary Flow"), Intl.intl("Mass flow the other way through a two-way path"), UnitSystem.FLOW_RATE).attrToProp();

	/**
	 * The default is in kelvin; the current unit system can show another temperature unit.
	 */
	public static final DisplayProp<UnitDouble> TEMPERATURE = DisplayProps.build("output.temperature", new UnitDouble(0, SI.KELVIN),
			Intl.intl("Temperature"), Intl.intl("Air temperature"), UnitSystem.TEMPERATURE).attrToProp();
	public static final DisplayProp<UnitDouble> PRESSURE = DisplayProps.build("output.pressure", new UnitDouble(0, SI.PASCAL),
			Intl.intl("Pressure"), Intl.intl("Gauge pressure"), UnitSystem.PRESSURE).attrToProp();
	/**
	 * The unit is built as kilogram divided by metre to the power 3, that is kg/m³.
	 */
	public static final DisplayProp<UnitDouble> DENSITY = DisplayProps.build("output.density", new UnitDouble(0, SI.KILOGRAM.divide(SI.METER.pow(3))),
			Intl.intl("Density"), Intl.intl("Air density"), UnitSystem.DENSITY).attrToProp();
	/**
	 * The unit is built as metre divided by second.
	 */
	public static final DisplayProp<UnitDouble> VELOCITY = DisplayProps.build("output.velocity", new UnitDouble(0, SI.METER.divide(SI.SECOND)),
			Intl.intl("Velocity"), Intl.intl("Air velocity"), UnitSystem.VELOCITY).attrToProp();
	/** Concentration of each species (kg/kg), by species name. */
	public static final TypedProp<Map<String, Double>> CONCENTRATIONS = TypedProps.<Map<String, Double>>buildGeneric("output.concentrations",
			Map.class, Map.of()).attrToProp();
}
