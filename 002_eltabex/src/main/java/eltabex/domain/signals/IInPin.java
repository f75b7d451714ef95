package eltabex.domain.signals;

import java.util.Set;

import eltabex.domain.dependencies.IDirectDependent;

/**
 * The input of a signal sink, connected to output pins of sources.
 */
public interface IInPin extends IDirectDependent {
	/**
	 * The sink whose input this is.
	 */
	public ISignalSink getAttachedSink();
	public void setSink(ISignalSink newParent);
	/** A copy attached to another sink. */
	public Object clone(ISignalSink parent);

	/** The output pins connected to this pin. */
	public Set<? extends IOutPin> getConnections();
	/** The sources of the connected pins. */
	public Set<ISignalSource> getConnectedSources();

	/** Whether the kind of signal of the output pin fits this pin. */
	public boolean isCompatible(IOutPin to);
	public boolean canConnect(IOutPin to);
	public void connect(IOutPin to);
	public boolean disconnect(IOutPin from);
	public boolean disconnectAll();
}
