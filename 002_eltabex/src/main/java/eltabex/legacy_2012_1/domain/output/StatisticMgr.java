package eltabex.legacy_2012_1.domain.output;

import eltabex.legacy_2012_1.domain.Composite;
import java.io.Serializable;

/** The EltaBex 2012.1 form of {@code eltabex.domain.output.StatisticMgr}, as read from old model files. */
@Deprecated
public class StatisticMgr extends Composite<IMeasurementStat>
{
   /**
    * Holds gas and solid statistics alike through IMeasurementStat.
    */
   private static final long serialVersionUID = 1L;
}
