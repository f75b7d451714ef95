package eltabex.domain.devices;

import eltabex.domain.ICustomFDSPropsContainer;
import eltabex.domain.INamed;

/**
 * A named model that devices share and the FDS file writes as a PROP record: a detector link
 * model (heat, sprinkler or smoke) or a spray model.
 */
public interface IDeviceModel extends INamed, ICustomFDSPropsContainer {
}
