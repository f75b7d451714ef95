package eltabex.legacy_2012_1.domain.controls;

import eltabex.legacy_2012_1.domain.Composite;
import java.io.Serializable;

/** The EltaBex 2012.1 form of {@code eltabex.domain.controls.ControlMgr}, as read from old model files. */
@Deprecated
public class ControlMgr extends Composite<ControlBridge>
{
   /**
    * Holds ControlBridge elements, not IControl, as the type parameter fixes.
    */
   private static final long serialVersionUID = 1L;
}
