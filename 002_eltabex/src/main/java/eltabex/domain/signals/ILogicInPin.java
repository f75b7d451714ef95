package eltabex.domain.signals;

/**
 * An input pin that takes true/false signals.
 */
public interface ILogicInPin extends IInPin {
	/**
	 * A logic input accepts only logic outputs; numeric outputs are refused.
	 */
	@Override
	default boolean isCompatible(IOutPin to) {
		return to instanceof ILogicOutPin;
	}
}
