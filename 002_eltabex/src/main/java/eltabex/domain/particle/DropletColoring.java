package eltabex.domain.particle;

public class DropletColoring {
}
