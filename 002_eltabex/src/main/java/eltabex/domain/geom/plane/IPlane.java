package eltabex.domain.geom.plane;

public interface IPlane {
}
