package eltabex.legacy_2012_1.util;

import java.io.Serializable;

public class Util implements Serializable
{
   private static final long serialVersionUID = 1L;
   public static <R> R sort(java.lang.Object a0) { return null; } //?
}
