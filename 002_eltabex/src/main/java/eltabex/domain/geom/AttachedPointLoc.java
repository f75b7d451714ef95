package eltabex.domain.geom;

public class AttachedPointLoc {
}
