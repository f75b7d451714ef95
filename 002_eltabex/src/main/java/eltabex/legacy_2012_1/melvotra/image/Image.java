package eltabex.legacy_2012_1.melvotra.image;

import eltabex.legacy_2012_1.ILegacy_2012_1;
import java.io.Serializable;

public class Image implements ILegacy_2012_1, Serializable
{
   private static final long serialVersionUID = 1L;
}
