package eltabex.legacy_2012_1.domain;

import java.io.Serializable;

/** The EltaBex 2012.1 form of {@code eltabex.domain.FDSRun}, as read from old model files. */
@Deprecated
public class FDSRun implements Serializable
{
   private static final long serialVersionUID = 1L;
   /**
    * SINGLE only for new instances; field initializers do not run when an object is read.
    */
   public Mode mode = Mode.SINGLE;
   public String fdsFilepath;

   public enum Mode implements Serializable
   {
      SINGLE, PARALLEL, CLUSTER;
      private static final long serialVersionUID = 1L;
   }
}
