package eltabex.legacy_2012_1;

import java.io.Serializable;

public interface ILegacy_2012_1 extends Serializable
{
   /** @return the current counterpart of this value; dict gives the counterparts of the values it refers to */
   Object fromLegacy(LegacyDictionary_2012_1 dict);
}
