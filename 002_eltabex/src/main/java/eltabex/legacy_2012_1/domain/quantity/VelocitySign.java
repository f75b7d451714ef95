package eltabex.legacy_2012_1.domain.quantity;

import java.io.Serializable;

/** The EltaBex 2012.1 form of {@code eltabex.domain.quantity.VelocitySign}, as read from old model files. */
@Deprecated
public enum VelocitySign implements Serializable
{
   ALWAYS_POSITIVE, MATCH_U, MATCH_V, MATCH_W;
   /**
    * Java serialization ignores this for enums and matches constants by name, so renaming one
    * breaks old files.
    */
   private static final long serialVersionUID = 1L;
}
