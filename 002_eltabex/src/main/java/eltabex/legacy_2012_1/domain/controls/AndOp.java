package eltabex.legacy_2012_1.domain.controls;

import eltabex.legacy_2012_1.domain.NamedPyroObject;
import java.io.Serializable;

public class AndOp extends NamedPyroObject implements IControl
{
   private static final long serialVersionUID = 1L;
}
