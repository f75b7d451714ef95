package eltabex.legacy_2006_2.domain;

/** The EltaBex 2006.2 form of {@code eltabex.domain.IPyroObject}, as read from old model files. */
@Deprecated
public interface IPyroObject
{
   /** @return the object's properties as text; equal for objects with equal properties */
   String getPropertyHashString();
}
