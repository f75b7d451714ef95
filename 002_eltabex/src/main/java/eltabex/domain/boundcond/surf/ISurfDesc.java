package eltabex.domain.boundcond.surf;

import java.io.Serializable;

/**
 * What a surface does at the boundary (inert, open, a burner, a blower, layers of material, ...):
 * the kind-specific part of an FDS SURF record.
 */
public interface ISurfDesc extends Serializable {
}
