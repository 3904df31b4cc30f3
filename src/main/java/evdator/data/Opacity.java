/*
 * Holds one opacity, fixed at construction and clamped into 0..1, with equality by exact float
 * value.
 */
package evdator.data;

/** A single opacity value. */
public final class Opacity implements IOpacity {
	private static final long serialVersionUID = 1L;

	private final float d_value;

	public Opacity(float value) {
		// Clamping examples: 1.4f becomes 1 and -0.2f becomes 0.
		d_value = Math.max(0f, Math.min(1f, value));
	}

	@Override
	public float getValue() {
		return d_value;
	}

	@Override
	public boolean equals(Object obj) {
		return obj instanceof Opacity o && Float.compare(o.d_value, d_value) == 0;
	}

	@Override
	public int hashCode() {
		return Float.hashCode(d_value);
	}

	@Override
	public String toString() {
		// Rounds to whole percent, so 0.456f shows as "46 %".
		return Math.round(d_value * 100) + " %";
	}
}
