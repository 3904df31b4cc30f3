package evdator.actions.copypaste;

/**
 * How a pasted object is placed: the vertical offset (model length units) that moves geometry
 * copied on one level onto the level active at paste time. The default moves nothing.
 */
public class PasteHints {
	public final double dz;

	public PasteHints() {
		this(0.0);
	}

	public PasteHints(double dz) {
		this.dz = dz;
	}
}
