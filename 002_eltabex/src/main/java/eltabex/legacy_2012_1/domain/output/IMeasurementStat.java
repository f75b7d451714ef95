package eltabex.legacy_2012_1.domain.output;

import eltabex.legacy_2012_1.domain.IPyroObject;
import java.io.Serializable;

/** The EltaBex 2012.1 form of {@code eltabex.domain.output.IMeasurementStat}, as read from old model files. */
@Deprecated
public interface IMeasurementStat extends IPyroObject
{
   /**
    * Both statistics shown inherit this from NamedPyroObject.
    */
   String getName();
}
