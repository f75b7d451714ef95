package eltabex.legacy_2012_1.domain.devices.detectors;

import eltabex.legacy_2012_1.domain.NamedPyroObject;
import java.io.Serializable;

public class HeatLinkModel extends NamedPyroObject
{
   private static final long serialVersionUID = 1L;
}
