package eltabex.legacy_2012_1.melvotra.geometry.objs;

import java.io.Serializable;

/** The EltaBex 2012.1 form of {@code melvotra.geometry.objs.IFace}, as read from old model files. */
@Deprecated
public interface IFace extends Serializable
{
}
