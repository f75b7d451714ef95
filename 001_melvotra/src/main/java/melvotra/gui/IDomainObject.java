package melvotra.gui;

/**
 * An object of an application's model (its domain, a Mediator). The domain publishes the object's
 * changes to its observers.
 */
public interface IDomainObject<D extends Mediator>
{
	public D getDomain();

	public void setDomain(D domain);

	/**
	 * Reports a change of this object (the changes name what changed; none means a general
	 * change) to the domain's events. Returns false when the object has no domain.
	 */
	public default boolean changedEvt(Object... changes)
	{
		D domain = getDomain();
		// An object not yet given a domain reports nothing.
		if (domain == null)
			return false;
		// The events' answer is passed on as it stands.
		return domain.getEvents().changed(this, changes);
	}

	/** Holds the domain's events back (until resumeUpdates), so a run of changes is sent once. */
	public default void pauseUpdates()
	{
		D domain = getDomain();
		if (domain != null)
			domain.pauseUpdates();
	}

	/** Sends the events held back since pauseUpdates; false when the object has no domain. */
	public default boolean resumeUpdates()
	{
		D domain = getDomain();
		// Without a domain pauseUpdates did nothing, so there is nothing to send and false is
		// returned.
		return domain != null && domain.resumeUpdates();
	}
}
