package eltabex.legacy_2012_1.domain.controls;

import eltabex.legacy_2012_1.domain.NamedPyroObject;
import java.io.Serializable;

public class ManualCtrl extends NamedPyroObject implements IControl
{
   private static final long serialVersionUID = 1L;
   private String d_fDSText;
   public String getFDSText() { return d_fDSText; }
   private String d_name;
   public String getName() { return d_name; }
}
