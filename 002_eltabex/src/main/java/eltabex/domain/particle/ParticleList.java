package eltabex.domain.particle;

public class ParticleList {
}
