package eltabex.legacy_2012_1.domain.output;

import eltabex.legacy_2012_1.domain.Composite;
import java.io.Serializable;

public class StatisticMgr extends Composite<IMeasurementStat>
{
   private static final long serialVersionUID = 1L;
}
