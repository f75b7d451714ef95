package eltabex.io.fds;

import java.io.Serializable;
import java.util.Arrays;

/**
 * A fixed-size FDS array value, such as XB or SPRAY_ANGLE(2,2). Values are kept in FDS
 * (column-major) order; an element that is null is not written.
 *
 * @param <T> element type
 */
public class FDSArray<T> implements Serializable
{
   private static final long serialVersionUID = -2210187617713373432L;

   private final int[] d_dims;
   private final Object[] d_vals;

   /**
    * An array of the given dimensions with every element null.
    */
   public FDSArray(int[] dims)
   {
      // The dims are cloned, so later changes to the caller's array cannot change the shape.
      d_dims = dims.clone();
      // The element count is the product of the dims, so (2,2) gives 4. A zero dimension gives no
      // elements.
      int n = 1;
      for (int d : dims)
         n *= d;
      d_vals = new Object[n];
   }

   /**
    * A one-dimensional array holding the given values.
    */
   @SafeVarargs
   public FDSArray(T... vals)
   {
      d_dims = new int[] { vals.length };
      // The values are copied into an Object[], so later changes to vals do not show here.
      d_vals = Arrays.copyOf(vals, vals.length, Object[].class);
   }

   /** @return the number of elements */
   public int size()
   {
      return d_vals.length;
   }

   /** @return the element at the given position in FDS order */
   @SuppressWarnings("unchecked")
   public T get(int ix)
   {
      return (T) d_vals[ix];
   }

   /**
    * Sets the values of one column: for a one-dimensional array the elements from ix on, for a
    * two-dimensional one the elements (1..n, ix+1).
    */
   public void set(int ix, T[] vals)
   {
      // The stride is the product of every dimension but the last. For (2,2) it is 2, so set(1,
      // {a, b}) writes elements 2 and 3. For one dimension it is 1, and ix is the first element.
      int stride = 1;
      for (int d = 0; d < d_dims.length - 1; ++d)
         stride *= d_dims[d];
      // Values running past the end throw IndexOutOfBoundsException.
      System.arraycopy(vals, 0, d_vals, ix * stride, vals.length);
   }

   /** Sets one element in FDS order. */
   public void setElement(int ix, T val)
   {
      d_vals[ix] = val;
   }

   /** @return true when every element is set */
   public boolean isComplete()
   {
      // An array with no elements counts as complete.
      for (Object o : d_vals)
         if (o == null)
            return false;
      return true;
   }

   @Override
   public boolean equals(Object obj)
   {
      if (!(obj instanceof FDSArray))
         return false;
      FDSArray<?> o = (FDSArray<?>) obj;
      // Equal arrays need the same shape as well as the same values.
      return Arrays.equals(d_dims, o.d_dims) && Arrays.equals(d_vals, o.d_vals);
   }

   @Override
   public int hashCode()
   {
      // The hash uses only the values. This is consistent with equals, because equal arrays have
      // equal values.
      return Arrays.hashCode(d_vals);
   }

   @Override
   public String toString()
   {
      return Arrays.toString(d_vals);
   }
}
