package eltabex.domain.geom;

public abstract class AFDSObject {
}
