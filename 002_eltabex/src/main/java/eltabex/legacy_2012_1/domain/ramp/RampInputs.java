/*
 * Groups the stateless ramp input kinds: x position, time, pressure and heat. None of them has
 * fields, so only the runtime class tells a reader which input a Ramp uses. SignalInput is the
 * kind that holds data.
 */
package eltabex.legacy_2012_1.domain.ramp;

import java.io.Serializable;

/** The EltaBex 2012.1 form of {@code eltabex.domain.ramp.RampInputs}, as read from old model files. */
@Deprecated
public class RampInputs implements Serializable
{
   private static final long serialVersionUID = 1L;

   public static class XPositionInput implements IRampInput, Serializable
   {
      private static final long serialVersionUID = 1L;
   }

   public static class TimeInput implements IRampInput, Serializable
   {
      private static final long serialVersionUID = 1L;
   }

   public static class PressureInput implements IRampInput, Serializable
   {
      private static final long serialVersionUID = 1L;
   }

   public static class HeatInput implements IRampInput, Serializable
   {
      private static final long serialVersionUID = 1L;
   }
}
