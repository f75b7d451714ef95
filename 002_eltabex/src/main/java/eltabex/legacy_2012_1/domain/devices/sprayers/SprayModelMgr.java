package eltabex.legacy_2012_1.domain.devices.sprayers;

import eltabex.legacy_2012_1.domain.Composite;
import java.io.Serializable;

public class SprayModelMgr extends Composite<SprayModel>
{
   private static final long serialVersionUID = 1L;
}
