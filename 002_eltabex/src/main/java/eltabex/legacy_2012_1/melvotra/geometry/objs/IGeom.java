package eltabex.legacy_2012_1.melvotra.geometry.objs;

import java.io.Serializable;

public interface IGeom extends Serializable
{
}
