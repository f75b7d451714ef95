package eltabex.legacy_2012_1.domain.boundcond.mat;

import java.io.Serializable;

public class LiquidPyrolysis implements Serializable
{
   private static final long serialVersionUID = 1L;
}
