package eltabex.domain.boundcond.surf;

/**
 * A leaky surface connecting two pressure zones (SURF LEAK_PATH).
 */
public class LeakSurfDesc implements ISurfDesc {
	private static final long serialVersionUID = 1L;

	public final ZonePath d_leak;

	public LeakSurfDesc(ZonePath leak) {
		d_leak = leak;
	}

	/**
	 * A leak with both zones null, so the outer zone is on both ends until zones are set.
	 */
	public LeakSurfDesc() {
		this(new ZonePath(null, null));
	}

}
