/* Stand-in for the framework's domain mediator (thunderheadeng.gui): the owner of a data model's
 * event channel; domain objects report their changes through it. */
package thunderheadeng.gui;

import thunderheadeng.util.Events;

public class Mediator
	{
	private transient Events d_events;

	public Events getEvents ()
		{
		if (d_events == null)
			d_events = new Events();
		return d_events;
		}

	public void setEvents (Events events)
		{
		d_events = events;
		}

	/**
	 * Pauses the domain's events until the matching getEvents().resume(): changes made meanwhile go
	 * out together. Callers pass false (events of a pause are never dropped here).
	 */
	public void pauseUpdates (boolean dropChanges)
		{
		assert !dropChanges : "dropping paused changes goes through getEvents().openPause (false)";
		getEvents().pause();
		}
	}
