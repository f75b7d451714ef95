package eltabex.legacy_2012_1;

import java.io.Serializable;

public interface ILegacy_2012_1 extends Serializable
{
}
