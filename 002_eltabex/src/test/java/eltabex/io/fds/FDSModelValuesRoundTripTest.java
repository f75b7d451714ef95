/*
 * Renders model objects built in code to an FDS file with FDS.newRenderer, checks the written
 * text, and reads it back with PyroMod.readFDS6File to compare values or the re-exported text. A
 * single EltaBex application, created once for the class, supplies the render properties and the
 * session unit system to every test. Exports always run in English units, so each expected number
 * shows the value is written in FDS's units and not the session's; an after-each hook puts the
 * shared session back to SI. export writes model.fds in the per-test temporary directory and
 * reimport reads that same file, so a reimport reads whatever the last export wrote.
 */
package eltabex.io.fds;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import javax.swing.JComboBox;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import org.jscience.physics.units.NonSI;

import org.jscience.physics.units.SI;
import org.jscience.physics.units.Unit;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import eltabex.EltaBex;
import eltabex.PyroMod;
import eltabex.domain.ExSpec;
import eltabex.domain.ExSpecList;
import eltabex.domain.Grid;
import eltabex.domain.GridProcessUtil;
import eltabex.domain.IHeatBasedValue;
import eltabex.domain.TimeFunction;
import eltabex.domain.devices.sprayers.Sprinkler;
import eltabex.domain.controls.ControlBridge;
import eltabex.domain.controls.CustomCtrl;
import eltabex.domain.devices.measurers.Clock;
import eltabex.domain.devices.measurers.Thermocouple;
import eltabex.domain.geom.FreePointLoc;
import eltabex.domain.geom.Obstruction;
import melvotra.geometry.objs.Point;
import eltabex.domain.devices.AlarmInfo;
import eltabex.domain.devices.aspiration.Aspirator;
import eltabex.domain.devices.aspiration.AspiratorSampler;
import eltabex.domain.devices.TripFlags;
import eltabex.domain.devices.measurers.GasPointMeasurer;
import eltabex.domain.quantity.Quantity;
import eltabex.domain.quantity.StaticQuantity;
import eltabex.domain.variant.Variant;
import eltabex.domain.evac.Evac;
import eltabex.domain.evac.Pers;
import eltabex.gui.VariantEditor;
import eltabex.domain.output.GridBoundarySlice;
import eltabex.domain.output.VolumeSlice;
import eltabex.domain.boundcond.surf.Backing;
import eltabex.domain.boundcond.surf.BurnerSurfDesc;
import eltabex.domain.boundcond.surf.ConstantTempSurfDesc;
import eltabex.domain.boundcond.surf.Fuel;
import eltabex.domain.boundcond.surf.GeneralSurfDesc;
import eltabex.domain.boundcond.surf.HeatRelease;
import eltabex.domain.boundcond.surf.IGeometry;
import eltabex.domain.boundcond.surf.ISurfDesc;
import eltabex.domain.boundcond.surf.LayeredSurfDesc;
import eltabex.domain.boundcond.surf.LeakSurfDesc;
import eltabex.domain.boundcond.surf.SpecInjList;
import eltabex.domain.boundcond.surf.SpeciesInjection;
import eltabex.domain.boundcond.surf.SurfComposition;
import eltabex.domain.boundcond.surf.Surface;
import eltabex.domain.boundcond.surf.TempRegulation;
import eltabex.domain.boundcond.surf.ZonePath;
import eltabex.domain.ramp.Ramp;
import eltabex.domain.ramp.RampInputs;
import eltabex.domain.zones.Zone;
import eltabex.domain.boundcond.mat.Material;
import eltabex.domain.boundcond.mat.ReacByproducts;
import eltabex.domain.boundcond.mat.SolidPyrolysis;
import eltabex.domain.boundcond.mat.SolidReaction;
import eltabex.domain.boundcond.mat.ThermalProps;
import eltabex.unitsystem.EnglishUS;
import eltabex.unitsystem.SIUS;
import eltabex.unitsystem.UnitSystem;

import melvotra.geometry.AABox;
import melvotra.geometry.objs.AABoxGeom;
import melvotra.geometry.objs.node.GeomNodeUtil;
import melvotra.units.UnitAABox;
import melvotra.units.UnitDouble;
import melvotra.units.UnitPoint3D;

/**
 * The values the model editors set reach the FDS file, in FDS's own units whatever units the
 * session shows, and the file read back gives the same model objects.
 */
class FDSModelValuesRoundTripTest
{
   private static EltaBex s_app;

   /**
    * A fresh directory from JUnit for each test; model.fds and any input files live here.
    */
   @TempDir
   Path d_dir;

   @BeforeAll
   static void startApp() throws Exception
   {
      // The stub install directory is resolved from the working directory; getCanonicalPath
      // removes the "..", giving an absolute path.
      s_app = new EltaBex("EltaBex", new File("../stubs/install/eltabex").getCanonicalPath(), null);
   }

