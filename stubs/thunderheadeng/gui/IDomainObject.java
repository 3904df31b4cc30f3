/* Stand-in for the framework's domain object interface (thunderheadeng.gui): an object installed in
 * a Mediator's domain that reports its changes there. */
package thunderheadeng.gui;

public interface IDomainObject<D extends Mediator>
	{
	D getDomain ();
	void setDomain (D domain);
	boolean changedEvt (Object... changes);
	void pauseUpdates ();
	boolean resumeUpdates ();

	/** Pauses updates until the returned pause is closed. */
	default EventPause openPause ()
		{
		pauseUpdates();
		return this::resumeUpdates;
		}

	/** Pauses the domain's events until closed. */
	interface EventPause extends AutoCloseable
		{
		@Override
		void close ();
		}
	}
