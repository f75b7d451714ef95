package eltabex.domain.geom;

public interface Vent {
}
