package evdator.data;

import java.io.Serializable;

/** Hands out names in sequence, e.g. "Zone 01", "Zone 02" ... */
public interface INameGenerator extends Serializable {
	/** The name the next call to {@link #nextName()} returns. */
	String getCurrentName();

	/** Returns the current name and moves on to the next one. */
	String nextName();

	/** Starts the sequence over. */
	void reset();
}
