package eltabex.legacy_2012_1.domain;

import java.io.Serializable;
import java.util.Map;

/** The EltaBex 2012.1 form of {@code eltabex.domain.CustomFDSProps}, as read from old model files. */
@Deprecated
public class CustomFDSProps implements Serializable
{
   private static final long serialVersionUID = 1L;
   /**
    * Maps FDS property names to values. It has no initializer, so it is null unless the file holds
    * a map.
    */
   private Map<String,String> d_props;
   public Map<String,String> getProps() { return d_props; }
}
