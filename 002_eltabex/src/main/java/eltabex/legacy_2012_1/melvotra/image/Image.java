package eltabex.legacy_2012_1.melvotra.image;

import java.io.Serializable;

public class Image implements Serializable
{
   private static final long serialVersionUID = 1L;
}
