package eltabex.legacy_2006_2.domain;

import java.io.Serializable;

/** The EltaBex 2006.2 snapping grid, stored after the model in old model files. */
@Deprecated
public class Grid implements Serializable
{
   /**
    * Has no fields, so reading it restores no snapping settings.
    */
   private static final long serialVersionUID = 1L;
}
