/*
 * Mirrors one agent into the native scene. Subclasses supply the agent's location, colors, profile
 * and seeds. writeNativeData turns these into a fixed sequence of values: key, visibility, seed,
 * test flag, position, orientation, a simple shape, an optional realistic shape, visibility flags,
 * five colors and an idle animation. The native reader must consume them in the same order.
 * getDisplayShape is called twice, once for the simple shape and once for the realistic one.
 * Visibility changes go to native code at once, and update only marks the data dirty so that it is
 * written again.
 */
package merlin.mv.displays;

import inferno.data2.OccAnim;
import inferno.sim.OccTracker;
import inferno.sim.OccVisWriter;

import java.io.IOException;
import java.util.Random;
import java.util.function.Consumer;

import javax.vecmath.Point3d;
import javax.vecmath.Point3f;
import javax.vecmath.Quat4d;
import javax.vecmath.Tuple3d;

import merlin.data.egress.agents.IAvatar;
import merlin.data.egress.agents.OccProfile;
import merlin.data.egress.agents.ResourceAvatar;
import merlin.data.egress.agents.VehicleShape;
import merlin.geom.Geometry;

import org.jscience.physics.units.SI;
import org.jscience.physics.units.Unit;

import melvotra.geometry.GeomConstants;
import melvotra.geometry.Util3D;
import melvotra.io.nativexfer.ANativelyMirrored;
import melvotra.io.nativexfer.INativeStream;
import melvotra.io.nativexfer.Native;
import melvotra.scene3d.nativebuffered.IDisplayable;
import melvotra.units.UnitDouble;
import melvotra.util.Pair;

public abstract class AAgentDisplay extends ANativelyMirrored implements IMerlinDisplay, IDisplayable
{  
  public AAgentDisplay()
  {
  }
  
  protected abstract Point3d getLocation();
  protected abstract boolean isTestAgent();
  protected abstract Point3f getColor();
  protected abstract Point3f getGroupColor();
  protected abstract Point3f getGroupTemplateColor();
  protected abstract Point3f getBehaviorColor();
  
  protected abstract OccProfile getProfile();
  protected abstract long getProfileSeed();
  protected abstract long getOrientSeed();
  
  protected abstract AgentDisplayType getDisplayType();
  
  /**
   * Returns the abstract base rather than getClass(), so every subclass maps to the same native
   * class.
   */
  public Class<?> resolveNativeClass()
  {
    return AAgentDisplay.class;
  }
  /**
   * The agent is itself the only displayable it contributes.
   */
  @Override
  public IDisplayable[] getDisplayObjs()
  {
    return new IDisplayable[] { this };
  }


  /**
   * Narrows each coordinate to float and writes them in x, y, z order.
   */
  private static void writef(INativeStream writer, Tuple3d tuple)
  {
    writer.writeFloats(new float[] { (float)tuple.x, (float)tuple.y, (float)tuple.z });
  }
  
  /**
   * Draws the occupant model from the profile's distribution using the shared Random and the given
   * seed. Returns null when there is no profile.
   */
  private static IAvatar getHumanAvatar(OccProfile profile, long seed)
  {
    return profile != null ? profile.getDistVal(OccProfile.PROP_OCCMODEL, s_rand, seed) : null;
  }
  
  /**
   * Returns null for VehicleShape.NONE, so callers can pass NONE and get "no vehicle avatar".
   */
  private static IAvatar getVehicleAvatar(VehicleShape vehicleShape)
  {
    return vehicleShape != VehicleShape.NONE ? vehicleShape.getProperty(VehicleShape.PROP_MODEL) : null;
  }
    
