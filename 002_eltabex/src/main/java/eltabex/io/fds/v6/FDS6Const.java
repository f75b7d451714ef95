/*
 * Builds the FDS 6 record specs once, at class load, from the compact SPECS strings, and serves
 * them by record type. buildSpecs splits each string into the type and its field descriptions.
 * parseField cuts each description into name, kind, default, unit and dimensions, and value and
 * unit turn the default and unit text into typed objects. The resulting map is fixed and shared,
 * and newRenderRecord uses it to give new render records their spec.
 */
package eltabex.io.fds.v6;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.jscience.physics.units.NonSI;
import org.jscience.physics.units.SI;
import org.jscience.physics.units.Unit;

import eltabex.io.fds.FDSRecordSpec;
import eltabex.io.fds.FDSRenderRecord;

/**
 * The FDS 6 record types and their fields, with the value type, default and unit of each field
 * as FDS reads them.
 */
public class FDS6Const
{
   /** Quantities written to PLOT3D files when none are given. */
   public static final List<String> DEF_PLOT3D_QUANTITIES = Collections.unmodifiableList(Arrays.asList(
      "TEMPERATURE", "U-VELOCITY", "V-VELOCITY", "W-VELOCITY", "HRRPUV"));

   /** Dimensions of the PROP SPRAY_ANGLE array. */
   public static final int[] PROP_SPRAY_ANGLE_DIMENSIONS = { 2, 2 };

