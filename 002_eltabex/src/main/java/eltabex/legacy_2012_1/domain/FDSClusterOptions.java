package eltabex.legacy_2012_1.domain;

import java.io.Serializable;

public class FDSClusterOptions implements Serializable
{
   private static final long serialVersionUID = 1L;
   public String lastFDSLocation;
   public Object hosts; //?
}
