package eltabex.domain.geom;

public interface IObstruction {
}
