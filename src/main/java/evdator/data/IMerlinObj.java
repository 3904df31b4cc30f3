package evdator.data;

import java.util.Collection;
import java.util.Optional;
import java.util.Set;

import thunderheadeng.gui.IDomainObject;
import thunderheadeng.gui.framework.UndoFramework;
import thunderheadeng.util.PropValue;
import thunderheadeng.util.TypedProp;

/**
 * An object of the model: it lives in an EvdatorData domain, sits in its hierarchy, and carries
 * typed properties.
 */
public interface IMerlinObj extends IDomainObject<EvdatorData> {
	/** Which properties a composite reports: its own, or those of its children combined. */
	enum SupportMode {
		/** only the object's own properties */
		LOCAL_ONLY,
		/** properties supported by any child, plus the own ones */
		UNION,
		/** properties supported by every child, plus the own ones */
		INTERSECTION
	}

	boolean isComposite();

	Collection<? extends IMerlinObj> getChildren();

	/** Installs the object (and its children) in a domain under parent; null uninstalls it. */
	void setDomain(EvdatorData domain, IMerlinObj parent);

	Set<TypedProp<?>> getSupportedProps(SupportMode mode);

	<T> void set(TypedProp<T> prop, T val);

	/** The value with its state: uniform, non-uniform (over a composite's children) or unsupported. */
	<T> PropValue<T> getWithDetails(TypedProp<T> prop);

	/** The value, or the prop's default when it is not uniform or not supported. */
	default <T> T get(TypedProp<T> prop) {
		PropValue<T> val = getWithDetails(prop);
		return val.isUniform() ? val.get() : prop.defVal;
	}

	default boolean isSupportedLocally(TypedProp<?> prop) {
		return getSupportedProps(SupportMode.LOCAL_ONLY).contains(prop);
	}

	/** The parent in the domain's hierarchy; null when not installed or at the top. */
	default Object getParent() {
		EvdatorData domain = getDomain();
		return domain != null ? domain.hierarchy.getParent(this) : null;
	}

	@Override
	default EventPause openPause() {
		pauseUpdates();
		return this::resumeUpdates;
	}

	/** Identifies the object in simulation results; stable while the object exists. */
	default long getResultsId() {
		return System.identityHashCode(this);
	}

	/** A copy of the object's restorable state, for {@link #restoreFrom(Object)}. */
	Object getRestoreObj();

	void restoreFrom(Object obj);

	Object clone();

	/** An undo step restoring the given properties to their current values. */
	Optional<UndoFramework.UndoOp> getUndoOpPropRestore(Collection<? extends TypedProp<?>> props);
}
