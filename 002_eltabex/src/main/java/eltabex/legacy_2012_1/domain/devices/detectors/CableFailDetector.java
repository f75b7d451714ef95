package eltabex.legacy_2012_1.domain.devices.detectors;

import java.io.Serializable;

public class CableFailDetector extends APointDetector
{
   private static final long serialVersionUID = 1L;
   private boolean d_mixFracOnly;
   public boolean isMixFracOnly() { return d_mixFracOnly; }
   private boolean d_invokesMixFrac;
   public boolean invokesMixFrac() { return d_invokesMixFrac; }
}
