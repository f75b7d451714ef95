package eltabex.legacy_2012_1.domain.output;

import java.io.Serializable;

public class Plot3d implements Serializable
{
   private static final long serialVersionUID = 1L;
}