   @AfterEach
   void siUnits()
   {
      // export leaves the shared session in English units, and some tests set SI part way through,
      // so each test starts again from SI.
      s_app.setUnitSystem(SIUS.getInstance());
   }

   private static PyroMod newModel()
   {
      PyroMod mod = new PyroMod();
      // One 1 m cube mesh of 10 × 10 × 10 cells (0.1 m each) that the model tests add their
      // objects to.
      mod.getGridManager().add(new Grid("M1", new UnitPoint3D(new Point3d(0, 0, 0), SI.METER),
         new UnitPoint3D(new Point3d(1, 1, 1), SI.METER), 10, 10, 10));
      return mod;
   }

   /** Writes the model (in an English-unit session) and checks the text has each line part. */
   private String export(PyroMod mod, String... written) throws Exception
   {
      // English units on purpose: an expected DENSITY=500.0 can then only pass if the renderer
      // converts to FDS units rather than writing the session's values.
      s_app.setUnitSystem(EnglishUS.getInstance());
      // Always the same name, so each export overwrites the previous file and reimport reads the
      // newest one.
      File file = d_dir.resolve("model.fds").toFile();
      FDS.newRenderer(mod, s_app.getFDSRenderProps(), FDSRenderer.RENDER_ORIGIN.DEFAULT).renderFile(file);
      String text = Files.readString(file.toPath());
      // On failure the message shows the missing part followed by the whole file text.
      for (String w : written)
         assertTrue(text.contains(w), w + " in\n" + text);
      return text;
   }

   private PyroMod reimport() throws Exception
   {
      PyroMod read = new PyroMod();
      // readFDS6File reports success as a boolean, asserted so that a failed import stops the test
      // here and not at a later lookup.
      assertTrue(read.readFDS6File(d_dir.resolve("model.fds").toString(), true));
      return read;
   }

