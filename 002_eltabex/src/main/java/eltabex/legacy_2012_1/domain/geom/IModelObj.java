package eltabex.legacy_2012_1.domain.geom;

import java.io.Serializable;

public interface IModelObj
{
}
