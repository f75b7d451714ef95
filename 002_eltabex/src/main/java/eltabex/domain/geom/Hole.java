package eltabex.domain.geom;

public class Hole {
}
