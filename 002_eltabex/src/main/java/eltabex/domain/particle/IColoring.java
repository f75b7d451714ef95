package eltabex.domain.particle;

public interface IColoring {
}
