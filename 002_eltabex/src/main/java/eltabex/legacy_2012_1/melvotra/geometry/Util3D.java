package eltabex.legacy_2012_1.melvotra.geometry;

import java.io.Serializable;

public class Util3D implements Serializable
{
   private static final long serialVersionUID = 1L;
}
