/*
 * Keeps a line-segment beam and three measurement records for a layer device, exposes them by
 * getter and also by index through getNumMeasurements and getMsrInfo. A caller loops i from 0 to
 * getNumMeasurements() - 1 and calls getMsrInfo(i) to visit the height, upper and lower records.
 * Nothing here assigns the fields, so unread records come back as null.
 */
package eltabex.legacy_2012_1.domain.devices.measurers;

import eltabex.legacy_2012_1.melvotra.geometry.LineSeg3D;
import java.io.Serializable;

/** The EltaBex 2012.1 form of {@code eltabex.domain.devices.measurers.LayerMeasurer}, as read from old model files. */
@Deprecated
public class LayerMeasurer extends AMeasuringDevc
{
   private static final long serialVersionUID = 1L;
   private LineSeg3D d_beam;
   public LineSeg3D getBeam() { return d_beam; }
   private AMeasuringDevc.MsrInfo d_lowerTempInfo;
   public AMeasuringDevc.MsrInfo getLowerTempInfo() { return d_lowerTempInfo; }
   private AMeasuringDevc.MsrInfo d_upperTempInfo;
   public AMeasuringDevc.MsrInfo getUpperTempInfo() { return d_upperTempInfo; }
   private AMeasuringDevc.MsrInfo d_heightInfo;
   public AMeasuringDevc.MsrInfo getHeightInfo() { return d_heightInfo; }
   /**
    * Fixed at 3 to match the three record fields; a change here must be matched in getMsrInfo.
    */
   public int getNumMeasurements() { return 3; }
   /** @return the height, upper and lower temperature measurements, in that order */
   public AMeasuringDevc.MsrInfo getMsrInfo(int i)
   {
      // Any index other than 0 or 1 falls through to the lower record, so getMsrInfo(2),
      // getMsrInfo(7) and getMsrInfo(-1) all return getLowerTempInfo() and no index throws.
      return i == 0 ? getHeightInfo() : i == 1 ? getUpperTempInfo() : getLowerTempInfo();
   }
   private boolean d_mixFracOnly;
   public boolean isMixFracOnly() { return d_mixFracOnly; }
   private boolean d_invokesMixFrac;
   public boolean invokesMixFrac() { return d_invokesMixFrac; }
}
