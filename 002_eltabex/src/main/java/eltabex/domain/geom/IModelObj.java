package eltabex.domain.geom;

public interface IModelObj {
}
