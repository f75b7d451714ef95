package eltabex.legacy_2012_1.domain.output;

import eltabex.legacy_2012_1.domain.IPyroObject;
import java.io.Serializable;

public interface IMeasurementStat extends IPyroObject
{
   String getName();
}
