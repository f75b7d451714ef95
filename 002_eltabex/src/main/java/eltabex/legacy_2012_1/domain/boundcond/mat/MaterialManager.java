package eltabex.legacy_2012_1.domain.boundcond.mat;

import eltabex.legacy_2012_1.domain.Composite;
import java.io.Serializable;

/** The EltaBex 2012.1 form of {@code eltabex.domain.boundcond.mat.MaterialManager}, as read from old model files. */
@Deprecated
public class MaterialManager extends Composite<Material>
{
   /**
    * Adds no fields to Composite, so only its class name and ID must match the stream.
    */
   private static final long serialVersionUID = 1L;
}
