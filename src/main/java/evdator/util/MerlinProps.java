package evdator.util;

import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Objects;
import java.util.Observable;
import java.util.Observer;
import java.util.Set;

import thunderheadeng.util.IPropertySet;
import thunderheadeng.util.PropertySet;

/**
 * Properties of a tool or editor (e.g. a builder's current settings) that panels and displays
 * observe. Changes are collected while paused and sent to the observers as one notification;
 * during it, {@link #propChanged(Object)} tells what changed and {@link #wasSource(Object)} who
 * paused. Observers can't set values while being notified.
 */
@SuppressWarnings("deprecation")
public class MerlinProps extends Observable implements IPropertySet {
	private final PropertySet d_props = new PropertySet();
	private final Set<Object> d_pending = new LinkedHashSet<>();
	private Set<Object> d_notified = Collections.emptySet();
	private int d_pauses;
	private Object d_pauseSource, d_notifiedSource;
	private boolean d_notifying;
	private int d_locks;

	@Override
	public <T> void set(IPropertySet.Prop<T> prop, T val) {
		if(!lock())
			return;
		try {
			if(!d_props.isDefined(prop) || !Objects.equals(d_props.get(prop), val)) {
				d_props.set(prop, val);
				firePropChanged(prop);
			}
		} finally {
			release();
		}
	}

	@Override
	public <T> T get(IPropertySet.Prop<T> prop) {
		return d_props.get(prop);
	}

	@Override
	public <T> void remove(IPropertySet.Prop<T> prop) {
		if(d_props.isDefined(prop)) {
			d_props.remove(prop);
			firePropChanged(prop);
		}
	}

	@Override
	public <T> boolean isDefined(IPropertySet.Prop<T> prop) {
		return d_props.isDefined(prop);
	}

	/** Takes the change lock; fails while observers are being notified. Pair with {@link #release()}. */
	protected boolean lock() {
		if(d_notifying)
			return false;
		d_locks++;
		return true;
	}

	protected void release() {
		d_locks--;
	}

	/** Records a change; observers hear of it now, or at the last resume when paused. */
	public void firePropChanged(Object change) {
		d_pending.add(change);
		if(d_pauses == 0)
			notifyPending();
	}

	public void pause() {
		pause(null);
	}

	/** Holds notifications until the matching resume; source is what {@link #wasSource} reports. */
	public void pause(Object source) {
		if(d_pauses++ == 0)
			d_pauseSource = source;
	}

	public void resume() {
		if(d_pauses > 0 && --d_pauses == 0)
			notifyPending();
	}

	private void notifyPending() {
		if(d_pending.isEmpty() || d_notifying)
			return;
		Set<Object> changes = new LinkedHashSet<>(d_pending);
		d_pending.clear();
		Set<Object> prevChanges = d_notified;
		Object prevSource = d_notifiedSource;
		d_notified = changes;
		d_notifiedSource = d_pauseSource;
		d_pauseSource = null;
		d_notifying = true;
		try {
			setChanged();
			notifyObservers(changes);
		} finally {
			d_notifying = false;
			d_notified = prevChanges;
			d_notifiedSource = prevSource;
		}
		// changes made by observers after the lock was released
		notifyPending();
	}

	/** During a notification: whether the changes were made while paused by source. */
	public boolean wasSource(Object source) {
		return source != null && d_notifiedSource == source;
	}

	/** During a notification: whether prop is among the changes. */
	public boolean propChanged(Object prop) {
		return d_notified.contains(prop);
	}

	/** During a notification: whether any of props is among the changes. */
	public boolean aPropChanged(Object... props) {
		return Arrays.stream(props).anyMatch(d_notified::contains);
	}

	/**
	 * A reference from an observer to the props it shows, registering the observer with whatever
	 * props it refers to (and only with those). A panel's own placeholder props (e.g. those of the
	 * handle panel) live as long as the panel, so the props are held as any field holds them.
	 */
	public static class WeakRef<T extends MerlinProps> {
		private final Observer d_owner;
		private T d_props;

		public WeakRef(Observer owner) {
			d_owner = owner;
		}

		public void set(T props) {
			T old = d_props;
			if(old == props)
				return;
			if(old != null)
				old.deleteObserver(d_owner);
			d_props = props;
			if(props != null)
				props.addObserver(d_owner);
		}

		public T val() {
			return d_props;
		}

		public boolean isNull() {
			return d_props == null;
		}
	}
}
