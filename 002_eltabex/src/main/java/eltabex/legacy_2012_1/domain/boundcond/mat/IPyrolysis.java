package eltabex.legacy_2012_1.domain.boundcond.mat;

import java.io.Serializable;

public interface IPyrolysis extends Serializable
{
}
