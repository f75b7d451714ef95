package eltabex.legacy_2012_1.domain;

import java.io.Serializable;

public class FloorManager extends Composite<Floor>
{
   private static final long serialVersionUID = 1L;
}
