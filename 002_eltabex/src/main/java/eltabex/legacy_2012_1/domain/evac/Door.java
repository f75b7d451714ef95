package eltabex.legacy_2012_1.domain.evac;

import eltabex.legacy_2012_1.domain.NamedPyroObject;
import java.io.Serializable;
import java.util.Map;

/** The EltaBex 2012.1 form of {@code eltabex.domain.evac.Door}, as read from old model files. */
@Deprecated
public class Door extends NamedPyroObject
{
   private static final long serialVersionUID = 1L;
   /**
    * Keys are strings and values can be of any type. Every value's class must be available when a
    * file is read.
    */
   private Map<String, Object> d_props;
   public Map<String, Object> getProps() { return d_props; }
   /**
    * If absent from the stream, these flags read as false.
    */
   private boolean d_mixFracOnly;
   public boolean isMixFracOnly() { return d_mixFracOnly; }
   private boolean d_invokesMixFrac;
   public boolean invokesMixFrac() { return d_invokesMixFrac; }
}
