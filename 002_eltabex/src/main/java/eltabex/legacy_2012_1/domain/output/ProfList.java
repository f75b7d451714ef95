package eltabex.legacy_2012_1.domain.output;

import eltabex.legacy_2012_1.domain.Composite;
import java.io.Serializable;

/** The EltaBex 2012.1 form of {@code eltabex.domain.output.ProfList}, as read from old model files. */
@Deprecated
public class ProfList extends Composite<ProfRec>
{
   /**
    * The element type is erased, so file contents are checked only when used.
    */
   private static final long serialVersionUID = 1L;
}
