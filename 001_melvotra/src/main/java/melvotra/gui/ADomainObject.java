package melvotra.gui;

import java.io.Serializable;

/**
 * Base of the model objects: it knows its domain and reports its changes there. The domain is not
 * saved with the object (models are written from the domain, which sets itself on load).
 */
public abstract class ADomainObject<D extends Mediator> implements IDomainObject<D>, Serializable, Cloneable
{
	private static final long serialVersionUID = 1L;

	/**
	 * The field is transient, so after reading it stays null until setDomain. Events are not
	 * reported meanwhile.
	 */
	private transient D d_domain;

	@Override
	public D getDomain()
	{
		return d_domain;
	}

	@Override
	public void setDomain(D domain)
	{
		d_domain = domain;
	}

	/** Reports to the domain that obj was added to it. */
	protected void addedEvt(Object obj)
	{
		// A null domain means the object is not in a domain yet, as with a fresh clone. The event
		// is then dropped.
		if (d_domain != null)
			d_domain.getEvents().added(obj);
	}

	/** Reports to the domain that obj was removed from it. */
	protected void removedEvt(Object obj)
	{
		if (d_domain != null)
			d_domain.getEvents().removed(obj);
	}

	/** Reports the same changes of each of objs. */
	protected static void changedEvt(java.util.Collection<? extends IDomainObject<?>> objs, Object... changes)
	{
		// Each object reports through its own domain.
		for (IDomainObject<?> o : objs)
			o.changedEvt(changes);
	}

	/** Model objects are shown unless a subclass keeps its own visibility. */
	public boolean isVisible()
	{
		return true;
	}

	/** Objects that cannot be hidden ignore this. */
	public void setVisible(boolean visible)
	{
	}

	/**
	 * A shallow copy outside the domain (until it is added to one); subclasses copy what they own.
	 */
	@Override
	public Object clone()
	{
		try
		{
			@SuppressWarnings("unchecked")
			ADomainObject<D> c = (ADomainObject<D>) super.clone();
			// A clone must not share the domain. It reports no events until it is added to one.
			// Other fields are shared by the shallow copy.
			c.d_domain = null;
			return c;
		}
		catch (CloneNotSupportedException e)
		{
			// This class implements Cloneable, so this exception cannot occur here.
			throw new InternalError(e);
		}
	}
}
