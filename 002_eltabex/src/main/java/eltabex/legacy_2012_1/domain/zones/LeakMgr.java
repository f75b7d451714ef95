package eltabex.legacy_2012_1.domain.zones;

import eltabex.legacy_2012_1.domain.Composite;
import java.io.Serializable;

public class LeakMgr extends Composite<Leak>
{
   private static final long serialVersionUID = 1L;
}