   /*
    * One string a record type: its fields separated by spaces, each NAME:TYPE with TYPE one of
    * S (string), L (logical), I (integer), R (real), optionally followed by [n] or [n,m] for a
    * fixed array, [*] for a list or [0:*] for a list indexed from 0, @unit for a real's unit, and =default (array defaults are
    * separated by ';').
    */
   private static final String[] SPECS = {
      "HEAD CHID:S TITLE:S FYI:S",
      "TIME T_BEGIN:R@s=0 T_END:R@s=1 DT:R@s WALL_INCREMENT:I=2 LOCK_TIME_STEP:L=F RESTRICT_TIME_STEP:L=T TIME_SHRINK_FACTOR:R=1",
      "MISC TMPA:R@C=20 P_INF:R@Pa=101325 HUMIDITY:R=40 SIMULATION_MODE:S=VLES GVEC:R[3]=0;0;-9.81 RESTART:L=F RESTART_CHID:S"
         + " CFL_MAX:R=1 CFL_MIN:R=0.8 SOLID_PHASE_ONLY:L=F NOISE:L=T STRATIFICATION:L=T FLUX_LIMITER:I=2 BAROCLINIC:L=T"
         + " VISIBILITY_FACTOR:R=3 MAXIMUM_VISIBILITY:R@m=30 Y_CO2_INFTY:R=0.000595 TURBULENCE_MODEL:S=DEARDORFF"
         + " FYI:S",
      "DUMP DT_DEVC:R@s DT_HRR:R@s DT_SLCF:R@s DT_BNDF:R@s DT_PL3D:R@s DT_PART:R@s DT_ISOF:R@s DT_RESTART:R@s=1000000"
         + " NFRAMES:I=1000 PLOT3D_QUANTITY:S[5] PLOT3D_SPEC_ID:S[5] PLOT3D_PART_ID:S[5] PLOT3D_VELO_INDEX:I[5]=0;0;0;0;0"
         + " WRITE_XYZ:L=F MASS_FILE:L=F SMOKE3D:L=T STATUS_FILES:L=F SUPPRESS_DIAGNOSTICS:L=F COLUMN_DUMP_LIMIT:L=F"
         + " VELOCITY_ERROR_FILE:L=F FLUSH_FILE_BUFFERS:L=T",
      "MESH ID:S IJK:I[3]=10;10;10 XB:R[6]@m=0;1;0;1;0;1 MULT_ID:S MPI_PROCESS:I COLOR:S RGB:I[3] CYLINDRICAL:L=F"
         + " TRNX_ID:S TRNY_ID:S TRNZ_ID:S EVACUATION:L=F EVAC_HUMANS:L=F EVAC_Z_OFFSET:R@m=1 MESH_ID:S CHECK_MESH_ALIGNMENT:L=F"
         + " LEVEL:I=0 FYI:S",
      "TRNX ID:S IDERIV:I=0 MESH_NUMBER:I=0 CC:R@m PC:R@m FYI:S",
      "TRNY ID:S IDERIV:I=0 MESH_NUMBER:I=0 CC:R@m PC:R@m FYI:S",
      "TRNZ ID:S IDERIV:I=0 MESH_NUMBER:I=0 CC:R@m PC:R@m FYI:S",
      "MULT ID:S DX:R@m=0 DY:R@m=0 DZ:R@m=0 DXB:R[6]@m=0;0;0;0;0;0 DX0:R@m=0 DY0:R@m=0 DZ0:R@m=0 I_LOWER:I=0 I_UPPER:I=0"
         + " J_LOWER:I=0 J_UPPER:I=0 K_LOWER:I=0 K_UPPER:I=0 N_LOWER:I=0 N_UPPER:I=0 FYI:S",
      "REAC ID:S FUEL:S FORMULA:S C:R=0 H:R=0 O:R=0 N:R=0 SOOT_YIELD:R=0 CO_YIELD:R=0 HEAT_OF_COMBUSTION:R@kJkg"
         + " EPUMO2:R@kJkg=13100 IDEAL:L=F RADIATIVE_FRACTION:R AUTO_IGNITION_TEMPERATURE:R@C=-273 CRITICAL_FLAME_TEMPERATURE:R@C=1427"
         + " SUPPRESSION:L=T SPEC_ID_NU:S[*] NU:R[*] FYI:S",
      "SPEC ID:S FORMULA:S MW:R BACKGROUND:L=F LUMPED_COMPONENT_ONLY:L=F SPEC_ID:S[*] MASS_FRACTION:R[*] VOLUME_FRACTION:R[*]"
         + " MASS_FRACTION_0:R=0 SPECIFIC_HEAT:R DIFFUSIVITY:R VISCOSITY:R CONDUCTIVITY:R ENTHALPY_OF_FORMATION:R"
         + " RAMP_CP:S RAMP_D:S RAMP_MU:S RAMP_K:S SPECIFIC_HEAT_LIQUID:R RAMP_CP_L:S SIGMALJ:R EPSILONKLJ:R"
         + " DENSITY_SOLID:R CONDUCTIVITY_SOLID:R MEAN_DIAMETER:R@m REFERENCE_TEMPERATURE:R@C REFERENCE_ENTHALPY:R"
         + " DENSITY_LIQUID:R VAPORIZATION_TEMPERATURE:R@C MELTING_TEMPERATURE:R@C HEAT_OF_VAPORIZATION:R"
         + " H_V_REFERENCE_TEMPERATURE:R@C MASS_EXTINCTION_COEFFICIENT:R=0 AEROSOL:L=F RADCAL_ID:S PRIMITIVE:L=F FYI:S",
      "MATL ID:S DENSITY:R CONDUCTIVITY:R CONDUCTIVITY_RAMP:S SPECIFIC_HEAT:R SPECIFIC_HEAT_RAMP:S EMISSIVITY:R=0.9"
         + " ABSORPTION_COEFFICIENT:R=50000 HEAT_OF_COMBUSTION:R[*] HEAT_OF_REACTION:R[*] A:R[*] E:R[*] N_S:R[*] N_T:R[*]"
         + " N_REACTIONS:I=0 REFERENCE_TEMPERATURE:R[*] PYROLYSIS_RANGE:R[*] HEATING_RATE:R[*] THRESHOLD_TEMPERATURE:R[*]"
         + " NU_SPEC:R[20,10] SPEC_ID:S[20,10] NU_MATL:R[20,10] MATL_ID:S[20,10] BOILING_TEMPERATURE:R@C"
         + " FYI:S",
      "SURF ID:S COLOR:S RGB:I[3] TRANSPARENCY:R=1 DEFAULT:L=F HRRPUA:R=0 MLRPUA:R=0 TMP_FRONT:R@C TMP_INNER:R[*] RAMP_T_I:S RAMP_Q:S RAMP_T:S"
         + " RAMP_V:S RAMP_MF:S[*] RAMP_PART:S TAU_Q:R@s=1 TAU_T:R@s=1 TAU_V:R@s=1 TAU_MF:R[*] TAU_PART:R@s=1 VEL:R@ms=0"
         + " VOLUME_FLOW:R=0 MASS_FLUX:R[*] SPEC_ID:S[*] MASS_FRACTION:R[*] MATL_ID:S[20,20] MATL_MASS_FRACTION:R[20,20]"
         + " THICKNESS:R[*] BACKING:S=VOID EMISSIVITY:R BURN_AWAY:L=F HEAT_OF_VAPORIZATION:R"
         + " ADIABATIC:L=F FREE_SLIP:L=F NO_SLIP:L=F ROUGHNESS:R@m TEXTURE_MAP:S TEXTURE_WIDTH:R@m=1 TEXTURE_HEIGHT:R@m=1"
         + " IGNITION_TEMPERATURE:R@C GEOMETRY:S=CARTESIAN LENGTH:R@m WIDTH:R@m RADIUS:R@m INNER_RADIUS:R@m PART_ID:S"
         + " PARTICLE_MASS_FLUX:R=0 NPPC:I=1 DT_INSERT:R@s=0.01 LEAK_PATH:I[2] HEAT_TRANSFER_COEFFICIENT:R"
         + " HEAT_TRANSFER_MODEL:S NET_HEAT_FLUX:R CONVECTIVE_HEAT_FLUX:R EXTERNAL_FLUX:R=0 SPREAD_RATE:R@ms CELL_SIZE_FACTOR:R=1"
         + " STRETCH_FACTOR:R=2 FYI:S",
      "OBST ID:S XB:R[6]@m SURF_ID:S SURF_IDS:S[3] SURF_ID6:S[6] COLOR:S RGB:I[3] TRANSPARENCY:R=1 OUTLINE:L=F THICKEN:L=F"
         + " PERMIT_HOLE:L=T ALLOW_VENT:L=T REMOVABLE:L=T BNDF_OBST:L=T BULK_DENSITY:R MULT_ID:S CTRL_ID:S DEVC_ID:S"
         + " TEXTURE_ORIGIN:R[3]@m=0;0;0 EVACUATION:L=F MESH_ID:S OVERLAY:L=T FYI:S",
      "HOLE ID:S XB:R[6]@m COLOR:S RGB:I[3] TRANSPARENCY:R=1 MULT_ID:S CTRL_ID:S DEVC_ID:S EVACUATION:L=F MESH_ID:S FYI:S",
      "VENT ID:S XB:R[6]@m MB:S PBX:R@m PBY:R@m PBZ:R@m SURF_ID:S=INERT COLOR:S RGB:I[3] TRANSPARENCY:R=1 IOR:I XYZ:R[3]@m"
         + " RADIUS:R@m SPREAD_RATE:R@ms MULT_ID:S CTRL_ID:S DEVC_ID:S OUTLINE:L=F TEXTURE_ORIGIN:R[3]@m=0;0;0 UVW:R[3]"
         + " DYNAMIC_PRESSURE:R@Pa=0 PRESSURE_RAMP:S TMP_EXTERIOR:R@C TMP_EXTERIOR_RAMP:S EVACUATION:L=F MESH_ID:S"
         + " SPEC_ID:S[*] MASS_FRACTION:R[*] FYI:S",
      "GEOM ID:S SURF_ID:S[*] VERTS:R[*] FACES:I[*] GEOM_IDS:S[*] COMPONENT_ONLY:L=F SCALE:R[3]=1;1;1 GAXIS:R[3]=0;0;1"
         + " GROTATE:R@deg=0 XYZ:R[3]@m=0;0;0 XYZ0:R[3]@m=0;0;0 AZIM:R@deg=0 ELEV:R@deg=0 COLOR:S RGB:I[3] FYI:S",
      "DEVC ID:S QUANTITY:S QUANTITY2:S XYZ:R[3]@m XB:R[6]@m IOR:I PROP_ID:S CTRL_ID:S DEVC_ID:S SPEC_ID:S PART_ID:S MATL_ID:S"
         + " DUCT_ID:S NODE_ID:S[2] ORIENTATION:R[3]=0;0;-1 ROTATION:R@deg=0 DEPTH:R@m=0 SETPOINT:R TRIP_DIRECTION:I=1"
         + " INITIAL_STATE:L=F LATCH:L=T DELAY:R@s=0 STATISTICS:S SURF_ID:S INPUT_ID:S[*] FLOWRATE:R=0 BYPASS_FLOWRATE:R=0"
         + " TIME_AVERAGED:L=T OUTPUT:L=T HIDE_COORDINATES:L=F NO_UPDATE_DEVC_ID:S NO_UPDATE_CTRL_ID:S UNITS:S"
         + " CONVERSION_FACTOR:R=1 VELO_INDEX:I=0 MESH_ID:S FYI:S",
      "CTRL ID:S FUNCTION_TYPE:S INPUT_ID:S[*] DELAY:R@s=0 INITIAL_STATE:L=F LATCH:L=T N:I=1 ON_BOUND:S=LOWER RAMP_ID:S"
         + " SETPOINT:R[2] CONSTANT:R PROPORTIONAL_GAIN:R INTEGRAL_GAIN:R DIFFERENTIAL_GAIN:R TARGET_VALUE:R"
         + " TRIP_DIRECTION:I=1 EVACUATION:L=F FYI:S",
      "PROP ID:S QUANTITY:S PART_ID:S FLOW_RATE:R@Lmin K_FACTOR:R=1 OPERATING_PRESSURE:R@bar=1 ORIFICE_DIAMETER:R@m"
         + " PARTICLE_VELOCITY:R@ms=0 SPRAY_ANGLE:R[2,2]@deg SPRAY_PATTERN_TABLE:S SMOKEVIEW_ID:S[*] OFFSET:R@m=0.05"
         + " PARTICLES_PER_SECOND:I=5000 ACTIVATION_TEMPERATURE:R@C=74 ACTIVATION_OBSCURATION:R@pctm=3.24 RTI:R=100 C_FACTOR:R=0"
         + " ALPHA_C:R=1.8 ALPHA_E:R=0 BETA_C:R=1 BETA_E:R=-1 LENGTH:R@m=1.8 BEAD_DIAMETER:R@m=0.001 BEAD_DENSITY:R=8908"
         + " BEAD_SPECIFIC_HEAT:R@kJkgK=0.44 BEAD_EMISSIVITY:R=0.85 GAUGE_TEMPERATURE:R@C GAUGE_EMISSIVITY:R=1 FLOW_RAMP:S"
         + " FLOW_TAU:R@s=0 CHARACTERISTIC_VELOCITY:R@ms=1 INITIAL_TEMPERATURE:R@C FYI:S",
      "PART ID:S SPEC_ID:S MATL_ID:S[*] DIAMETER:R MASSLESS:L=F STATIC:L=F AGE:R@s=100000 SAMPLING_FACTOR:I=1 COLOR:S RGB:I[3]"
         + " INITIAL_TEMPERATURE:R@C HEAT_OF_COMBUSTION:R DRAG_LAW:S=SPHERE SURF_ID:S PROP_ID:S QUANTITIES:S[*] FYI:S",
      "RAMP ID:S T:R F:R X:R DEVC_ID:S CTRL_ID:S NUMBER_INTERPOLATION_POINTS:I=5000 FYI:S",
      "TABL ID:S TABLE_DATA:R[6] FYI:S",
      "HVAC ID:S TYPE_ID:S VENT_ID:S NODE_ID:S[2] XYZ:R[3]@m AREA:R DIAMETER:R@m PERIMETER:R@m LENGTH:R@m LOSS:R[2] ROUGHNESS:R@m=0"
         + " FAN_ID:S AIRCOIL_ID:S DAMPER:L=F VOLUME_FLOW:R VOLUME_FLOW_RAMP:S MAX_FLOW:R MAX_PRESSURE:R TAU_FAN:R@s=1"
         + " CTRL_ID:S DEVC_ID:S LEAK_ENTHALPY:L=F REVERSE:L=F FILTER_ID:S AMBIENT:L=F FYI:S",
      "SLCF QUANTITY:S QUANTITY2:S SPEC_ID:S PART_ID:S PBX:R@m PBY:R@m PBZ:R@m XB:R[6]@m VECTOR:L=F CELL_CENTERED:L=F"
         + " VELO_INDEX:I=0 ID:S EVACUATION:L=F MESH_NUMBER:I FYI:S",
      "BNDF QUANTITY:S SPEC_ID:S PART_ID:S PROP_ID:S CELL_CENTERED:L=F FYI:S",
      "ISOF QUANTITY:S SPEC_ID:S VALUE:R[*] VELO_INDEX:I=0 FYI:S",
      "PROF ID:S QUANTITY:S XYZ:R[3]@m IOR:I FORMAT_INDEX:I=1 FYI:S",
      "ZONE ID:S XB:R[6]@m XYZ:R[3]@m LEAK_AREA:R[0:*] FYI:S",
      "INIT ID:S XB:R[6]@m XYZ:R[3]@m TEMPERATURE:R@C DENSITY:R SPEC_ID:S[*] MASS_FRACTION:R[*] VOLUME_FRACTION:R[*]"
         + " PART_ID:S N_PARTICLES:I=0 N_PARTICLES_PER_CELL:I=0 CELL_CENTERED:L=F MASS_PER_VOLUME:R=1 MASS_PER_TIME:R UVW:R[3]=0;0;0"
         + " DT_INSERT:R@s CTRL_ID:S DEVC_ID:S HRRPUV:R=0 MULT_ID:S SHAPE:S=BLOCK RADIUS:R@m HEIGHT:R@m DX:R@m=0 DY:R@m=0 DZ:R@m=0 FYI:S",
      "RADI RADIATION:L=T NUMBER_RADIATION_ANGLES:I=100 TIME_STEP_INCREMENT:I=3 ANGLE_INCREMENT:I=5 RADIATIVE_FRACTION:R"
         + " WIDE_BAND_MODEL:L=F FYI:S",
      "PRES SOLVER:S=FFT VELOCITY_TOLERANCE:R MAX_PRESSURE_ITERATIONS:I=10 CHECK_POISSON:L=F FYI:S",
      "CSVF CSVFILE:S UVWFILE:S FYI:S",
      "CLIP MINIMUM_DENSITY:R MAXIMUM_DENSITY:R MINIMUM_TEMPERATURE:R@C MAXIMUM_TEMPERATURE:R@C FYI:S",
      "WIND SPEED:R@ms=0 DIRECTION:R@deg=270 L:R Z_0:R@m=2 U0:R@ms=0 V0:R@ms=0 W0:R@ms=0 LAPSE_RATE:R=0 FYI:S",
      "COMB EXTINCTION_MODEL:S SUPPRESSION:L=T FIXED_MIX_TIME:R@s INITIAL_UNMIXED_FRACTION:R=1 FYI:S",
      "TAIL",
   };

