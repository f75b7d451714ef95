package eltabex.io.eltabexV5V6;

public class ConvertUtil
{
   public static <R> R c(Object o) { return null; } //?
}
