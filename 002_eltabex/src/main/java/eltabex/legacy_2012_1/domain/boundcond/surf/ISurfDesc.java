package eltabex.legacy_2012_1.domain.boundcond.surf;

import java.io.Serializable;

/** The EltaBex 2012.1 form of {@code eltabex.domain.boundcond.surf.ISurfDesc}, as read from old model files. */
@Deprecated
public interface ISurfDesc extends Serializable
{
}