   /**
    * Built in the static initializer, so an exception from buildSpecs, such as an unknown unit
    * name or an unreadable number, surfaces as ExceptionInInitializerError on first use of the
    * class.
    */
   private static final Map<String, FDSRecordSpec> s_specs = buildSpecs();

   /** @return the FDS 6 record specs by record type */
   public static Map<String, FDSRecordSpec> getRecordSpecs()
   {
      // The map is unmodifiable and keeps the order of SPECS, so callers iterate the types in a
      // stable order but cannot add types.
      return s_specs;
   }

   /** @return an empty record of the type, with its FDS 6 spec */
   public static FDSRenderRecord newRenderRecord(String type)
   {
      FDSRecordSpec spec = s_specs.get(type);
      // A type not in SPECS gets a spec with no fields, so each field of that record is rendered
      // by its value's own type and parsed back as its joined token text.
      return new FDSRenderRecord(spec != null ? spec : new FDSRecordSpec(type));
   }

   private static Map<String, FDSRecordSpec> buildSpecs()
   {
      Map<String, FDSRecordSpec> specs = new LinkedHashMap<>();
      for (String line : SPECS)
      {
         // The first token is the record type and each further token is one field; TAIL has no
         // further tokens and so gets an empty spec.
         String[] parts = line.trim().split("\\s+");
         List<FDSRecordSpec.Fld> fields = new ArrayList<>();
         for (int i = 1; i < parts.length; ++i)
            fields.add(parseField(parts[i]));
         // The field order in each spec follows the string, which is the order the fields are
         // written.
         specs.put(parts[0], new FDSRecordSpec(parts[0], fields.toArray(new FDSRecordSpec.Fld[0])));
      }
      return Collections.unmodifiableMap(specs);
   }

