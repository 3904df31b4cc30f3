package evdator.data;

/** A model object with a name. */
public interface INamedMerlinObj extends IMerlinObj, INamed {
	/** Whether the object is shown (its VISIBILITY; true where it has none). */
	default boolean isVisible() {
		return getWithDetails(EvdatorData.VISIBILITY).orElse(true);
	}

	default void setVisible(boolean visible) {
		set(EvdatorData.VISIBILITY, visible);
	}
}
