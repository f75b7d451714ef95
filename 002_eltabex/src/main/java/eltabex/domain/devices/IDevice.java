package eltabex.domain.devices;

import java.util.Collection;

import javax.swing.Icon;

import eltabex.domain.ICustomFDSPropsContainer;
import eltabex.domain.INamed;
import eltabex.domain.IPyroGeomSrc;

/**
 * A device of the model (FDS DEVC, and the detectors, sprinklers and nozzles built on it).
 */
public interface IDevice extends IPyroGeomSrc, INamed, ICustomFDSPropsContainer {
	/** The icons of the device (normal and disabled); null entries for the default. */
	public Icon[] getIcons();

	/** Devices write DEVC records. */
	@Override
	default void getCustomFDSTypes(Collection<String> recTypes) {
		// Adds to the caller's collection rather than replacing it, so an implementation can add
		// more record types.
		recTypes.add("DEVC");
	}
}
