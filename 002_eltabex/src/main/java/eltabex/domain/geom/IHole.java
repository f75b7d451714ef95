package eltabex.domain.geom;

/**
 * An FDS HOLE: geometry cut out of the obstructions it overlaps.
 */
public interface IHole extends FDSObject {
}
