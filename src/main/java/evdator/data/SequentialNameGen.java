package evdator.data;

/** Names made of a prefix and a counter padded with zeros to a minimum number of digits. */
public class SequentialNameGen implements INameGenerator {
	private static final long serialVersionUID = 1L;

	private final String d_prefix;
	private final int d_digits;
	private int d_next = 1;

	public SequentialNameGen(String prefix, int digits) {
		d_prefix = prefix;
		d_digits = Math.max(1, digits);
	}

	@Override
	public String getCurrentName() {
		return String.format("%s %0" + d_digits + "d", d_prefix, d_next);
	}

	@Override
	public String nextName() {
		String name = getCurrentName();
		d_next++;
		return name;
	}

	@Override
	public void reset() {
		d_next = 1;
	}
}
