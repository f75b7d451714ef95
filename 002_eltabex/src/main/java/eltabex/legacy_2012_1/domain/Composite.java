package eltabex.legacy_2012_1.domain;

import java.io.Serializable;

public class Composite<DataT extends IPyroObject> extends NamedPyroObject
{
   private static final long serialVersionUID = 1L;
}
