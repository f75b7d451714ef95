package eltabex.domain.particle;

import java.io.Serializable;

/**
 * How the particles of a type are coloured in Smokeview.
 */
public interface IColoring extends Serializable {
}
