package eltabex.domain.devices.simctrl;

/**
 * Stops the run when its input turns true .
 */
public class KillDevice extends ASimCtrlDevice {
	static final long serialVersionUID = 1L;

	public KillDevice(String name) {
		// Only the type tells it apart from RestartFileDevc.
		super(name);
	}
}
