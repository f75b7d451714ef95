package eltabex.legacy_2012_1.domain.boundcond.mat;

import java.io.Serializable;

public abstract class Reaction implements Serializable
{
   private static final long serialVersionUID = 1L;
}
