package eltabex.legacy_2012_1.domain.devices.detectors;

import eltabex.legacy_2012_1.domain.Composite;
import java.io.Serializable;

public class HeatLinkModelMgr extends Composite<HeatLinkModel>
{
   private static final long serialVersionUID = 1L;
}
