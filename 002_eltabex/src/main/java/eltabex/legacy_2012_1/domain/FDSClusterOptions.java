package eltabex.legacy_2012_1.domain;

import java.io.Serializable;
import java.util.Map;

/** The EltaBex 2012.1 form of {@code eltabex.domain.FDSClusterOptions}, as read from old model files. */
@Deprecated
public class FDSClusterOptions implements Serializable
{
   private static final long serialVersionUID = 1L;
   /**
    * Both fields have no initializer and stay null unless the file sets them.
    */
   public String lastFDSLocation;
   public Map<String,Integer> hosts;
}
