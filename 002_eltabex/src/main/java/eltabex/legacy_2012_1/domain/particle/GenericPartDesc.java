package eltabex.legacy_2012_1.domain.particle;

import java.io.Serializable;

public class GenericPartDesc implements Serializable
{
   private static final long serialVersionUID = 1L;
}
