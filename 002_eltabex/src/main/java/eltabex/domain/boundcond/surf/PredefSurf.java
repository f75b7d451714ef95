package eltabex.domain.boundcond.surf;

import java.awt.Color;
import java.util.function.Supplier;

/**
 * The surfaces every model has; each is the surface of the constant's name.
 */
public enum PredefSurf {
	INERT(new Color(0xCC, 0xCC, 0xCC), SurfDescStatic.Inert::new),
	OPEN(new Color(0xFF, 0x33, 0xFF), SurfDescStatic.Open::new),
	MIRROR(new Color(0x33, 0xFF, 0x33), SurfDescStatic.Mirror::new),
	PERIODIC(new Color(0x33, 0x99, 0xFF), SurfDescStatic.Periodic::new),
	HVAC(new Color(0x66, 0x66, 0x99), SurfDescStatic.Hvac::new),
	ADIABATIC(new Color(0xFF, 0xCC, 0x99), SurfDescStatic.Adiabatic::new);

	/** The display colour of the surface. */
	public final Color color;
	/**
	 * A supplier, so each new surface gets a description object of its own.
	 */
	private final Supplier<ISurfDesc> d_desc;

	PredefSurf(Color color, Supplier<ISurfDesc> desc) {
		this.color = color;
		d_desc = desc;
	}

	/** A new surface of this kind. */
	public Surface newSurface() {
		// Named after the constant, which is the name SurfaceManager.get(PredefSurf) looks up.
		// Renaming a constant changes how its surfaces are found.
		return new Surface(name(), color, null, d_desc.get());
	}
}