  /**
   * Returns the shape, or null, paired with a flag that marks the shape as human-based. In
   * realistic mode, a resource-backed human avatar wins and is offset by the vehicle's occupant
   * offset. Failing that, a vehicle's resource avatar is used. In simple mode, a vehicle gives a
   * polygon prism of its height, and no vehicle gives a cylinder.
   */
  private static Pair<OccTracker.ITrackerShape, Boolean> getDisplayShape(OccProfile profile, long seed, AgentDisplayType dtype, VehicleShape vehicleShape, boolean realistic)
  {
    boolean human = dtype == AgentDisplayType.HUMAN;
    if (realistic)
    {
      // get human avatar first
      if (human)
      {
        IAvatar havatar = getHumanAvatar(profile, seed);
        if (havatar instanceof ResourceAvatar)
        {
          // With no vehicle, the avatar sits at the origin of the agent's frame.
          Point3d offset = GeomConstants.PNT3D_ORIGIN;
          if (vehicleShape != null)
            offset = vehicleShape.getProperty(VehicleShape.PROP_OCCAVATAR_OFFSET).getPoint3dValue(Geometry.LENGTH_UNIT);
          return new Pair<>(new OccTracker.RealisticShape(((ResourceAvatar)havatar).path, offset, true), true);
        }
      }
      // if no human avatar, try vehicle
      if (vehicleShape != null)
      {
        IAvatar vavatar = getVehicleAvatar(vehicleShape);
        if (vavatar instanceof ResourceAvatar)
          return new Pair<>(new OccTracker.RealisticShape(((ResourceAvatar)vavatar).path, GeomConstants.PNT3D_ORIGIN, false), false);
        // A vehicle without a resource avatar gives no realistic shape, even for a human agent.
        return new Pair<>(null, false);
      }
    }
    else
    {
      if (vehicleShape == null)
      {
        // no shape
        UnitDouble diam, height;
        if (profile == null)
          diam = height = new UnitDouble(0, SI.METER);
        else
        {
          diam = profile.getDistVal(OccProfile.PROP_DIAMETER, s_rand, seed);
          height = profile.getDistVal(OccProfile.PROP_HEIGHT, s_rand, seed);
        }
        Unit lengthUnit = Geometry.LENGTH_UNIT;
        // CylShape takes a radius, so the diameter is halved; for example, a 0.5 m diameter gives
        // 0.25 in the length unit. With no profile, both the radius and the height are zero.
        return new Pair<>(new OccTracker.CylShape(diam.get(lengthUnit) * 0.5, height.get(lengthUnit)), true);
      }
      else
      {
        double height = vehicleShape.getProperty(VehicleShape.PROP_HEIGHT).get(Geometry.LENGTH_UNIT);
        return new Pair<>(new OccTracker.PolyShape(height, vehicleShape.getBodyPoints()), false);
      }      
    }
    // Reached only in realistic mode with no vehicle and no resource human avatar; the flag then
    // just reports whether the agent is human.
    return new Pair<>(null, human);
  }
  
  
  /**
   * Writes the quaternion in w, x, y, z order, which differs from the x, y, z order of the tuple
   * writer.
   */
  private static void writef(INativeStream writer, Quat4d quat)
  {
    writer.writeFloat((float)quat.w);
    writer.writeFloat((float)quat.x);
    writer.writeFloat((float)quat.y);
    writer.writeFloat((float)quat.z);
  }
  
