package eltabex.domain.rasterization;

public class ObstFragGenerator {
}
