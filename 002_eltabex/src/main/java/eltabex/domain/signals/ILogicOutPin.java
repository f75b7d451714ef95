package eltabex.domain.signals;

/**
 * An output pin with a true/false signal.
 */
public interface ILogicOutPin extends IOutPin {
}
