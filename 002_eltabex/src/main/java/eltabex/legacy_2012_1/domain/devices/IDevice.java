package eltabex.legacy_2012_1.domain.devices;

import eltabex.legacy_2012_1.domain.IPyroObject;
import java.io.Serializable;

public interface IDevice extends IPyroObject
{
   String getName();
}
