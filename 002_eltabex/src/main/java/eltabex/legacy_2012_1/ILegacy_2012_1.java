package eltabex.legacy_2012_1;

import java.io.Serializable;

/** The EltaBex 2012.1 form of {@code eltabex.ILegacy_2012_1}, as read from old model files. */
@Deprecated
public interface ILegacy_2012_1 extends Serializable
{
   /** @return the current counterpart of this value; dict gives the counterparts of the values it refers to */
   Object fromLegacy(LegacyDictionary_2012_1 dict);
}
