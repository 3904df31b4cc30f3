/* Stand-in for the framework's domain object base (thunderheadeng.gui): keeps the owning domain and
 * reports changes, additions and removals on the domain's Events; pauses nest. */
package thunderheadeng.gui;

import java.util.ArrayList;
import java.util.List;

import thunderheadeng.util.Events;

public abstract class ADomainObject<D extends Mediator> implements IDomainObject<D>, Cloneable
	{
	private transient D d_domain;
	/** events paused by each open pauseUpdates call (null where there was no domain) */
	private transient List<Events> d_paused;

	@Override
	public D getDomain ()
		{
		return d_domain;
		}

	@Override
	public void setDomain (D domain)
		{
		d_domain = domain;
		}

	private Events events ()
		{
		return d_domain != null ? d_domain.getEvents() : null;
		}

	@Override
	public boolean changedEvt (Object... changes)
		{
		Events e = events();
		if (e == null)
			return false;
		e.changed (this, changes);
		return true;
		}

	protected void addedEvt (Object obj)
		{
		Events e = events();
		if (e != null)
			e.added (obj);
		}

	protected void removedEvt (Object obj)
		{
		Events e = events();
		if (e != null)
			e.removed (obj);
		}

	@Override
	public void pauseUpdates ()
		{
		if (d_paused == null)
			d_paused = new ArrayList<>();
		Events e = events();
		if (e != null)
			e.pause();
		d_paused.add (e);
		}

	@Override
	public boolean resumeUpdates ()
		{
		if (d_paused == null || d_paused.isEmpty())
			return false;
		Events e = d_paused.remove (d_paused.size() - 1);
		return e != null && e.resume();
		}

	/** The clone belongs to no domain until it is installed. */
	@Override
	@SuppressWarnings ("unchecked")
	public Object clone ()
		{
		try
			{
			ADomainObject<D> c = (ADomainObject<D>) super.clone();
			c.d_domain = null;
			c.d_paused = null;
			return c;
			}
		catch (CloneNotSupportedException e)
			{
			throw new AssertionError (e);
			}
		}
	}
