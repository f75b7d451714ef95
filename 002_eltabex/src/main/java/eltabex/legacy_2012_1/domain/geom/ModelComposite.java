package eltabex.legacy_2012_1.domain.geom;

import eltabex.legacy_2012_1.domain.Composite;
import java.io.Serializable;

/** The EltaBex 2012.1 form of {@code eltabex.domain.geom.ModelComposite}, as read from old model files. */
@Deprecated
public class ModelComposite extends Composite<IModelObj>
{
   /**
    * The type argument is erased, so elements read from files are unchecked until used.
    */
   private static final long serialVersionUID = 1L;
}
