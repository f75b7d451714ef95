package eltabex.domain.hvac;

import eltabex.domain.geom.IModelObj;

/**
 * An HVAC part with a place in the model (a node or a duct).
 */
public interface IHvacGeomComp extends IHvacObject, IModelObj {
}
