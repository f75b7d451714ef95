package eltabex.domain.signals;

import eltabex.domain.IPyroObject;

/**
 * A signal source whose output can latch (keep its state once tripped).
 */
public interface ILatchable extends ISignalSource, IPyroObject {
}
