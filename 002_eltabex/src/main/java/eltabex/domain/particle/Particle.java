package eltabex.domain.particle;

public interface Particle {
}
