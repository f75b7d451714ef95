package eltabex.legacy_2012_1.domain.geom;

import eltabex.legacy_2012_1.domain.Composite;
import java.io.Serializable;

public class ModelComposite extends Composite<IModelObj>
{
   private static final long serialVersionUID = 1L;
}
