package eltabex.domain.particle;

public class ConstColoring {
}
