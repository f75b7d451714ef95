package eltabex.legacy_2012_1.domain.boundcond.mat;

import eltabex.legacy_2012_1.domain.Composite;
import java.io.Serializable;

public class MaterialManager extends Composite<Material>
{
   private static final long serialVersionUID = 1L;
}
