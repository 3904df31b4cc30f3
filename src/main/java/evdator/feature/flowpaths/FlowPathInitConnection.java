package evdator.feature.flowpaths;

/**
 * The kind of connection a flow path was made with: between a zone and ambient (IntExt) or
 * between two zones (IntInt). Paths read from files that did not store it are UnSet until their
 * zones are known.
 */
public enum FlowPathInitConnection {
	UnSet,
	IntExt,
	IntInt;

	/** True for a connection to ambient. */
	public boolean isExterior() {
		return this == IntExt;
	}
}
