/*
 * Declares each simulation parameter as a typed property with a default value, registered in
 * PROP_TYPES. The editing dialog reads and writes these properties, and the stream upgrade handler
 * iterates PROP_TYPES to copy legacy values. The defaults are: steady initialization on, density
 * variation off, 20 iterations, 20 °C, both methods steady, a 20 min run and a 5 s step.
 */
package evdator.feature.simparams;

import java.util.Optional;

import org.jscience.physics.units.NonSI;
import org.jscience.physics.units.SI;

import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.TypedProp;
import thunderheadeng.util.TypedProps;

import evdator.Intl;
import evdator.data.AFlatModelData;
import evdator.data.AMerlinObj;
import evdator.feature.props.PropertyDefs;

public class SimParamsProps extends AFlatModelData {
	
	static final long serialVersionUID = 1;
	
	/**
	 * This must stay above the property declarations. Each property registers itself here through
	 * attrStoreAsPlainOldData, and static fields initialize in declaration order, so a later
	 * declaration would hand them null.
	 */
	public static final PropertyDefs<SimParamsProps> PROP_TYPES = newPropertyDefs(SimParamsProps.class);
	
	public static final TypedProp<Boolean> runSteady = TypedProps
			.build("runSteady", true)
			.attrStoreAsPlainOldData(PROP_TYPES)
			.attrFinish();
	
	public static final TypedProp<Boolean> varyDensity = TypedProps
			.build("varyDensity", false)
			.attrStoreAsPlainOldData(PROP_TYPES)
			.attrFinish();
	
	public static final TypedProp<Integer> maxIteration = TypedProps
			.build("maxIteration", 20)
			.attrStoreAsPlainOldData(PROP_TYPES)
			.attrFinish();
	
	public static final TypedProp<UnitDouble> defaultZoneTemp = TypedProps
			.build("defaultZoneTemp", UnitDouble.class, new UnitDouble(20, SI.CELSIUS) )
			.attrStoreAsPlainOldData(PROP_TYPES)
			.attrFinish();
	
	/**
	 * The public name field holds the translated label for the combo boxes, while the inherited
	 * name() method still returns the constant's identifier.
	 */
	public enum AirflowSimMethod {
		STEADY(Intl.intl("Steady"), Intl.intl("Calculate a single set of airflows.")),
		TRANSIENT(Intl.intl("Transient"), Intl.intl("Calculate airflows that vary over time.")),
		;
		public final String name;
		public final String desc;
		private AirflowSimMethod(String name, String desc) {
			this.name = name;
			this.desc = desc;
		}
	}
	
	public static final TypedProp<AirflowSimMethod> airflowSimMethod = TypedProps
			.build("airflowSimMethod", AirflowSimMethod.class, AirflowSimMethod.STEADY)
			.attrStoreAsPlainOldData(PROP_TYPES)
			.attrFinish();
	
	public enum ContaminantSimMethod {
		STEADY(Intl.intl("Steady"), Intl.intl("Calculate a single set of contaminant concentrations.")),
		TRANSIENT(Intl.intl("Transient"), Intl.intl("Calculate contaminant concentrations that vary over time.")),
		;
		public final String name;
		public final String desc;
		private ContaminantSimMethod(String name, String desc) {
			this.name = name;
			this.desc = desc;
		}
	};
	public static final TypedProp<ContaminantSimMethod> contaminantSimMethod = TypedProps
			.build("contaminantSimMethod", ContaminantSimMethod.class, ContaminantSimMethod.STEADY)
			.attrStoreAsPlainOldData(PROP_TYPES)
			.attrFinish();
	
	/**
	 * The defaults of 20 min at 5 s give 240 steps, which is under the 400-step prompt in the time
	 * editor.
	 */
	public static final TypedProp<UnitDouble> simulationTime = TypedProps
			.build("simulationTime", UnitDouble.class, new UnitDouble(20, NonSI.MINUTE) )
			.attrStoreAsPlainOldData(PROP_TYPES)
			.attrFinish();
	
	public static final TypedProp<UnitDouble> simulationTimestep = TypedProps
			.build("simulationTimestep", UnitDouble.class, new UnitDouble(5, SI.SECOND) )
			.attrStoreAsPlainOldData(PROP_TYPES)
			.attrFinish();
	
	@Override
	public PropertyDefs<SimParamsProps> getPropertyDefs() { return PROP_TYPES; }

	/**
	 * Returns no name information.
	 */
	@Override
	protected Optional<AMerlinObj.NameInfo> getNameInfo() { return Optional.empty(); }
	
}
