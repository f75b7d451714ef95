package eltabex.legacy_2012_1.melvotra.util;

import java.io.Serializable;

/** The EltaBex 2012.1 form of {@code melvotra.util.IObjectFilter}, as read from old model files. */
@Deprecated
public interface IObjectFilter<T> extends Serializable
{
   /** @return true to leave the object out */
   boolean shouldFilter(T obj);
}
