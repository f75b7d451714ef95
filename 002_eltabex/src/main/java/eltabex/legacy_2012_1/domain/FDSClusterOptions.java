package eltabex.legacy_2012_1.domain;

import java.io.Serializable;
import java.util.Map;

public class FDSClusterOptions implements Serializable
{
   private static final long serialVersionUID = 1L;
   public String lastFDSLocation;
   public Map<String,Integer> hosts;
}
