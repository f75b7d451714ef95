package eltabex.legacy_2012_1.domain.output;

import java.io.Serializable;

public interface IMeasurementStat
{
}
