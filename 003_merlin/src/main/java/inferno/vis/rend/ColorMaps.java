/*
 * Maps an intensity in [0,1] to an RGB color and writes it either as three floats in [0,1] or as
 * three bytes. DefaultColorMap computes each channel from a fixed piecewise-linear ramp, while
 * InterpolatedColorMap interpolates between per-channel values given at shared breakpoints.
 * getColor(IColorMap, ...) wraps either map and scales its float channels by 255 into a byte
 * buffer. getColorBW skips the maps and clamps the intensity to a grey level.
 */
package inferno.vis.rend;

import inferno.geom.Util;

/**
 * Provides some helper methods for color maps.
 */
public class ColorMaps {

   public static final DefaultColorMap     DEFAULT   = new DefaultColorMap();
   /**
    * Breakpoint table: the first array holds the intensities and the next three hold the red,
    * green and blue values at those intensities, so all four arrays have six entries.
    */
   public static final InterpolatedColorMap RAINBOW2 = new InterpolatedColorMap(
            new float[] { 0, 0.125f, 0.375f, 0.625f, 0.875f, 1 },
            new float[] { 0, 0, 0, 1, 1, 0.5254902f }, new float[] { 0, 0, 1, 1, 0, 0 },
            new float[] { 0.5647059f, 1, 1, 0, 0, 0 });

   public static interface IColorMap {
      /**
       * @param t
       *           in [0,1]; represents intensity
       * @param c in [0,1]^3
       */
      public void getColor(float t, float[] c);
   }

   public static class DefaultColorMap implements IColorMap {
      @Override
      public void getColor(float t, float[] c) {
         // Each channel is computed independently in double precision and narrowed to float.
         c[0] = (float) r(t);
         c[1] = (float) g(t);
         c[2] = (float) b(t);
      }

      /**
       * Blue rises from 0.65 to 1 on [0, 0.086957], holds 1, falls to 0 by 0.652174 and then stays
       * 0. Neighbouring segments agree at shared endpoints, so whichever branch matches first
       * gives the same value. For example, x = 0.5 gives alpha = 0.108696 / 0.26087 ≈ 0.417 and
       * blue ≈ 0.583.
       */
      private static double b(double x) {
         assert (0 <= x);
         assert (x <= 1);
         if (0 <= x && x <= 0.086957)
            return lerp(x, 0, 0.65, 0.086957, 1);
         if (0.086957 <= x && x <= 0.391304)
            return 1;
         if (0.391304 <= x && x <= 0.652174)
            return lerp(x, 0.391304, 1, 0.652174, 0);
         if (0.652174 <= x && x <= 1)
            return 0;
         // Reached only for input outside [0,1] or NaN when assertions are disabled.
         return Double.NaN;
      }

      private static double g(double x) {
         assert (0 <= x);
         assert (x <= 1);
         if (0 <= x && x <= 0.086957)
            return 0;
         if (0.086957 <= x && x <= 0.347826)
            return lerp(x, 0.086957, 0, 0.347826, 1);
         if (0.347826 <= x && x <= 0.652174)
            return 1;
         if (0.652174 <= x && x <= 0.913043)
            return lerp(x, 0.652174, 1, 0.913043, 0);
         if (0.913043 <= x && x <= 1)
            return 0;
         return Double.NaN;
      }

      private static double r(double x) {
         assert (0 <= x);
         assert (x <= 1);
         if (0 <= x && x <= 0.347826)
            return 0;
         if (0.347826 <= x && x <= 0.608696)
            return lerp(x, 0.347826, 0, 0.608696, 1);
         if (0.608696 <= x && x <= 0.913043)
            return 1;
         if (0.913043 <= x && x <= 1)
            return lerp(x, 0.913043, 1, 1, 0.65);
         return Double.NaN;
      }

      /**
       * Straight-line interpolation between (x1, y1) and (x2, y2); for example lerp(0.5, 0, 0, 1,
       * 10) = 5.
       */
      private static double lerp(double v, double x1, double y1, double x2, double y2) {
         assert (x1 <= v && v <= x2);
         double alpha = (v - x1) / (x2 - x1);
         return y1 + alpha * (y2 - y1);
      }
   }

   private static class InterpolatedColorMap implements IColorMap {

      public final float[] x;
      public final float[] r;
      public final float[] g;
      public final float[] b;

      public InterpolatedColorMap(float[] x, float[] r, float[] g, float[] b) {
         this.x = x;
         this.r = r;
         this.g = g;
         this.b = b;
      }

      @Override
      public void getColor(float t, float[] c) {
         c[0] = getVal(t, r);
         c[1] = getVal(t, g);
         c[2] = getVal(t, b);
      }

      /**
       * Below the first breakpoint the first value is returned, inside a segment the two end
       * values are interpolated, and above the last breakpoint the last value is returned. For t =
       * 0.25 in RAINBOW2 the segment is [0.125, 0.375], and the fraction passed to Util.lerp is
       * 0.5.
       */
      private float getVal(float x, float[] color) {
         if (x < this.x[0]) {
            return color[0];
         }
         // The loop is bounded by the channel array, so the breakpoint array must be at least as
         // long.
         for (int i = 1; i < color.length; i++) {
            if (this.x[i - 1] <= x && x <= this.x[i]) {
               float t = (x - this.x[i - 1]) / (this.x[i] - this.x[i - 1]);
               return (float) Util.lerp(color[i - 1], color[i], t);
            }
         }

         if (this.x[color.length - 1] < x)
            return color[color.length - 1];

         // Only NaN input fails every comparison and ends up here.
         return 0;
      }

   }

   /**
    * Transforms an intensity [0, 1] to a greyscale color.
    * 
    * @param intensity
    * @param buffer
    *           list of rgb bytes
    */
   public static void getColorBW(double intensity, byte[] buffer) {
      // Out-of-range intensity is clamped first, so -0.3 becomes black and 1.7 becomes white.
      if (intensity < 0) {
         intensity = 0;
      } else if (intensity > 1) {
         intensity = 1;
      }

      // Truncates rather than rounds: 0.5 gives 127 and 1.0 gives 255. Values above 127 become
      // negative Java bytes but keep the same bit pattern.
      int value = (int) (intensity * 255);
      buffer[0] = (byte) value;
      buffer[1] = (byte) value;
      buffer[2] = (byte) value;
   }

   public static void getColor(IColorMap cmap, double intensity, byte[] buffer) {
      // A new float array is allocated on each call. The intensity is narrowed to float and passed
      // to the map unclamped.
      float[] vals = new float[3];
      cmap.getColor((float) intensity, vals);
      buffer[0] = (byte) (vals[0] * 255);
      buffer[1] = (byte) (vals[1] * 255);
      buffer[2] = (byte) (vals[2] * 255);
   }
}
