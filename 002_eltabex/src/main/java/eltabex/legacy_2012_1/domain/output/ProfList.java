package eltabex.legacy_2012_1.domain.output;

import eltabex.legacy_2012_1.domain.Composite;
import java.io.Serializable;

public class ProfList extends Composite<ProfRec>
{
   private static final long serialVersionUID = 1L;
}
