package eltabex.legacy_2012_1.domain.devices.sprayers;

import eltabex.legacy_2012_1.domain.Composite;
import java.io.Serializable;

/** The EltaBex 2012.1 form of {@code eltabex.domain.devices.sprayers.SprayModelMgr}, as read from old model files. */
@Deprecated
public class SprayModelMgr extends Composite<SprayModel>
{
   /**
    * Must stay 1L so that old model files still deserialize.
    */
   private static final long serialVersionUID = 1L;
}
