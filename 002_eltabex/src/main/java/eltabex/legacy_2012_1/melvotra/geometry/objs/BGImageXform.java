package eltabex.legacy_2012_1.melvotra.geometry.objs;

import java.io.Serializable;

public class BGImageXform implements Serializable
{
   private static final long serialVersionUID = 1L;
}
