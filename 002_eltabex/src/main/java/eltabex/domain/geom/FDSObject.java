package eltabex.domain.geom;

public interface FDSObject {
}
