package eltabex.legacy_2012_1.domain.devices.detectors;

import eltabex.legacy_2012_1.domain.NamedPyroObject;
import java.io.Serializable;

public class SprinklerLinkModel extends NamedPyroObject
{
   private static final long serialVersionUID = 1L;
   private String d_name;
   public String getName() { return d_name; }
   private String d_fYI;
   public String getFYI() { return d_fYI; }
}
