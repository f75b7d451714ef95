package eltabex.legacy_2012_1.domain.controls;

import eltabex.legacy_2012_1.domain.NamedPyroObject;
import java.io.Serializable;

public class IntGreaterThanOp extends NamedPyroObject implements IControl
{
   private static final long serialVersionUID = 1L;
   private int d_n;
   public int getN() { return d_n; }
}
