package eltabex.legacy_2012_1.domain;

import java.io.Serializable;
import java.util.Map;

public class CustomFDSProps implements Serializable
{
   private static final long serialVersionUID = 1L;
   private Map<String,String> d_props;
   public Map<String,String> getProps() { return d_props; }
}
