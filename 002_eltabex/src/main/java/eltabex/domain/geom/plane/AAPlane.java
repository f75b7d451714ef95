package eltabex.domain.geom.plane;

public abstract class AAPlane {
}
