/* Stand-in for the framework's event hub of a data model (thunderheadeng.util): records which objects
   were added, removed or changed (and with which changes) and delivers each batch to the observers.
   Changes made while paused are collected and delivered once the last pause ends; changes made by
   observers during a delivery go out in a following batch. */
package thunderheadeng.util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;
import java.util.logging.Level;
import java.util.logging.Logger;

public class Events
	{
	private static final Logger LOGGER = Logger.getLogger (Events.class.getName());

	/** Ends a pause opened by openPause. */
	public final class EventPause implements AutoCloseable
		{
		private final boolean d_fire;
		private boolean d_open = true;

		private EventPause (boolean fire)
			{
			d_fire = fire;
			}

		@Override
		public void close()
			{
			if (!d_open)
				return;
			d_open = false;
			if (d_fire)
				resume();
			else if (d_depth > 0 && --d_depth == 0)
				d_pending = new LinkedHashMap<>();
			}
		}

	/** What a domain observer listens for. */
	private record Interest (Class<?> type, boolean added, boolean removed, Set<Object> changes)
		{
		boolean matches (EventChannel<?> ch)
			{
			if (!type.isAssignableFrom (ch.getType()))
				return false;
			if ((added && ch.hasAddedObjs()) || (removed && ch.hasRemovedObjs()))
				return true;
			if (changes.isEmpty())
				return ch.hasChangedObjs();
			for (Object c : ch.getChanges())
				if (changes.contains (c))
					return true;
			return false;
			}
		}

	/** Observers in order of registration; a null interest list means every batch. */
	private final Map<IEventObserver,List<Interest>> d_observers = new LinkedHashMap<>();
	private Map<Class<?>,EventChannel<?>> d_pending = new LinkedHashMap<>();
	private Map<Class<?>,EventChannel<?>> d_current = null;
	private int d_depth = 0;
	private boolean d_delivering = false;

	public Events()
		{
		}

	//	recording

	public void changed (Object obj, Object... changes)
		{
		if (obj == null)
			return;
		pause();
		channel (obj).recordChanged (obj, changes);
		resume();
		}

	/** Records that obj joined the model. */
	public void added (Object obj)
		{
		if (obj == null)
			return;
		pause();
		channel (obj).recordAdded (obj);
		resume();
		}

	/** Records that obj left the model. */
	public void removed (Object obj)
		{
		if (obj == null)
			return;
		pause();
		channel (obj).recordRemoved (obj);
		resume();
		}

	@SuppressWarnings ("unchecked")
	private <T> EventChannel<T> channel (T obj)
		{
		return (EventChannel<T>)d_pending.computeIfAbsent (obj.getClass(), EventChannel::new);
		}

	//	batching

	public void pause()
		{
		d_depth++;
		}

	/** Ends one pause; returns true if this delivered the collected events. */
	public boolean resume()
		{
		if (d_depth > 0)
			d_depth--;
		if (d_depth > 0 || d_delivering || d_pending.isEmpty())
			return false;
		d_delivering = true;
		try
			{
			while (!d_pending.isEmpty())
				{
				d_current = d_pending;
				d_pending = new LinkedHashMap<>();
				fireNotification();
				}
			}
		finally
			{
			d_current = null;
			d_delivering = false;
			}
		return true;
		}

	/** Pauses until the returned pause is closed; fireEvents false drops what was collected. */
	public EventPause openPause (boolean fireEvents)
		{
		pause();
		return new EventPause (fireEvents);
		}

	/** Tells the observers of the batch being delivered. */
	protected void fireNotification()
		{
		for (Map.Entry<IEventObserver,List<Interest>> e : new ArrayList<> (d_observers.entrySet()))
			{
			IEventObserver obs = e.getKey();
			if (!d_observers.containsKey (obs) || !isInterested (d_observers.get (obs)))
				continue;
			try
				{
				obs.update (this);
				}
			catch (RuntimeException | AssertionError t)
				{
				LOGGER.log (Level.SEVERE, "event observer " + obs + " failed", t);
				}
			}
		}

	private boolean isInterested (List<Interest> interests)
		{
		if (interests == null)
			return true;
		for (EventChannel<?> ch : batch().values())
			for (Interest i : interests)
				if (i.matches (ch))
					return true;
		return false;
		}

	//	observers

	public void addObserver (IEventObserver obs)
		{
		d_observers.put (obs, null);
		}

	public void removeObserver (IEventObserver obs)
		{
		if (d_observers.containsKey (obs) && d_observers.get (obs) == null)
			d_observers.remove (obs);
		}

	/** Tells obs of batches where objects of type were added/removed (if asked) or had one of the changes (any change if none given). */
	public void addObserverInDomain (IEventObserver obs, Class<?> type, boolean onAdded, boolean onRemoved, Object... changes)
		{
		addObserverInDomain (obs, type, onAdded, onRemoved, Arrays.asList (changes));
		}

	public void addObserverInDomain (IEventObserver obs, Class<?> type, boolean onAdded, boolean onRemoved, Collection<?> changes)
		{
		List<Interest> list = d_observers.get (obs);
		if (list == null)
			{
			if (d_observers.containsKey (obs))
				return; // already told of every batch
			list = new ArrayList<>();
			d_observers.put (obs, list);
			}
		list.add (new Interest (type, onAdded, onRemoved, Set.copyOf (changes)));
		}

	public void removeObserverInDomain (IEventObserver obs)
		{
		if (d_observers.get (obs) != null)
			d_observers.remove (obs);
		}

	//	queries on the batch being delivered (or, outside a delivery, the one being collected)

	private Map<Class<?>,EventChannel<?>> batch()
		{
		return d_current != null ? d_current : d_pending;
		}

	private EventChannel<?> channelOf (Object obj)
		{
		return obj == null ? null : batch().get (obj.getClass());
		}

	public boolean isChanged (Object obj, Object change)
		{
		EventChannel<?> ch = channelOf (obj);
		return ch != null && ch.getChanges (obj).contains (change);
		}

	public boolean isChanged (Object obj, Predicate<Object> changeFilter)
		{
		EventChannel<?> ch = channelOf (obj);
		return ch != null && ch.getChanges (obj).stream().anyMatch (changeFilter);
		}

	public boolean isAdded (Object obj)
		{
		EventChannel<?> ch = channelOf (obj);
		return ch != null && ch.isAdded (obj);
		}

	public boolean isRemoved (Object obj)
		{
		EventChannel<?> ch = channelOf (obj);
		return ch != null && ch.isRemoved (obj);
		}

	/** True if objects of type (or a subtype) were added, removed or changed. */
	public boolean isAffected (Class<?> type)
		{
		for (EventChannel<?> ch : batch().values())
			if (type.isAssignableFrom (ch.getType()) && !ch.isEmpty())
				return true;
		return false;
		}

	/** The record of objects of type, leaving out objects of the excluded classes. */
	public <T> IEventRecord<T> getEvents (Class<T> type, Class<?>... excluded)
		{
		EventChannel<T> result = new EventChannel<> (type);
		for (EventChannel<?> ch : batch().values())
			if (type.isAssignableFrom (ch.getType()) && Arrays.stream (excluded).noneMatch (x -> x.isAssignableFrom (ch.getType())))
				result.addFrom (ch, o -> true);
		return result;
		}

	@SuppressWarnings ("unchecked")
	public <T> List<EventChannel<? extends T>> getAffectedChannels (Class<T> type)
		{
		List<EventChannel<? extends T>> result = new ArrayList<>();
		for (EventChannel<?> ch : batch().values())
			if (type.isAssignableFrom (ch.getType()) && !ch.isEmpty())
				result.add ((EventChannel<? extends T>)ch);
		return result;
		}

	public List<EventChannel<?>> getChannels()
		{
		return new ArrayList<> (batch().values());
		}
	}