   private static FDSRecordSpec.Fld parseField(String desc)
   {
      // For example, "XB:R[6]@m=0;1;0;1;0;1" gives name XB, kind R, default "0;1;0;1;0;1", unit m
      // and dims "6".
      int colon = desc.indexOf(':');
      String name = desc.substring(0, colon);
      String rest = desc.substring(colon + 1);
      // The kind is the single character right after the colon.
      char kind = rest.charAt(0);
      String def = null;
      int eq = rest.indexOf('=');
      // The default is cut off first, so text in a default is never searched for '@' or '['.
      if (eq >= 0)
      {
         def = rest.substring(eq + 1);
         rest = rest.substring(0, eq);
      }
      Unit unit = null;
      // With the default removed, what follows '@' is only the unit name; for example, "R@kJkg"
      // gives "kJkg".
      int at = rest.indexOf('@');
      if (at >= 0)
      {
         unit = unit(rest.substring(at + 1));
         rest = rest.substring(0, at);
      }
      String dims = null;
      int br = rest.indexOf('[');
      // After the unit is removed, rest holds at most KIND[dims], so the text between the brackets
      // is the whole dimension spec.
      if (br >= 0)
         dims = rest.substring(br + 1, rest.indexOf(']'));

      if (dims == null)
         return new FDSRecordSpec.ScalarFld(name, kind, unit, def == null ? null : value(kind, unit, def));
      // Array and list elements get no default of their own, and a list's default is always the
      // empty list from ListFld, whatever follows '='.
      FDSRecordSpec.ScalarFld elem = new FDSRecordSpec.ScalarFld(name, kind, unit, null);
      if (dims.equals("*"))
         return new FDSRecordSpec.ListFld(elem);
      // The base of 0 is passed on to index parsing, so such lists are indexed from 0 rather than
      // 1.
      if (dims.equals("0:*"))
         return new FDSRecordSpec.ListFld(elem, 0);
      // For "20,10" the field becomes an array field with dims {20, 10}.
      String[] ds = dims.split(",");
      int[] idims = new int[ds.length];
      for (int d = 0; d < ds.length; ++d)
         idims[d] = Integer.parseInt(ds[d]);
      Object[] defs = null;
      if (def != null)
      {
         // Array defaults are typed without their unit, and ArrFld.getDefault attaches the element
         // unit to Double entries each time the default is asked for. So "XYZ:R[3]@m=0;0;0" yields
         // three metre values. A default shorter than the array fills only the first slots.
         String[] dv = def.split(";");
         defs = new Object[dv.length];
         for (int d = 0; d < dv.length; ++d)
            defs[d] = value(kind, null, dv[d]);
      }
      return new FDSRecordSpec.ArrFld(elem, idims, defs);
   }

