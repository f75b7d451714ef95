package eltabex.legacy_2012_1.melvotra.util;

import java.io.Serializable;

public interface IObjectFilter<T> extends Serializable
{
}
