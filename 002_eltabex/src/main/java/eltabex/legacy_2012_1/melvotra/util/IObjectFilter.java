package eltabex.legacy_2012_1.melvotra.util;

import java.io.Serializable;

public interface IObjectFilter<T> extends Serializable
{
   /** @return true to leave the object out */
   boolean shouldFilter(T obj);
}