   private static Object value(char kind, Unit unit, String text)
   {
      switch (kind)
      {
         case 'S':
            // String defaults are kept as written, such as VLES or INERT.
            return text;
         case 'L':
            // Logical defaults are written T or F: any text starting with T is true, and anything
            // else is false.
            return text.startsWith("T");
         case 'I':
            return Integer.valueOf(text);
         default:
            // The real default is wrapped with the field's unit when it has one, and otherwise
            // returned as a boxed Double.
            double d = Double.parseDouble(text);
            return unit != null ? new melvotra.units.UnitDouble(d, unit) : (Object) d;
      }
   }

   /**
    * Maps the short unit names that follow '@' in SPECS to units; a name not listed here throws
    * IllegalArgumentException while the specs are built.
    */
   private static Unit unit(String name)
   {
      switch (name)
      {
         case "m":
            return SI.METER;
         case "s":
            return SI.SECOND;
         case "C":
            // C is read as Celsius, so temperature defaults such as 20 or -273 stay in degrees
            // Celsius rather than kelvin.
            return SI.CELSIUS;
         case "Pa":
            return SI.PASCAL;
         case "ms":
            // ms is metres per second, not milliseconds.
            return SI.METER.divide(SI.SECOND);
         case "deg":
            return NonSI.DEGREE_ANGLE;
         case "Lmin":
            // Lmin is litres per minute, built as 0.001 cubic metres per minute.
            return SI.METER.pow(3).times(0.001).divide(NonSI.MINUTE);
         case "pctm":
            // pctm is percent per metre, the unit of ACTIVATION_OBSCURATION.
            return NonSI.PERCENT.divide(SI.METER);
         case "bar":
            return NonSI.BAR;
         case "kJkg":
            return SI.KILO(SI.JOULE).divide(SI.KILOGRAM);
         case "kJkgK":
            // kJkgK is kilojoules per kilogram-kelvin, the unit of BEAD_SPECIFIC_HEAT.
            return SI.KILO(SI.JOULE).divide(SI.KILOGRAM.multiply(SI.KELVIN));
         default:
            throw new IllegalArgumentException(name);
      }
   }
}
