package eltabex.domain.geom.plane;

public class PointNormalPlane {
}
