package evdator.legacy.v0201.feature.flowpaths;

/**
 * Legacy holder of the default flow element enum as early files stored it. The stream's
 * constants are read by name and mapped through resolveAs to the current ones.
 */
public class FlowElementRoot {
	public enum Default {
		AREA_AREA(evdator.feature.flowpaths.FlowElementRoot.Default.AREA_AREA),
		AREA_ITEM(evdator.feature.flowpaths.FlowElementRoot.Default.AREA_ITEM),
		STAIRWELL(evdator.feature.flowpaths.FlowElementRoot.Default.STAIRWELL),
		SHAFT(evdator.feature.flowpaths.FlowElementRoot.Default.SHAFT),
		ORIFICE(evdator.feature.flowpaths.FlowElementRoot.Default.ORIFICE);

		public final evdator.feature.flowpaths.FlowElementRoot.Default resolveAs;

		Default(evdator.feature.flowpaths.FlowElementRoot.Default resolveAs) {
			this.resolveAs = resolveAs;
		}
	}
}
