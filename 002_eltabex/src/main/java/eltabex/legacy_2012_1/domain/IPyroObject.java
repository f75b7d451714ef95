package eltabex.legacy_2012_1.domain;

import java.io.Serializable;

public interface IPyroObject
{
}
