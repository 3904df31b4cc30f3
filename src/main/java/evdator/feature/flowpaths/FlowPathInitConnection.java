package evdator.feature.flowpaths;

/**
 * The kind of connection a flow path was made with: between two zones, or between a zone and
 * ambient. Paths read from files that did not store it are UnSet until their zones are known.
 */
public enum FlowPathInitConnection {
	UnSet,
	IntExt,
	IntInt
}
