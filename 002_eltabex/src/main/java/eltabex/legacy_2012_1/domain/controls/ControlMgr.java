package eltabex.legacy_2012_1.domain.controls;

import eltabex.legacy_2012_1.domain.Composite;
import java.io.Serializable;

public class ControlMgr extends Composite<ControlBridge>
{
   private static final long serialVersionUID = 1L;
}