   @Test
   void materialThermalPropertiesAndReactionAreWrittenAndReadBack() throws Exception
   {
      PyroMod mod = newModel();
      // The predefined species is added to the model so the reaction's byproduct species belongs
      // to it; it is written back as SPEC_ID='PROPANE'.
      ExSpec fuel = ExSpecList.getPredefinedSpecies("PROPANE");
      mod.getExSpecList().add(fuel);
      Material chr = new Material("CHAR");
      // Yields 0.2 of CHAR and 0.8 of PROPANE with a heat of reaction of 500, appearing in the
      // file as NU_MATL=0.2, NU_SPEC=0.8 and HEAT_OF_REACTION=500.0.
      ReacByproducts byp = new ReacByproducts(List.of(0.2), List.of(chr), List.of(0.8), List.of(fuel), SIUS.newud(500, 48));
      // The rate's first two numbers appear as N_S=1.0 and N_T=0.0, and the A–E pair as A=1.0E8
      // and E=120000.0 (1.2e5 written in full).
      Material wood = new Material("WOOD", new SolidPyrolysis(SIUS.newud(15000, 48), List.of(new SolidReaction(
         new SolidReaction.Rate(1.0, 0.0, null, new SolidReaction.Rate.AESpec(SIUS.newud(1e8, 50), SIUS.newud(1.2e5, 54))), byp))),
         new ThermalProps(new IHeatBasedValue.Constant(SIUS.newud(0.2, 19)), SIUS.newud(500, 4),
            new IHeatBasedValue.Constant(SIUS.newud(1.5, 11)), 0.8, SIUS.newud(5e4, 52)));
      mod.getMaterialMgr().add(chr);
      mod.getMaterialMgr().add(wood);
      // No surface in this model uses WOOD, and the flag makes its &MATL record part of the export
      // anyway.
      wood.setForceWrite(true);

      // Only the WOOD record is matched; every value is in SI although the session shows English
      // units.
      export(mod, "&MATL ID='WOOD', DENSITY=500.0, CONDUCTIVITY=0.2, SPECIFIC_HEAT=1.5, EMISSIVITY=0.8, N_REACTIONS=1,"
         + " HEAT_OF_COMBUSTION=15000.0, HEAT_OF_REACTION=500.0, A=1.0E8, E=120000.0, N_S=1.0, N_T=0.0, SPEC_ID='PROPANE',"
         + " NU_SPEC=0.8, MATL_ID='CHAR', NU_MATL=0.2/");
      PyroMod read = reimport();
      Material rwood = read.getMaterialMgr().find("WOOD", Material.class, true);
      assertEquals(wood.getThermalProps(), rwood.getThermalProps());
      SolidReaction reac = (SolidReaction) rwood.getPyrolysis().getReactions().get(0);
      // The whole rate object is compared, so the order, exponents and A/E pair must all survive
      // the read.
      assertEquals(((SolidReaction) wood.getPyrolysis().getReactions().get(0)).d_rate, reac.d_rate);
      ReacByproducts rb = reac.d_byproducts;
      // The heat is compared by its text, so it must read back as 500 in kJ/kg and not as an equal
      // value in another unit.
      assertEquals(List.of("PROPANE", "CHAR", "0.8", "0.2", "500.0 kJ/kg"), List.of(rb.getSpecies().get(0).getName(),
         rb.getMaterials().get(0).getName(), "" + rb.getNuSpecies().get(0), "" + rb.getNuMaterials().get(0), "" + rb.d_heat));
      assertEquals(((SolidPyrolysis) wood.getPyrolysis()).d_heatOfCombustion, ((SolidPyrolysis) rwood.getPyrolysis()).d_heatOfCombustion);
   }
   @Test
   void surfacesOfEachKindAreWrittenWithTheirRampsAndReadBack() throws Exception
   {
      PyroMod mod = newModel();
      Material wood = new Material("WOOD"), chr = new Material("CHAR");
      mod.getMaterialMgr().add(wood);
      mod.getMaterialMgr().add(chr);
      ExSpec co2 = ExSpecList.getPredefinedSpecies("CARBON DIOXIDE");
      mod.getExSpecList().add(co2);
      Zone room = new Zone("ROOM", new UnitAABox(new UnitPoint3D(0, 0, 0, SI.METER), new UnitPoint3D(1, 1, 1, SI.METER)));
      mod.getZoneMgr().add(room);
      // Ramp from 0 at 0 s to 1 at 60 s; only its second entry is matched in the file, as T=60.0,
      // F=1.0.
      Ramp ramp = new Ramp(List.of(new Ramp.Entry(new UnitDouble(0, SI.SECOND), SIUS.newud(0, 28)),
         new Ramp.Entry(new UnitDouble(60, SI.SECOND), SIUS.newud(1, 28))), RampInputs.TIME, 28);
      UnitDouble hrrpua = new UnitDouble(500, SI.KILO(SI.WATT).divide(SI.METER.pow(2)));
      // One description per surface kind: t-squared burner, custom-ramp burner, two-layer material
      // surface, fixed temperature, species mass flux and leak, named S0 to S5 in this order.
      ISurfDesc[] descs = { new BurnerSurfDesc(new HeatRelease(new HeatRelease.HRRType(hrrpua, new TimeFunction.TSquared(
         new UnitDouble(300, SI.SECOND))), HeatRelease.defaultExtinctionCoeff()), null, TempRegulation.newDefault(), IGeometry.DEFAULT),
         new BurnerSurfDesc(new HeatRelease(new HeatRelease.HRRType(hrrpua, new TimeFunction.Custom(ramp)),
            HeatRelease.defaultExtinctionCoeff()), null, TempRegulation.newDefault(), IGeometry.DEFAULT),
         new LayeredSurfDesc(IGeometry.DEFAULT, new Fuel.MaterialReac(), new SurfComposition(
            SurfComposition.TEMP_RAMP_INTERNAL.getDefault(), Backing.EXPOSED, null, List.of(new SurfComposition.SurfLayer(
               new UnitDouble(0.02, SI.METER), List.of(new SurfComposition.SurfLayer.SurfComponent(0.6, wood),
                  new SurfComposition.SurfLayer.SurfComponent(0.4, chr))), new SurfComposition.SurfLayer(
                     new UnitDouble(0.01, SI.METER), List.of(new SurfComposition.SurfLayer.SurfComponent(1.0, chr))))),
            null, null, false, null, TempRegulation.defaultCalcTempTR()),
         new ConstantTempSurfDesc(TempRegulation.newFixedTempTR(new UnitDouble(300, SI.CELSIUS), TimeFunction.newDefault(), 0.8,
            null, false), null, IGeometry.DEFAULT),
         new GeneralSurfDesc(TempRegulation.newDefault(), null, new SpecInjList(SpecInjList.MASS_FLUX, List.of(
            new SpeciesInjection(co2, SIUS.newud(0.01, 45), new TimeFunction.TanH(new UnitDouble(5, SI.SECOND))))), null, null,
            IGeometry.DEFAULT),
         new LeakSurfDesc(new ZonePath(room, mod.getZoneMgr().getOuter())) };
      // Surfaces are named from their index so each expected &SURF line matches exactly one
      // description.
      for (int i = 0; i < descs.length; ++i)
      {
         Surface surf = new Surface("S" + i);
         surf.setSurfDesc(descs[i]);
         surf.setForceWrite(true);
         mod.getSurfaceMgr().add(surf);
      }

      // The t-squared growth time 300 s is written as TAU_Q=-300.0 and the custom ramp under the
      // name S1_RAMP_Q. In S2 the material arrays run layer index first over 20 layer slots: WOOD
      // and CHAR fill layer slots 1 and 2 of component 1, 18 empty slots follow, and slot 21 is
      // component 2 of layer 1, CHAR at 0.4.
      String text = export(mod, "&SURF ID='S0', RGB=255,204,102, HRRPUA=500.0, TAU_Q=-300.0/", "&SURF ID='S1', RGB=255,204,102, HRRPUA=500.0, RAMP_Q='S1_RAMP_Q'/",
         "&RAMP ID='S1_RAMP_Q', T=60.0, F=1.0/", "&SURF ID='S2', RGB=255,204,102, MATL_ID='WOOD','CHAR'," + ",".repeat(18) + "'CHAR',"
            + " MATL_MASS_FRACTION=0.6,1.0," + ",".repeat(18) + "0.4, THICKNESS=0.02,0.01, BACKING='EXPOSED'/",
         "&SURF ID='S3', RGB=255,204,102, TMP_FRONT=300.0, EMISSIVITY=0.8/", "&SURF ID='S4', RGB=255,204,102, SPEC_ID='CARBON DIOXIDE', MASS_FLUX=0.01, TAU_MF=5.0/",
         "&SURF ID='S5', RGB=255,204,102, LEAK_PATH=1,0/");
      // Keeps only the surface block, which runs from the first &SURF to the first &ZONE in the
      // written order.
      String surfs = text.substring(text.indexOf("&SURF"), text.indexOf("&ZONE"));
      PyroMod read = reimport();
      // Every record in the export must have been understood by the import.
      assertTrue(read.getUnprocessedRecords() == null || read.getUnprocessedRecords().isBlank(), read.getUnprocessedRecords());
      String again = export(read);
      // The re-exported block must match character for character, so one-line form, ramp names and
      // array layout all round-trip.
      assertEquals(surfs, again.substring(again.indexOf("&SURF"), again.indexOf("&ZONE")));
   }
   @Test
   void surfaceRampADeviceDrivesIsWrittenWithTheDevicesIDAndReadBack() throws Exception
   {
      Path file = d_dir.resolve("in.fds");
      // Ramp R is driven by device T1 through DEVC_ID on its first line and used by surface HOT.
      Files.writeString(file, String.join("\n", "&MESH ID='M1', IJK=20,10,10, XB=0,4,0,2,0,2 /",
         "&DEVC ID='T1', QUANTITY='TEMPERATURE', XYZ=2,1,1.5 /", "&RAMP ID='R', T=20, F=0, DEVC_ID='T1' /", "&RAMP ID='R', T=100, F=1 /",
         "&SURF ID='HOT', HRRPUA=500, RAMP_Q='R' /", "&OBST ID='F1', XB=1,1.5,1,1.5,0,0.1, SURF_ID='HOT' /", ""));
      PyroMod mod = new PyroMod();
      assertTrue(mod.readFDS6File(file.toString(), true));

      // On export the ramp is renamed after its surface and keyword, and DEVC_ID stays on its
      // first line only.
      String text = export(mod, "&RAMP ID='HOT_RAMP_Q', T=20.0, F=0.0, DEVC_ID='T1'/", "&RAMP ID='HOT_RAMP_Q', T=100.0, F=1.0/");
      s_app.setUnitSystem(SIUS.getInstance());   // read back in SI: the import takes a device ramp's T in the session's units
      // export switches to English again, so both texts are written in the same units and only the
      // import ran in SI.
      assertEquals(text, export(reimport()));
   }
   @Test
   void burnerWithRampQAndSprinklerFlowRampAreImportedWithTheirRamps() throws Exception
   {
      Path file = d_dir.resolve("in.fds");
      // Both ramps are defined after the records that name them (FIRE after the SURF, SPRAY after
      // the PROP), so the import must resolve names given ahead of their definitions.
      Files.writeString(file, String.join("\n", "&HEAD CHID='in' /", "&MESH IJK=10,10,10, XB=0,1,0,1,0,1 /",
         "&SURF ID='BURNER', HRRPUA=500, RAMP_Q='FIRE' /", "&RAMP ID='FIRE', T=0, F=0 /", "&RAMP ID='FIRE', T=120, F=1 /",
         "&PART ID='drops', SPEC_ID='WATER VAPOR', DIAMETER=1000 /",
         "&PROP ID='K-11', QUANTITY='SPRINKLER LINK TEMPERATURE', PART_ID='drops', FLOW_RATE=60, FLOW_RAMP='SPRAY' /",
         "&RAMP ID='SPRAY', T=0, F=0 /", "&RAMP ID='SPRAY', T=10, F=1 /", "&DEVC ID='SPR', PROP_ID='K-11', XYZ=0.5,0.5,0.9 /",
         "&TAIL /", ""));
      PyroMod mod = new PyroMod();
      assertTrue(mod.readFDS6File(file.toString(), true));
      assertTrue(mod.getUnprocessedRecords() == null || mod.getUnprocessedRecords().isBlank(), mod.getUnprocessedRecords());

      // The burner's heat release type holds the rate per area and the time function that scales
      // it.
      HeatRelease.Type hrr = ((BurnerSurfDesc) mod.getSurfaceMgr().find("BURNER", Surface.class, true).getSurfDesc()).d_heatRelease.d_type;
      assertEquals(500, hrr.val.getValue(SI.KILO(SI.WATT).divide(SI.METER.pow(2))), 1e-9);
      // RAMP_Q makes the time function Custom, wrapping the ramp; its second entry is at 120 s.
      Ramp fire = (Ramp) ((TimeFunction.Custom) hrr.func).val;
      assertEquals(120, fire.getRecords().get(1).t.getValue(SI.SECOND), 1e-9);
      // The sprinkler's spray model keeps the FLOW_RAMP as a Custom time function on its flow
      // rate.
      Ramp spray = (Ramp) ((TimeFunction.Custom) mod.getDevices().find("SPR", Sprinkler.class, true).getSprayModel().getFlowRate()
         .d_ramp).val;
      assertEquals(10, spray.getRecords().get(1).t.getValue(SI.SECOND), 1e-9);
   }
   @Test
   void meshesOfAParallelRunGetTheirMPIProcessAndAnEvacMeshKeepsItsSettings() throws Exception
   {
      PyroMod mod = newModel();
      // A second mesh stacked on M1 (z from 1 to 2) with a single cell layer, marked as an
      // evacuation mesh.
      Grid evac = new Grid("EVAC", new UnitPoint3D(new Point3d(0, 0, 1), SI.METER), new UnitPoint3D(new Point3d(1, 1, 2), SI.METER),
         10, 10, 1);
      evac.setEvacuation(true);
      evac.setEvacHumans(true);
      evac.setEvacZOffset(new UnitDouble(1.5, SI.METER));
      mod.getGridManager().add(evac);
      // Cloned so that setting the MPI rule leaves the shared application's properties, used by
      // later exports, unchanged.
      FDSRenderProps props = s_app.getFDSRenderProps().clone();
      // One process per mesh: M1 gets process 0 and EVAC process 1, in the order the meshes were
      // added.
      props.setMPIProcessRule(GridProcessUtil.PROC_COUNT.PER_MESH);
      File run = d_dir.resolve("run.fds").toFile();
      // The MPI run origin is what the expected lines show writing MPI_PROCESS.
      FDS.newRenderer(mod, props, FDSRenderer.RENDER_ORIGIN.RUN_FDS_MPI).renderFile(run);
      String text = Files.readString(run.toPath());
      // The EVAC line is matched from XB onwards, together with its MPI_PROCESS and evacuation
      // settings.
      for (String w : new String[] { "&MESH ID='M1', IJK=10,10,10, XB=0.0,1.0,0.0,1.0,0.0,1.0, RGB=0,0,0, MPI_PROCESS=0/",
         "XB=0.0,1.0,0.0,1.0,1.0,2.0, RGB=0,0,0, MPI_PROCESS=1, EVACUATION=.TRUE., EVAC_HUMANS=.TRUE., EVAC_Z_OFFSET=1.5/" })
         assertTrue(text.contains(w), w + " in\n" + text);

      // The default origin with the shared properties writes no MPI_PROCESS; that export is also
      // the file reimport reads next.
      assertTrue(!export(mod).contains("MPI_PROCESS"));
      Grid read = reimport().getGridManager().find("EVAC", Grid.class, true);
      assertEquals(List.of(true, true, 1.5), List.of(read.getEvacuation(), read.getEvacHumans(), read.getEvacZOffset().getValue(SI.METER)));
   }
   @Test
   void thermocoupleBeadIsWrittenInFDSUnitsAndReadBack() throws Exception
   {
      PyroMod mod = newModel();
      // Bead diameter 0.002 m, emissivity 0.9, density 8000 and specific heat 0.5, at a point
      // facing down.
      Thermocouple tc = new Thermocouple("TC", SIUS.newud(0.002, 0), 0.9, SIUS.newud(8000, 4), SIUS.newud(0.5, 11),
         new FreePointLoc(new Point(new Point3d(0.5, 0.5, 0.5)), new Vector3d(0, 0, -1), new UnitDouble(0, NonSI.DEGREE_ANGLE)));
      mod.getDevices().add(tc);
      // Each keyword is matched with its following comma or slash, which fixes BEAD_SPECIFIC_HEAT
      // as the last one on the line.
      export(mod, "BEAD_DIAMETER=0.002,", "BEAD_EMISSIVITY=0.9,", "BEAD_DENSITY=8000.0,", "BEAD_SPECIFIC_HEAT=0.5/");
      Thermocouple read = reimport().getDevices().find("TC", Thermocouple.class, true);
      // Density and specific heat are read back in the same SIUS units they were created with, so
      // equal numbers mean no conversion crept in.
      assertEquals(List.of(0.002, 0.9, 8000.0, 0.5), List.of(read.getBeadDiameter().getValue(SI.METER), read.getEmissivity(),
         read.getBeadDensity().getValue(SIUS.unit(4)), read.getBeadSpecHeat().getValue(SIUS.unit(11))));
   }
   @Test
   void switchTimesOfASeveralTimesControlReadBackAsEntered() throws Exception
   {
      // as Edit Activation Controls... > Time > Multiple makes it, written with six significant digits
      PyroMod mod = newModel();
      // Starts in the false state and switches at 0.5, 10, 30 and 120 s.
      CustomCtrl ctrl = new CustomCtrl(false, List.of(new UnitDouble(0.5, SI.SECOND), new UnitDouble(10, SI.SECOND),
         new UnitDouble(30, SI.SECOND), new UnitDouble(120, SI.SECOND)));
      // The clock feeds the control, so its trip values are compared against time.
      ctrl.getInputPin().connect(Clock.INSTANCE.getOutputPins().get(0));
      ctrl.setName("MULTI");
      // The bridge carries the same name as the control and is what the model's control list and
      // the door connect to.
      ControlBridge multi = new ControlBridge("MULTI");
      multi.getInputPin().connect(ctrl.getOutputPins().get(0));
      mod.getControls().add(multi);
      Obstruction door = new Obstruction("Door", GeomNodeUtil.newNode(new AABoxGeom(new Point3d(0.4, 0.4, 0),
         new Point3d(0.6, 0.6, 0.8))), new Surface[] { mod.getDefaultSurface() });
      mod.getObstructions().add(door);
      door.getInputPin().connect(multi.getOutputPins().get(0));
      FDSRenderProps props = s_app.getFDSRenderProps();
      // pushProps and popProps bracket the six-digit formatter, so the shared properties are
      // restored even when the export fails.
      props.pushProps();
      props.setDecimalFormatter(new FDSRenderProps.GeneralFormatter(6));
      try { export(mod); } finally { props.popProps(); }
      // The bridge is looked up by name and its single connected source is the control read back.
      CustomCtrl read = (CustomCtrl) reimport().getControls().find("MULTI", ControlBridge.class, true)
         .getInputPin().getConnectedSources().iterator().next();
      assertEquals(false, read.getInitialState());
      // Compared without units, so the times must come back as the same numbers in seconds.
      assertEquals(List.of(0.5, 10.0, 30.0, 120.0), read.getTripValues().stream().map(UnitDouble::getValueNoUnit).toList());
   }
   @Test
   void aspirationSamplerIsWrittenOnceBeforeItsAspiratorAndSoReadBack() throws Exception
   {
      // as Devices > New Aspirator Sampler... and New Aspirator... make them, untouched
      PyroMod mod = newModel();
      // The sampler is added before the aspirator, the same order the file must keep.
      mod.getDevices().add(new AspiratorSampler("SAMP", new FreePointLoc()));
      mod.getDevices().add(new Aspirator("ASP", new FreePointLoc()));
      String samp = "&DEVC ID='SAMP', QUANTITY='DENSITY', SPEC_ID='SOOT', XYZ=0.0,0.0,0.0/\n";
      // The sampler line followed directly by the aspirator line, so one contains check proves
      // both the order and that they are adjacent.
      String devcs = samp + "&DEVC ID='ASP', QUANTITY='ASPIRATION', XYZ=0.0,0.0,0.0, BYPASS_FLOWRATE=0.0/\n";
      String text = export(mod, devcs);
      // The first and last positions are equal only when the sampler line appears once; presence
      // was already checked by export.
      assertEquals(text.indexOf(samp), text.lastIndexOf(samp), text);
      String again = export(reimport(), devcs);
      assertEquals(again.indexOf(samp), again.lastIndexOf(samp), again);
   }
   @Test
   void visibilitySetpointEnteredInFeetIsWrittenInMetres() throws Exception
   {
      PyroMod mod = newModel();
      // Set before the lookup below, because the unit shown depends on the session's unit system.
      s_app.setUnitSystem(EnglishUS.getInstance());
      StaticQuantity vis = Quantity.VISIBILITY.create();
      GasPointMeasurer devc = new GasPointMeasurer("VIS", vis, new FreePointLoc(new Point(new Point3d(0.5, 0.5, 0.5)),
         new Vector3d(0, 0, -1), new UnitDouble(0, NonSI.DEGREE_ANGLE)));
      // the setpoint field shows the quantity's unit in the session's units
      Unit shown = UnitSystem.getSource(vis.get().unitType).getUnit();
      assertEquals(NonSI.FOOT, shown);
      // A 30 ft setpoint; 30 × 0.3048 m = 9.144 m is what the file must contain.
      devc.getMsrInfo().setAlarmInfo(new AlarmInfo(new UnitDouble(30, shown), TripFlags.LATCH));
      mod.getDevices().add(devc);

      export(mod, "QUANTITY='VISIBILITY', XYZ=0.5,0.5,0.5, SETPOINT=9.144");
      GasPointMeasurer read = reimport().getDevices().find("VIS", GasPointMeasurer.class, true);
      // The session is still in English units from export; the setpoint is read back in feet and
      // must again be 30.
      assertEquals(30, read.getMsrInfo().getAlarmInfo().setpoint.getValue(shown), 1e-9);
   }
   @Test
   void speciesPropertiesAndCompositionAreWrittenAndReadBack() throws Exception
   {
      PyroMod mod = newModel();
      ExSpec gas = new ExSpec("MYGAS", ExSpec.TYPE_PRIMITIVE);
      // Molecular weight 30 and initial mass fraction 0.01, written as MW=30.0 and
      // MASS_FRACTION_0=0.01.
      gas.setMolecularWeight(SIUS.newud(30, 17));
      gas.setMassFrac0(0.01);
      gas.getPrimParams().setViscosity(Variant.constant(SIUS.newud(1.8e-5, 41)));
      gas.getPrimParams().setSpecHeat(Variant.constant(SIUS.newud(1.1, 11)));
      gas.getPrimParams().setDiffusivity(Variant.constant(SIUS.newud(2e-5, 91)));
      gas.getPrimParams().setConductivity(Variant.constant(SIUS.newud(0.03, 19)));
      ExSpec co2 = ExSpecList.getPredefinedSpecies("CARBON DIOXIDE");
      ExSpec mix = new ExSpec("MIX", ExSpec.TYPE_LUMPED_VOLUME);
      // Map.of is copied into a LinkedHashMap, giving the composition a mutable map with a fixed
      // order: all CO2 by volume.
      mix.setComposition(ExSpec.TYPE_LUMPED_VOLUME, new java.util.LinkedHashMap<>(java.util.Map.of(co2, 1.0)));
      // All three are force-written, the predefined CO2 included, so each gets its own &SPEC line.
      for (ExSpec s : new ExSpec[] { gas, co2, mix })
      {
         mod.getExSpecList().add(s);
         s.setForceWrite(true);
      }

      // The written keyword order (MW, DIFFUSIVITY, VISCOSITY, CONDUCTIVITY, SPECIFIC_HEAT,
      // MASS_FRACTION_0) differs from the order the setters were called in.
      export(mod, "&SPEC ID='MYGAS', MW=30.0, DIFFUSIVITY=2.0E-5, VISCOSITY=1.8E-5, CONDUCTIVITY=0.03, SPECIFIC_HEAT=1.1,"
         + " MASS_FRACTION_0=0.01/", "&SPEC ID='MIX', SPEC_ID='CARBON DIOXIDE', VOLUME_FRACTION=1.0/");
      PyroMod read = reimport();
      ExSpec rgas = read.getExSpecList().find("MYGAS", ExSpec.class, true);
      assertTrue(gas.isEquiv(rgas));
      ExSpec.PrimitiveParams pp = gas.getPrimParams(), rpp = rgas.getPrimParams();
      assertEquals(List.of(pp.getViscosity(), pp.getSpecHeat(), pp.getDiffusivity(), pp.getConductivity()),
         List.of(rpp.getViscosity(), rpp.getSpecHeat(), rpp.getDiffusivity(), rpp.getConductivity()));
      ExSpec rmix = read.getExSpecList().find("MIX", ExSpec.class, true);
      assertEquals(ExSpec.TYPE_LUMPED_VOLUME, rmix.getType());
      // The key is the read model's own CO2 object, found by name, since the composition refers to
      // species of the model it was read into.
      assertEquals(java.util.Map.of(read.getExSpecList().find("CARBON DIOXIDE", ExSpec.class, true), 1.0), rmix.getComposition());
   }
   @Test
   void gridBoundarySliceIsTheFaceOfItsMeshInTheViewAndTheFile() throws Exception
   {
      PyroMod mod = newModel();
      Grid mesh = mod.getGridManager().find("M1", Grid.class, true);
      // The X_MAX face of M1, the 0–1 m cube, is the plane x = 1.
      GridBoundarySlice slice = new GridBoundarySlice(mesh, GridBoundarySlice.X_MAX, Quantity.TEMPERATURE.create(), false, false);
      mod.getSlcfList().add(slice);
      // The slice's box is flat in x: from (1,0,0) to (1,1,1).
      assertEquals(new AABox(new Point3d(1, 0, 0), new Point3d(1, 1, 1)), slice.getGeom().getBoundingBox());

      export(mod, "&SLCF XB=1.0,1.0,0.0,1.0,0.0,1.0, QUANTITY='TEMPERATURE'/");
      // It reads back as a volume slice, not a grid boundary slice, so only its box is compared.
      VolumeSlice read = reimport().getSlcf3dList().flatten().iterator().next();
      assertEquals(new AABox(new Point3d(1, 0, 0), new Point3d(1, 1, 1)), read.getGeom().getBoundingBox());
   }
   @Test
   void copiesMadeByAMultRecordShareTheSurfaceAndMaterialTheyName() throws Exception
   {
      Path file = d_dir.resolve("in.fds");
      // ROW copies Post along x in steps of 0.5 m up to I_UPPER=2.
      Files.writeString(file, String.join("\n", "&MESH ID='M1', IJK=20,10,10, XB=0,4,0,2,0,2 /",
         "&MATL ID='STEEL', DENSITY=7850, CONDUCTIVITY=45, SPECIFIC_HEAT=0.46 /", "&SURF ID='PANEL', MATL_ID='STEEL', THICKNESS=0.002 /",
         "&MULT ID='ROW', DX=0.5, I_UPPER=2 /", "&OBST ID='Post', XB=0.2,0.3,1.5,1.6,0,2, MULT_ID='ROW', SURF_ID='PANEL' /", ""));
      PyroMod mod = new PyroMod();
      assertTrue(mod.readFDS6File(file.toString(), true));
      // The copy at i = 2 is written as its own obstruction: XB 0.2 + 2 × 0.5 = 1.2 to 0.3 + 1.0 =
      // 1.3.
      String text = export(mod, "&OBST ID='Post', XB=1.2,1.3,1.5,1.6,0.0,2.0,");
      // Although several obstructions use them, STEEL and PANEL must each be written once.
      for (String once : new String[] { "&MATL ID='STEEL'", "&SURF ID='PANEL'" })
         assertEquals(text.indexOf(once), text.lastIndexOf(once), text);
   }
   @Test
   void innerTemperatureRampOverDepthIsWrittenAndReadBack() throws Exception
   {
      // the ramp kind of the inner temperature, as its editor makes a new one
      VariantEditor editor = new VariantEditor("Inner Temperature", SurfComposition.TEMP_RAMP_INTERNAL, true);
      // d_combo is private, so reflection is used to select the ramp option (index 1) just as a
      // user would in the editor.
      Field combo = VariantEditor.class.getDeclaredField("d_combo");
      combo.setAccessible(true);
      ((JComboBox<?>) combo.get(editor)).setSelectedItem(SurfComposition.TEMP_RAMP_INTERNAL.getOptions().get(1));
      Ramp made = (Ramp) editor.getValue().val;
      // The editor's new ramp takes depth as its input.
      assertEquals(RampInputs.DEPTH, made.getDefaultInput());
      // 20 °C at the surface to 100 °C at 0.01 m deep, with the value unit type the editor chose.
      Ramp ramp = new Ramp(List.of(new Ramp.Entry(new UnitDouble(0, SI.METER), new UnitDouble(20, SI.CELSIUS)),
         new Ramp.Entry(new UnitDouble(0.01, SI.METER), new UnitDouble(100, SI.CELSIUS))), made.getDefaultInput(), made.getFUnitType());

      PyroMod mod = newModel();
      Material wood = new Material("WOOD");
      mod.getMaterialMgr().add(wood);
      Surface surf = new Surface("S");
      surf.setSurfDesc(new LayeredSurfDesc(IGeometry.DEFAULT, new Fuel.MaterialReac(), new SurfComposition(Variant.ramp(ramp),
         Backing.newDefault(), null, List.of(new SurfComposition.SurfLayer(new UnitDouble(0.02, SI.METER),
            List.of(new SurfComposition.SurfLayer.SurfComponent(1.0, wood))))), null, null, false, null,
         TempRegulation.defaultCalcTempTR()));
      surf.setForceWrite(true);
      mod.getSurfaceMgr().add(surf);

      // The ramp is named after surface S and its keyword; its depth entries go under T, as
      // T=0.01, F=100.0.
      export(mod, "RAMP_T_I='S_RAMP_T_I'", "&RAMP ID='S_RAMP_T_I', T=0.01, F=100.0/");
      Surface read = reimport().getSurfaceMgr().find("S", Surface.class, true);
      // The whole variant must be equal, ramp entries and input kind included.
      assertEquals(Variant.ramp(ramp), ((LayeredSurfDesc) read.getSurfDesc()).d_surfComp.d_innerTempVariant);
   }
   @Test
   void fdsEvacObjectsAreWrittenWithTheirKeywords() throws Exception
   {
      PyroMod mod = newModel();
      mod.setEvacEnabled(true);
      Pers pers = new Pers("ADULT");
      pers.setProp("DEFAULT_PROPERTIES", "Adult");
      Evac evac = new Evac("CROWD", GeomNodeUtil.newNode(new AABoxGeom(new Point3d(0.1, 0.1, 0), new Point3d(0.9, 0.9, 0.5))));
      // Properties are set under their FDS keyword names; PERS_ID and MESH_ID take model objects,
      // which are written as their IDs 'ADULT' and 'M1'.
      evac.setProp("NUMBER_INITIAL_PERSONS", 10);
      evac.setProp("PERS_ID", pers);
      evac.setProp("MESH_ID", mod.getGridManager().find("M1", Grid.class, true));
      mod.getPersList().add(pers);
      mod.getEvacList().add(evac);

      export(mod, "&PERS ID='ADULT', DEFAULT_PROPERTIES='Adult'/",
         "&EVAC ID='CROWD', XB=0.1,0.9,0.1,0.9,0.0,0.5, NUMBER_INITIAL_PERSONS=10, PERS_ID='ADULT', MESH_ID='M1'/");
      // kept as records on import, and written back
      assertTrue(export(reimport()).contains("&EVAC ID='CROWD', XB=0.1,0.9,0.1,0.9,0.0,0.5, NUMBER_INITIAL_PERSONS=10"));
   }
}
