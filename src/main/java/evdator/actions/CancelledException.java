package evdator.actions;

/** Thrown when the user stops an operation part way (e.g. in a prompt before a simulation). */
public class CancelledException extends Exception {
	private static final long serialVersionUID = 1L;

	public CancelledException() {
		super("Cancelled");
	}
}