  /**
   * Fixed rotation about +Z that takes the occupant reference direction to the profile's
   * initial-orientation reference. It is computed once for all agents.
   */
  private static final Quat4d s_occOrientToInitOrient = Util3D.shortestArc(OccVisWriter.OCC_ROT_REF, OccProfile.INIT_ORIENT_REF, GeomConstants.VEC3D_ZPOS, 1e-9);
  /**
   * Shared source passed with an explicit seed to every profile distribution draw here.
   */
  private static final Random s_rand = new Random();
  /**
   * The write order below is the wire format. Adding, removing or reordering a write breaks the
   * native reader.
   */
  public void writeNativeData(INativeStream writer)
  {
    writer.writeInt(getKey());
    writer.writeBooleans(new boolean[] { d_visible });
    final long seed = getProfileSeed();
    
    writer.writeLong(seed);
    writer.writeBoolean(isTestAgent());
    final AgentDisplayType dtype = getDisplayType();
    final OccProfile profile = getProfile(); // can be null
    // Null whenever profile is null, so the final color falls back to the base color.
    final OccProfile parentProfile = profile != null ? profile.getProfParent() : profile;
    
    // Initial heading drawn with the separate orientation seed and converted to the angle unit. It
    // is zero when there is no profile.
    final double angle = profile != null ? ((UnitDouble)profile.getDistVal(OccProfile.PROP_INIT_ORIENT, s_rand, getOrientSeed())).getValue(Geometry.ANGLE_UNIT) : 0;
    final Quat4d initOrientToWorld = Util3D.toQuat(0, 0, 1, angle);
    
    // Combines the reference alignment with the heading to give the agent's orientation in the
    // world.
    final Quat4d orient = Util3D.concatenate(s_occOrientToInitOrient, initOrientToWorld);
    
    final Point3d loc = getLocation();
    writef(writer, loc);
    writef(writer, orient);
    // NONE stands in for a missing profile, so the shape and animation code below never receives a
    // null from this branch.
    VehicleShape vehicleShape = profile != null ? (VehicleShape)profile.getProperty(OccProfile.PROP_VEHICLE_SHAPE) : VehicleShape.NONE;
    Pair<OccTracker.ITrackerShape, Boolean> rshape = getDisplayShape(profile, seed, dtype, vehicleShape, true);
    Pair<OccTracker.ITrackerShape, Boolean> cshape = getDisplayShape(profile, seed, dtype, vehicleShape, false);
    // The simple shape is expected in every case, because the native side always reads it.
    assert cshape.v1 != null;
    
    // Vehicles always report false here, even when their realistic shape came from a human avatar.
    writer.writeBoolean(dtype == AgentDisplayType.VEHICLE ? false : rshape.v2);
    
    try
    {
      // An IOException is only printed, which leaves the stream short of the expected bytes.
      OccVisWriter.writeShape(writer, cshape.v1);
    }
    catch (IOException e)
    {
      assert false;
      e.printStackTrace();
    }
    // Presence flag, so the reader knows whether a realistic shape follows.
    writer.writeBoolean(rshape.v1 != null);
    if (rshape.v1 != null)
    {
      try
      {
        OccVisWriter.writeShape(writer, rshape.v1);
      }
      catch (IOException e)
      {
        assert false;
        e.printStackTrace();
      }      
    }

    // These test only whether an avatar exists, not whether it is resource-backed as
    // getDisplayShape requires.
    final boolean hasRealHumanAvatar = getHumanAvatar(profile, seed) != null;
    final boolean hasRealVehicleAvatar = getVehicleAvatar(vehicleShape) != null;
    final int visFlags = OccVisWriter.getVisFlags(dtype == AgentDisplayType.HUMAN, hasRealHumanAvatar, hasRealVehicleAvatar);
    writer.writeInt(visFlags);
    final Point3f c3f = getColor();
    writer.writeFloats(new float[] { c3f.x, c3f.y, c3f.z });
    // A null color falls back to the base color, so exactly four more colors are always written.
    // For example, with no group color the base color is repeated in that slot.
    Consumer<Point3f> writeColor = color -> 
    {
      if (color != null)
        writer.writeFloats(new float[] { color.x, color.y, color.z });
      else
        writer.writeFloats(new float[] { c3f.x, c3f.y, c3f.z });        
    };
    writeColor.accept(getGroupColor());
    writeColor.accept(getGroupTemplateColor());
    writeColor.accept(getBehaviorColor());
    writeColor.accept(parentProfile != null ? parentProfile.getProperty(OccProfile.PROP_COLOR) : null);

    // Without a vehicle the agent idles standing. Otherwise the vehicle's animation type picks the
    // idle pose.
    OccAnim at = OccAnim.STANDIDLE;
    if (vehicleShape != VehicleShape.NONE)
    {
      final VehicleShape.AnimType anim = vehicleShape.getProperty(VehicleShape.PROP_ANIM_TYPE);      
      switch(anim)
      {
        case BED:
          at = OccAnim.IDLEBEDFLAT;
          break;
        case WHEELCHAIR:
          at = OccAnim.WHEELCHAIR_IDLE;
          break;
        case NORMAL:
          at = OccAnim.STANDIDLE;
          break;
        default:
          assert false;
          break;          
      }
    }
    // Written as an ordinal, so the order of OccAnim constants must match the native side.
    writer.writeInt(at.ordinal());
  }

  /**
   * Index of the native setVisible method invoked through Native.manager.
   */
  private static final int method_setVisible = 0;
  private boolean d_visible = true;
  
  /**
   * Agent selection is not shown by this display; only colors are used, so calling this trips the
   * assertion.
   */
  public void setSelected(boolean selected)
  {
    assert false; // not allowed - should use colors, etc.
  }

  /**
   * Sends the native call only on a real change, which keeps repeated calls from producing native
   * traffic.
   */
  public void setVisible(boolean visible)
  {
    if (d_visible != visible)
    {
      d_visible = visible;
      Native.manager.execMethod(AAgentDisplay.class, this, method_setVisible, d_visible);
    }
  }

  /**
   * Does not write now; marking the object dirty makes writeNativeData run again later.
   */
  public void update()
  {
    markNativeDirty();
  }
}
