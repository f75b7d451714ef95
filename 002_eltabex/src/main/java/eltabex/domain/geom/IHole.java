package eltabex.domain.geom;

public interface IHole {
}
