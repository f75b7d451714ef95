package eltabex.legacy_2012_1.domain.devices;

import java.io.Serializable;

public interface IDevice
{
}
