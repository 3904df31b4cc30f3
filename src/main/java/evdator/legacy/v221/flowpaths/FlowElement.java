/*
 * Keeps legacy enum constants for the power-law model and leakage-area type. Each constant is
 * linked to the same-named constant of the current evdator.feature.dependencies.powerlaw enums, so
 * code reading old data can map a legacy value to its current one through resolveAs.
 */
package evdator.legacy.v221.flowpaths;

public class FlowElement {
	public enum PowerlawModel {
		ORIFICE_AREA(evdator.feature.dependencies.powerlaw.PowerlawModel.ORIFICE_AREA),
		LEAKAGE_AREA(evdator.feature.dependencies.powerlaw.PowerlawModel.LEAKAGE_AREA),
		STAIRWELL(evdator.feature.dependencies.powerlaw.PowerlawModel.STAIRWELL),
		SHAFT(evdator.feature.dependencies.powerlaw.PowerlawModel.SHAFT),
		Q_V_P(evdator.feature.dependencies.powerlaw.PowerlawModel.Q_V_P),
		SELF_REG_VENT(evdator.feature.dependencies.powerlaw.PowerlawModel.SELF_REG_VENT),
		CONSTANT_MASS_FLOW_FAN(evdator.feature.dependencies.powerlaw.PowerlawModel.CONSTANT_MASS_FLOW_FAN),
		CONSTANT_VOLUME_FLOW_FAN(evdator.feature.dependencies.powerlaw.PowerlawModel.CONSTANT_VOLUME_FLOW_FAN),
		PERFORMANCE_CURVE(evdator.feature.dependencies.powerlaw.PowerlawModel.PERFORMANCE_CURVE),
		TWOWAY_ONE(evdator.feature.dependencies.powerlaw.PowerlawModel.TWOWAY_ONE),
		TWOWAY_TWO(evdator.feature.dependencies.powerlaw.PowerlawModel.TWOWAY_TWO);

		/**
		 * The constructor fixes this per constant; for example TWOWAY_TWO resolves to the current
		 * TWOWAY_TWO.
		 */
		public final evdator.feature.dependencies.powerlaw.PowerlawModel resolveAs;

		PowerlawModel(evdator.feature.dependencies.powerlaw.PowerlawModel resolveAs) {
			this.resolveAs = resolveAs;
		}
	}

	public enum LeakageAreaType {
		ITEM(evdator.feature.dependencies.powerlaw.LeakageAreaType.ITEM),
		LENGTH(evdator.feature.dependencies.powerlaw.LeakageAreaType.LENGTH),
		AREA(evdator.feature.dependencies.powerlaw.LeakageAreaType.AREA);

		/**
		 * Uses the same one-to-one mapping; for example AREA resolves to the current AREA.
		 */
		public final evdator.feature.dependencies.powerlaw.LeakageAreaType resolveAs;

		LeakageAreaType(evdator.feature.dependencies.powerlaw.LeakageAreaType resolveAs) {
			this.resolveAs = resolveAs;
		}
	}
}
