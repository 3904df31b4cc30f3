package evdator.data.value;

import java.io.Serializable;
import java.util.stream.Stream;

/**
 * A value that is either constant or varies (e.g. over time).
 *
 * @param <T> the type of the single values
 */
public interface IVariant<T> extends Serializable {
	boolean isConstant();

	/** The value at the start (the only value of a constant variant). */
	T getInitialValue();

	/** Every value the variant takes, in order. */
	Stream<T> allValues();
}
