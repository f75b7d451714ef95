package eltabex.legacy_2012_1.domain.evac;

import eltabex.legacy_2012_1.domain.Composite;
import java.io.Serializable;

public class EvacList extends Composite<Evac>
{
   private static final long serialVersionUID = 1L;
}
