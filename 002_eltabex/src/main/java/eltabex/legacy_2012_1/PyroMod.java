package eltabex.legacy_2012_1;

import java.io.Serializable;

public class PyroMod implements Serializable
{
   private static final long serialVersionUID = 1L;
}
