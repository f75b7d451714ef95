package eltabex.domain.devices.simctrl;

/**
 * Writes a restart file when its input turns true.
 */
public class RestartFileDevc extends ASimCtrlDevice {
	static final long serialVersionUID = 1L;

	public RestartFileDevc(String name) {
		// Only the type tells it apart from KillDevice.
		super(name);
	}
}
