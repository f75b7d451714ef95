package eltabex.io.eltabexV4V5;

import java.io.File;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import eltabex.Intl;
import eltabex.legacy_2006_2.FdsSISystem;
import eltabex.legacy_2006_2.domain.SprkList;
import eltabex.legacy_2006_2.domain.SprkRecord;
import eltabex.legacy_2012_1.domain.Serialized;
import eltabex.legacy_2012_1.domain.SimParams;
import eltabex.legacy_2012_1.domain.devices.sprayers.Sprinkler;
import eltabex.legacy_2012_1.domain.geom.FreePointLoc;
import eltabex.legacy_2012_1.geom.Geometry;
import eltabex.legacy_2012_1.melvotra.geometry.objs.Point;
import eltabex.legacy_2012_1.melvotra.units.UnitDouble;

import melvotra.util.Warning;
import melvotra.util.WarningReport;

/**
 * Converts a 2006.2 model into the 2012.1 model, which {@link eltabex.io.eltabexV5V6.Convert}
 * brings up to date.
 */
@SuppressWarnings("deprecation")
public class Convert
{
   private final File d_dbDir;
   private final WarningReport<Warning> d_warnings;

   /**
    * @param dbDir folder of the FDS databases, which held the sprinkler makes of 2006.2
    * @param warnings takes what could not be converted
    */
   public Convert(File dbDir, WarningReport<Warning> warnings)
   {
      d_dbDir = dbDir;
      d_warnings = warnings;
   }

   /**
    * Puts the contents of old into ser and returns ser. The predefined surfaces and the simulation
    * parameters are those of a new 2012.1 model.
    */
   public Serialized fromLegacy(Serialized ser, eltabex.legacy_2006_2.Serialized old)
   {
      ser.surfmgr.addDefaults();
      ser.simParams = new SimParams(ser.surfmgr);
      fromLegacy(old.sprinklers, ser);
      return ser;
   }

   /**
    * Each sprinkler keeps its name, place and spray direction. Its make named a sprinkler file of
    * the database folder, which has no 2012.1 form: the sprinkler gets the default link model,
    * and a warning names the make.
    */
   private void fromLegacy(SprkList sprinklers, Serialized ser)
   {
      for (SprkRecord rec : sprinklers.toArray())
      {
         Point3d loc = new Point3d(rec.getXYZ().x(Geometry.LU), rec.getXYZ().y(Geometry.LU),
                                   rec.getXYZ().z(Geometry.LU));
         UnitDouble rotation = rec.getRotation() == null ? null
            : new UnitDouble(rec.getRotation().getValue(FdsSISystem.getInstance().getAngleUnit()),
                             FdsSISystem.getInstance().getAngleUnit());
         FreePointLoc pointLoc = new FreePointLoc(new Point(loc), new Vector3d(rec.getOrientation()), rotation);
         ser.devices.add(new Sprinkler(rec.getLabel(), pointLoc));
         if (rec.getMake() != null && !rec.getMake().isEmpty())
            d_warnings.addWarning(new Warning(
               String.format(Intl.intl("Sprinkler %s used the sprinkler make %s of %s."), rec.getLabel(),
                             rec.getMake(), d_dbDir == null ? Intl.intl("the database folder") : d_dbDir.getPath()),
               Intl.intl("Set its spray model and link model.")));
      }
   }
}
