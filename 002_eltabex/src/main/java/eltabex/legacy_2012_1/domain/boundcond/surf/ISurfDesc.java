package eltabex.legacy_2012_1.domain.boundcond.surf;

import java.io.Serializable;

public interface ISurfDesc extends Serializable
{
}
