package eltabex.legacy_2012_1.melvotra.scene3d.geom;

import java.io.Serializable;

public interface IPropsSrc extends Serializable
{
}
