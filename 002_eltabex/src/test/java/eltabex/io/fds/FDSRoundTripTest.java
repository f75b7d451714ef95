/*
 * Checks FDS input both ways: models built in code are written with FDS.newRenderer and read back
 * with PyroMod.readFDS6File, and hand-written FDS text is imported and exported again. Assertions
 * look objects up by name in the read model, check whole lines or fragments of the written text,
 * and compare identity where a reference must resolve to the same object. A single EltaBex
 * application, created once, supplies the render properties; each test writes its files in its own
 * temporary directory. The helpers only and source assert that exactly one object is present, so a
 * control chain can be followed from a sink back through its single input to each source in turn.
 * One test drives FDSGrammar.parse directly, and one checks that input the grammar cannot read
 * throws and leaves the model's mesh unchanged.
 */
package eltabex.io.fds;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Color;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import org.jscience.physics.units.SI;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import eltabex.EltaBex;
import eltabex.PyroMod;
import eltabex.domain.ExSpec;
import eltabex.domain.Grid;
import eltabex.domain.boundcond.mat.Material;
import eltabex.domain.boundcond.surf.Backing;
import eltabex.domain.boundcond.surf.BlowerSurfDesc;
import eltabex.domain.boundcond.surf.BurnerSurfDesc;
import eltabex.domain.boundcond.surf.LayeredSurfDesc;
import eltabex.domain.boundcond.surf.SurfComposition;
import eltabex.domain.boundcond.surf.Surface;
import eltabex.domain.controls.ControlBridge;
import eltabex.domain.controls.CustomCtrl;
import eltabex.domain.controls.IControl;
import eltabex.domain.controls.TimeDelayCtrl;
import eltabex.domain.devices.detectors.HeatDetector;
import eltabex.domain.devices.detectors.SmokeDetector;
import eltabex.domain.devices.detectors.SmokeLinkModel;
import eltabex.domain.devices.detectors.Timer;
import eltabex.domain.devices.measurers.Clock;
import eltabex.domain.devices.measurers.GasPointMeasurer;
import eltabex.domain.devices.measurers.SolidPointMeasurer;
import eltabex.domain.devices.sprayers.Nozzle;
import eltabex.domain.devices.sprayers.SprayModel;
import eltabex.domain.devices.sprayers.SprayModelMgr;
import eltabex.domain.devices.sprayers.Sprinkler;
import eltabex.domain.geom.FreePointLoc;
import eltabex.domain.geom.Hole;
import eltabex.domain.geom.Obstruction;
import eltabex.domain.geom.PartCloud;
import eltabex.domain.geom.Vent;
import eltabex.domain.hvac.HvacDuct;
import eltabex.domain.hvac.HvacNode;
import eltabex.domain.particle.Particle;
import eltabex.domain.quantity.ObjectQuantity;
import eltabex.domain.zones.LeakUtil;
import eltabex.domain.zones.Zone;
import eltabex.domain.signals.ILogicOutPin;
import eltabex.domain.signals.IOutPin;
import eltabex.domain.signals.ISignalSource;
import eltabex.gui.controls.ControlDesc;
import eltabex.unitsystem.SIUS;

import melvotra.geometry.AABox;
import melvotra.geometry.objs.AABoxGeom;
import melvotra.geometry.objs.AARectangle;
import melvotra.geometry.objs.Point;
import melvotra.geometry.objs.node.GeomNodeUtil;
import melvotra.units.UnitDouble;
import melvotra.units.UnitPoint3D;
import melvotra.util.theUtil;

/**
 * The FDS input export and import: a model written with the renderer is read back by the parser
 * into the same objects, and input the grammar cannot read is refused with its line, leaving the
 * model as it was.
 */
class FDSRoundTripTest
{
   /**
    * Built once for the class; every renderer call takes its FDS render properties.
    */
   private static EltaBex s_app;

   /**
    * A fresh directory per test from JUnit, for the input and output .fds files.
    */
   @TempDir
   Path d_dir;

   @BeforeAll
   static void startApp() throws Exception
   {
      // Resolved from the working directory to the stub install, as an absolute path.
      s_app = new EltaBex("EltaBex", new File("../stubs/install/eltabex").getCanonicalPath(), null);
   }

   private static <T> T only(java.util.Collection<T> objs)
   {
      // Fails with the collection's contents when it holds zero or more than one element.
      assertEquals(1, objs.size(), objs.toString());
      return objs.iterator().next();
   }

   private static ISignalSource source(eltabex.domain.signals.ISignalSink sink)
   {
      // Fails unless the sink's input pin has exactly one connected source; used to walk a chain
      // backwards, such as door to bridge to delay to timer.
      return only(sink.getInputPin().getConnectedSources());
   }

   @Test
   void modelWrittenToFDSIsReadBackTheSame() throws Exception
   {
      PyroMod mod = new PyroMod();
      // 2 × 1 × 1 m at 20 × 10 × 10 cells, which gives the 2000 cells checked after the read.
      mod.getGridManager().add(new Grid("M1", new UnitPoint3D(new Point3d(0, 0, 0), SI.METER),
         new UnitPoint3D(new Point3d(2, 1, 1), SI.METER), 20, 10, 10));
      Surface fire = new Surface("FIRE");
      // The colour must survive as the surface's RGB.
      fire.setColor(Color.RED);
      mod.getSurfaceMgr().add(fire);
      Obstruction block = new Obstruction("Block", GeomNodeUtil.newNode(new AABoxGeom(new Point3d(0.2, 0.2, 0),
         new Point3d(0.4, 0.4, 0.2))), new Surface[] { mod.getDefaultSurface() });
      Obstruction door = new Obstruction("Door", GeomNodeUtil.newNode(new AABoxGeom(new Point3d(1.9, 0.4, 0),
         new Point3d(2, 0.6, 0.8))), new Surface[] { mod.getDefaultSurface() });
      // A vent on the top face of Block (z = 0.2) with its normal pointing up; vents go in the
      // same obstruction list as blocks.
      Vent burner = new Vent("Burner", fire, new Vent.VentGeom(AARectangle.construct(new Point3d(0.2, 0.2, 0.2),
         new Point3d(0.4, 0.4, 0.2), 1e-6, false), new Vector3d(0, 0, 1), null, null, null));
      mod.getObstructions().add(block);
      mod.getObstructions().add(door);
      mod.getObstructions().add(burner);

      // a timer opens the door 5 s after it trips, as the control dialog joins them
      Timer timer = new Timer("Timer", new UnitDouble(30, SI.SECOND), false);
      mod.getDevices().add(timer);
      // Timer, delay, bridge and door are joined pin to pin; only the bridge is added to the
      // model's controls, and the delay is reached through it.
      TimeDelayCtrl delay = new TimeDelayCtrl(new UnitDouble(5, SI.SECOND));
      delay.setName("Delay");
      delay.getInputPin().connect(timer.getOutputPins().get(0));
      ControlBridge ctrl = new ControlBridge("Delay");
      ctrl.getInputPin().connect(delay.getOutputPins().get(0));
      mod.getControls().add(ctrl);
      door.getInputPin().connect(ctrl.getOutputPins().get(0));

      File file = d_dir.resolve("room.fds").toFile();
      FDS.newRenderer(mod, s_app.getFDSRenderProps(), FDSRenderer.RENDER_ORIGIN.DEFAULT).renderFile(file);
      PyroMod read = new PyroMod();
      // On failure the message shows the file that could not be read.
      assertTrue(read.readFDS6File(file.getPath(), true), Files.readString(file.toPath()));

      Grid mesh = only(read.getGridManager().flatten());
      assertEquals("M1", mesh.getName());
      assertEquals(new AABox(new Point3d(0, 0, 0), new Point3d(2, 1, 1)), mesh.getBounds());
      assertEquals(2000, mesh.getNumCells());

      Surface rfire = read.getSurfaceMgr().find("FIRE", Surface.class, true);
      assertEquals(Color.RED, rfire.getColor());
      Obstruction rblock = read.getObstructions().find("Block", Obstruction.class, true);
      assertEquals(new AABox(new Point3d(0.2, 0.2, 0), new Point3d(0.4, 0.4, 0.2)), rblock.getBounds());
      // The read block must refer to the read model's own default surface object, not to a copy.
      assertSame(read.getDefaultSurface(), rblock.getSurfaces()[0]);
      Vent rburner = read.getObstructions().find("Burner", Vent.class, true);
      // The vent's SURF_ID must resolve to the same FIRE object found by name.
      assertSame(rfire, rburner.getSurface());
      assertEquals(new Vector3d(0, 0, 1), rburner.getNormal());

      // only also proves the export wrote just this one device.
      Timer rtimer = (Timer) only(read.getDevices().flatten());
      assertEquals("Timer", rtimer.getName());
      assertEquals(30, rtimer.getTime().getValue(SI.SECOND), 1e-9);
      ControlBridge rctrl = only(read.getControls().flatten());
      assertEquals("Delay", rctrl.getName());
      // Walks back from the bridge to the delay, then from the delay to the timer.
      TimeDelayCtrl rdelay = (TimeDelayCtrl) source(rctrl);
      assertEquals(5, rdelay.getDelay().getValue(SI.SECOND), 1e-9);
      assertSame(rtimer, source(rdelay));
      assertSame(rctrl, source(read.getObstructions().find("Door", Obstruction.class, true)));
   }

   @Test
   void holeIsCutOutOfTheWallOnExport() throws Exception
   {
      PyroMod mod = new PyroMod();
      mod.getGridManager().add(new Grid("M1", new UnitPoint3D(new Point3d(0, 0, 0), SI.METER),
         new UnitPoint3D(new Point3d(1, 1, 1), SI.METER), 10, 10, 10));
      // Wall from x 0.5 to 0.6 spanning the full 1 m in y and z.
      mod.getObstructions().add(new Obstruction("Wall", GeomNodeUtil.newNode(new AABoxGeom(new Point3d(0.5, 0, 0),
         new Point3d(0.6, 1, 1))), new Surface[] { mod.getDefaultSurface() }));
      // The hole is wider in x (0.4–0.7) than the wall, so it cuts right through; the opening is y
      // 0.4–0.6, z 0–0.8.
      mod.getObstructions().add(new Hole("Door", GeomNodeUtil.newNode(new AABoxGeom(new Point3d(0.4, 0.4, 0),
         new Point3d(0.7, 0.6, 0.8)))));

      File file = d_dir.resolve("wall.fds").toFile();
      FDS.newRenderer(mod, s_app.getFDSRenderProps(), FDSRenderer.RENDER_ORIGIN.DEFAULT).renderFile(file);
      PyroMod read = new PyroMod();
      assertTrue(read.readFDS6File(file.getPath(), true), Files.readString(file.toPath()));
      double volume = 0;
      // Only Obstruction pieces are summed; the wall comes back as several of them.
      for (Obstruction o : theUtil.filter(read.getObstructions().flatten(), Obstruction.class))
      {
         AABox b = o.getBounds();
         // above the door or beside it
         assertTrue(b.getMinZ() >= 0.8 - 1e-6 || b.getMaxY() <= 0.4 + 1e-6 || b.getMinY() >= 0.6 - 1e-6, b.toString());
         volume += (b.getMaxX() - b.getMinX()) * (b.getMaxY() - b.getMinY()) * (b.getMaxZ() - b.getMinZ());
      }
      // Wall 0.1 × 1 × 1 = 0.1 minus opening 0.1 × 0.2 × 0.8 = 0.016, so the pieces must total
      // 0.084 = 0.1 × (1 − 0.16).
      assertEquals(0.1 * (1 - 0.2 * 0.8), volume, 1e-9, Files.readString(file.toPath()));
   }

   @Test
   void severalTimesControlIsWrittenWithTheTimeDeviceAndReadBackFedByTheClock() throws Exception
   {
      PyroMod mod = new PyroMod();
      mod.getGridManager().add(new Grid("M1", new UnitPoint3D(new Point3d(0, 0, 0), SI.METER),
         new UnitPoint3D(new Point3d(1, 1, 1), SI.METER), 10, 10, 10));
      Obstruction door = new Obstruction("Door", GeomNodeUtil.newNode(new AABoxGeom(new Point3d(0.5, 0.4, 0),
         new Point3d(0.6, 0.6, 0.8))), new Surface[] { mod.getDefaultSurface() });
      mod.getObstructions().add(door);
      // as the control dialog joins "change the state at the times given below": 10 s create, 20 s remove
      CustomCtrl times = new CustomCtrl(false, List.of(new UnitDouble(10, SI.SECOND), new UnitDouble(20, SI.SECOND)));
      // The clock feeds the control, so the trip values are times.
      times.getInputPin().connect(Clock.INSTANCE.getOutputPins().get(0));
      times.setName("MULTI");
      ControlBridge ctrl = new ControlBridge("MULTI");
      ctrl.getInputPin().connect(times.getOutputPins().get(0));
      mod.getControls().add(ctrl);
      door.getInputPin().connect(ctrl.getOutputPins().get(0));

      File file = d_dir.resolve("times.fds").toFile();
      File again = d_dir.resolve("times_again.fds").toFile();
      FDS.newRenderer(mod, s_app.getFDSRenderProps(), FDSRenderer.RENDER_ORIGIN.DEFAULT).renderFile(file);
      PyroMod read = new PyroMod();
      assertTrue(read.readFDS6File(file.getPath(), true));
      // The read model is exported again, and both files are checked below.
      FDS.newRenderer(read, s_app.getFDSRenderProps(), FDSRenderer.RENDER_ORIGIN.DEFAULT).renderFile(again);

      CustomCtrl readTimes = (CustomCtrl) source(only(read.getControls().flatten()));
      // The read control's source is the Clock singleton itself.
      assertSame(Clock.INSTANCE, source(readTimes));
      // in seconds, as Edit Activation Controls... shows them
      assertEquals(List.of(new UnitDouble(10, SI.SECOND), new UnitDouble(20, SI.SECOND)), readTimes.getTripValues());
      for (File f : new File[] { file, again })
      {
         List<String> lines = Files.readAllLines(f.toPath());
         // Each line must appear exactly once in both files, so the re-export adds no second TIME
         // device or control.
         for (String written : new String[] { "&DEVC ID='TIME', QUANTITY='TIME', XYZ=0.0,0.0,0.0/",
            "&CTRL ID='MULTI', FUNCTION_TYPE='CUSTOM', RAMP_ID='MULTI_RAMP_ID', LATCH=.FALSE., INPUT_ID='TIME'/" })
            assertEquals(1, lines.stream().filter(written::equals).count(), written + " in\n" + String.join("\n", lines));
      }
   }

   @Test
   void importedHolesOpenedByADeviceOrAControlLeaveTheirWallsDoorsOnExport() throws Exception
   {
      File file = d_dir.resolve("holes.fds").toFile();
      // T is a time device tripping at 10 s and C an ANY control of T; W1's hole opens on T and
      // W2's hole on C.
      Files.writeString(file.toPath(), String.join("\n", "&HEAD CHID='holes' /", "&MESH IJK=10,10,10, XB=0,1,0,1,0,1 /",
         "&DEVC ID='T', QUANTITY='TIME', XYZ=0.1,0.1,0.1, SETPOINT=10 /", "&CTRL ID='C', FUNCTION_TYPE='ANY', INPUT_ID='T' /",
         "&OBST ID='W1', XB=0.2,0.3,0,1,0,1 /", "&HOLE XB=0.1,0.4,0.4,0.6,0,0.8, DEVC_ID='T' /",
         "&OBST ID='W2', XB=0.6,0.7,0,1,0,1 /", "&HOLE XB=0.5,0.8,0.4,0.6,0,0.8, CTRL_ID='C' /", "&TAIL /", ""));
      PyroMod mod = new PyroMod();
      assertTrue(mod.readFDS6File(file.getPath(), true));
      File out = d_dir.resolve("holes_out.fds").toFile();
      FDS.newRenderer(mod, s_app.getFDSRenderProps(), FDSRenderer.RENDER_ORIGIN.DEFAULT).renderFile(out);

      // the walls are cut around the doors, and each door stays until its hole opens
      List<String> lines = Files.readAllLines(out.toPath());
      // Each hole becomes a door piece of its wall, clipped to the wall's x range (0.2–0.3,
      // 0.6–0.7), switched by an inverting control that starts true, so the door exists until the
      // hole would open. contains matches whole lines, so every keyword is checked.
      for (String written : new String[] { "&CTRL ID='T_invert', FUNCTION_TYPE='ANY', INITIAL_STATE=.TRUE., LATCH=.FALSE., INPUT_ID='T'/",
         "&CTRL ID='C_invert', FUNCTION_TYPE='ANY', INITIAL_STATE=.TRUE., LATCH=.TRUE., INPUT_ID='T'/",
         "&OBST ID='W1', XB=0.2,0.3,0.4,0.6,0.0,0.8, RGB=255,204,102, SURF_ID='INERT', CTRL_ID='T_invert'/",
         "&OBST ID='W1', XB=0.2,0.3,0.6,1.0,0.0,1.0, RGB=255,204,102, SURF_ID='INERT'/",
         "&OBST ID='W2', XB=0.6,0.7,0.4,0.6,0.0,0.8, RGB=255,204,102, SURF_ID='INERT', CTRL_ID='C_invert'/" })
         assertTrue(lines.contains(written), written + " in\n" + String.join("\n", lines));
   }

   @Test
   void initOfAParticleIsReadAsItsCloud() throws Exception
   {
      File file = d_dir.resolve("cloud.fds").toFile();
      // T47 is defined after the CLOUD record that names it; SPOT is a point with a per-cell
      // count, a 0.5 s insertion period and a UVW velocity.
      Files.writeString(file.toPath(), String.join("\n", "&HEAD CHID='cloud' /", "&MESH IJK=10,10,10, XB=0,4,0,2,0,2 /",
         "&PART ID='CDROP', DIAMETER=500, SPEC_ID='WATER VAPOR' /", "&PART ID='CDUST', MASSLESS=.TRUE. /",
         "&INIT ID='CLOUD', PART_ID='CDROP', XB=1,2,0,1,0,1, N_PARTICLES=10, DEVC_ID='T47' /",
         "&DEVC ID='T47', QUANTITY='TIME', XYZ=0,0,0, SETPOINT=5 /", "&INIT ID='SPOT', PART_ID='CDUST', XYZ=3,1,1,"
            + " N_PARTICLES_PER_CELL=2, CELL_CENTERED=.TRUE., DT_INSERT=0.5, DEVC_ID='T47', UVW=1,0,0 /", "&TAIL /", ""));
      PyroMod mod = new PyroMod();
      assertTrue(mod.readFDS6File(file.getPath(), true));
      PartCloud cloud = mod.getObstructions().find("CLOUD", PartCloud.class, true);
      assertSame(mod.getPartList().find("CDROP", Particle.class, true), cloud.getParticle());
      assertEquals(new AABox(new Point3d(1, 0, 0), new Point3d(2, 1, 1)), cloud.getPartCloudGeom().getBoundingBox(new AABox()));
      // N_PARTICLES gives a constant count, and with no DT_INSERT the cloud is inserted once.
      assertEquals(new PartCloud.ConstDropletCount(10), cloud.getInitDrops());
      assertEquals(new PartCloud.InsertOnce(), cloud.getInsertion());
      // inserted once, it has no control in its Properties: the device stays with it as read
      assertEquals(java.util.Set.of("DEVC_ID"), cloud.getCustomFDSProps().getProps().keySet());

      PartCloud spot = mod.getObstructions().find("SPOT", PartCloud.class, true);
      assertSame(mod.getPartList().find("CDUST", Particle.class, true), spot.getParticle());
      assertEquals(new Point3d(3, 1, 1), ((Point) spot.getPartCloudGeom()).loc);
      // N_PARTICLES_PER_CELL with CELL_CENTERED gives a per-cell count of 2, cell-centred.
      assertEquals(new PartCloud.PerCellCount(2, true), spot.getInitDrops());
      // DT_INSERT gives periodic insertion every 0.5 s; with no mass given the second argument is
      // null.
      assertEquals(new PartCloud.InsertPeriodically(new UnitDouble(0.5, SI.SECOND), null), spot.getInsertion());
      // UVW, which the cloud does not hold, stays with it as read
      assertEquals(java.util.Set.of("UVW"), spot.getCustomFDSProps().getProps().keySet());
      // switched by the timer it names, and written so again
      FDS.newRenderer(mod, s_app.getFDSRenderProps(), FDSRenderer.RENDER_ORIGIN.DEFAULT).renderFile(file);
      // (?s) lets .* cross lines, while [^\n]* keeps the match inside the CLOUD line, so
      // DEVC_ID='T47' must end that same line.
      assertTrue(Files.readString(file.toPath()).matches("(?s).*&INIT ID='CLOUD'[^\\n]*, DEVC_ID='T47'/.*"), Files.readString(file.toPath()));
      // The SPOT line must match in full: its numbers written as reals and UVW kept after DEVC_ID.
      assertTrue(Files.readString(file.toPath()).contains("&INIT ID='SPOT', PART_ID='CDUST', XYZ=3.0,1.0,1.0, N_PARTICLES_PER_CELL=2,"
         + " CELL_CENTERED=.TRUE., DT_INSERT=0.5, DEVC_ID='T47', UVW=1.0,0.0,0.0/"), Files.readString(file.toPath()));
   }

   @Test
   void controlFeedingAnotherIsWrittenBackOnceWithItsFunctionAfterImport() throws Exception
   {
      // Edit Activation Controls... 'FIRE': any of HD1, HD2 activate, create Door after a delay of 15 s
      PyroMod mod = new PyroMod();
      mod.getGridManager().add(new Grid("M1", new UnitPoint3D(new Point3d(0, 0, 0), SI.METER),
         new UnitPoint3D(new Point3d(1, 1, 1), SI.METER), 10, 10, 10));
      Obstruction door = new Obstruction("Door", GeomNodeUtil.newNode(new AABoxGeom(new Point3d(0.9, 0.4, 0),
         new Point3d(1, 0.6, 0.8))), new Surface[] { mod.getDefaultSurface() });
      mod.getObstructions().add(door);
      // The default heat link models; only requires exactly one of them for the detectors.
      mod.getHeatLinkModels().addDefaults();
      ControlDesc desc = new ControlDesc(false, true);
      for (String name : new String[] { "HD1", "HD2" })
      {
         HeatDetector hd = new HeatDetector(name, only(mod.getHeatLinkModels().flatten()), new FreePointLoc(new Point(new Point3d(0.5, 0.5, 0.9))));
         mod.getDevices().add(hd);
         // Each detector's first output pin becomes a source of the control.
         desc.d_srcDetectors.add((ILogicOutPin) hd.getOutputPins().get(0));
      }
      desc.setDelay(new UnitDouble(15, SI.SECOND));
      // save returns the output pin of the control it builds, here the delay, which is then named
      // FIRE.
      IOutPin pin = desc.save();
      ((IControl) pin.getAttachedSource()).setName("FIRE");
      ControlBridge fire = new ControlBridge("FIRE");
      fire.getInputPin().connect(pin);
      mod.getControls().add(fire);
      door.getInputPin().connect(fire.getOutputPins().get(0));

      File file = d_dir.resolve("fire.fds").toFile();
      FDS.newRenderer(mod, s_app.getFDSRenderProps(), FDSRenderer.RENDER_ORIGIN.DEFAULT).renderFile(file);
      PyroMod read = new PyroMod();
      assertTrue(read.readFDS6File(file.getPath(), true));
      File again = d_dir.resolve("fire_again.fds").toFile();
      FDS.newRenderer(read, s_app.getFDSRenderProps(), FDSRenderer.RENDER_ORIGIN.DEFAULT).renderFile(again);

      List<String> lines = Files.readAllLines(again.toPath());
      // Exactly two CTRL lines, in order: an ANY over HD1 and HD2 under the generated ID OrOp,
      // then the 15 s delay FIRE fed by it, neither repeated after the round trip.
      assertEquals(List.of("&CTRL ID='OrOp', FUNCTION_TYPE='ANY', LATCH=.FALSE., INPUT_ID='HD1','HD2'/",
         "&CTRL ID='FIRE', FUNCTION_TYPE='TIME_DELAY', DELAY=15.0, LATCH=.FALSE., INPUT_ID='OrOp'/"),
         lines.stream().filter(l -> l.startsWith("&CTRL")).toList(), String.join("\n", lines));
   }

   @Test
   void anyAndAllOverTheSameDetectorsAreWrittenAsTwoControls() throws Exception
   {
      // Edit Activation Controls... 'ANY' and 'ALL' of HD1, HD2, each creating its door after a delay of 15 s
      PyroMod mod = new PyroMod();
      mod.getGridManager().add(new Grid("M1", new UnitPoint3D(new Point3d(0, 0, 0), SI.METER),
         new UnitPoint3D(new Point3d(1, 1, 1), SI.METER), 10, 10, 10));
      mod.getHeatLinkModels().addDefaults();
      // Both controls share the same two detector pins.
      List<ILogicOutPin> detectors = new java.util.ArrayList<>();
      for (String name : new String[] { "HD1", "HD2" })
      {
         HeatDetector hd = new HeatDetector(name, only(mod.getHeatLinkModels().flatten()), new FreePointLoc(new Point(new Point3d(0.5, 0.5, 0.9))));
         mod.getDevices().add(hd);
         detectors.add((ILogicOutPin) hd.getOutputPins().get(0));
      }
      for (String name : new String[] { "ANY", "ALL" })
      {
         Obstruction door = new Obstruction("Door" + name, GeomNodeUtil.newNode(new AABoxGeom(new Point3d(0.9, 0.4, 0),
            new Point3d(1, 0.6, 0.8))), new Surface[] { mod.getDefaultSurface() });
         mod.getObstructions().add(door);
         ControlDesc desc = new ControlDesc(false, true);
         desc.setSources(detectors);
         // ANY builds an OR operation and ALL an AND operation in front of each 15 s delay.
         desc.setLogicType(name.equals("ANY") ? ControlDesc.LOGIC_ANY : ControlDesc.LOGIC_ALL);
         desc.setDelay(new UnitDouble(15, SI.SECOND));
         IOutPin pin = desc.save();
         ((IControl) pin.getAttachedSource()).setName(name);
         ControlBridge ctrl = new ControlBridge(name);
         ctrl.getInputPin().connect(pin);
         mod.getControls().add(ctrl);
         door.getInputPin().connect(ctrl.getOutputPins().get(0));
      }

      File file = d_dir.resolve("anyall.fds").toFile();
      FDS.newRenderer(mod, s_app.getFDSRenderProps(), FDSRenderer.RENDER_ORIGIN.DEFAULT).renderFile(file);

      List<String> lines = Files.readAllLines(file.toPath());
      // Even over the same detectors the two operations stay separate, each written just before
      // the delay it feeds, in the order the controls were added.
      assertEquals(List.of("&CTRL ID='OrOp', FUNCTION_TYPE='ANY', LATCH=.FALSE., INPUT_ID='HD1','HD2'/",
         "&CTRL ID='ANY', FUNCTION_TYPE='TIME_DELAY', DELAY=15.0, LATCH=.FALSE., INPUT_ID='OrOp'/",
         "&CTRL ID='AndOp', FUNCTION_TYPE='ALL', LATCH=.FALSE., INPUT_ID='HD1','HD2'/",
         "&CTRL ID='ALL', FUNCTION_TYPE='TIME_DELAY', DELAY=15.0, LATCH=.FALSE., INPUT_ID='AndOp'/"),
         lines.stream().filter(l -> l.startsWith("&CTRL")).toList(), String.join("\n", lines));
   }

   @Test
   void fdsFileIsImportedIntoModelObjectsAndWrittenBackInItsUnits() throws Exception
   {
      File file = d_dir.resolve("in.fds").toFile();
      // One file covers species, a material and three surface kinds, a gas device, a sprinkler and
      // a smoke detector with their PROPs, a zone leak, HVAC nodes and a duct, a control and an
      // isosurface.
      Files.writeString(file.toPath(), String.join("\n", "&HEAD CHID='in' /", "&MESH IJK=10,10,10, XB=0,1,0,1,0,1 /",
         "&SPEC ID='MYGAS', FORMULA='CH4' /", "&MATL ID='GYPSUM', DENSITY=930, CONDUCTIVITY=0.48, SPECIFIC_HEAT=0.84 /",
         "&SURF ID='WALL', MATL_ID='GYPSUM', THICKNESS=0.012, BACKING='INSULATED' /", "&SURF ID='BURNER', HRRPUA=500 /",
         "&SURF ID='FAN', VEL=-1.5 /",
         "&DEVC ID='GAS', QUANTITY='VOLUME FRACTION', SPEC_ID='MYGAS', XYZ=0.2,0.5,0.9, SETPOINT=0.01 /",
         "&PART ID='drops', SPEC_ID='WATER VAPOR', DIAMETER=1000 /",
         "&PROP ID='K-11', QUANTITY='SPRINKLER LINK TEMPERATURE', RTI=148, PART_ID='drops', FLOW_RATE=189.3 /",
         "&PROP ID='SD', QUANTITY='CHAMBER OBSCURATION', LENGTH=1.8, ACTIVATION_OBSCURATION=3.28 /",
         "&DEVC ID='WALL', QUANTITY='WALL TEMPERATURE', XYZ=0.5,0.5,0, IOR=3 /",
         "&DEVC ID='SPR', PROP_ID='K-11', XYZ=0.5,0.5,0.95 /", "&DEVC ID='SMOKE', PROP_ID='SD', XYZ=0.7,0.3,0.95 /",
         "&ZONE ID='Z1', XB=0,0.5,0,1,0,1, LEAK_AREA(0)=0.01 /", "&VENT ID='HV', XB=0.2,0.3,0.2,0.3,1,1, SURF_ID='HVAC' /",
         "&HVAC ID='N1', TYPE_ID='NODE', VENT_ID='HV' /", "&HVAC ID='N2', TYPE_ID='NODE', XYZ=0.5,0.5,1, AMBIENT=.TRUE. /",
         "&CTRL ID='DAMPER', FUNCTION_TYPE='ANY', INPUT_ID='SMOKE' /",
         "&HVAC ID='D1', TYPE_ID='DUCT', NODE_ID='N1','N2', AREA=0.04, VOLUME_FLOW=0.5, CTRL_ID='DAMPER' /",
         "&ISOF QUANTITY='TEMPERATURE', VALUE=100 /", "&TAIL /", ""));
      PyroMod mod = new PyroMod();
      assertTrue(mod.readFDS6File(file.getPath(), true));
      // Every record must have been turned into a model object or setting.
      assertTrue(mod.getUnprocessedRecords() == null || mod.getUnprocessedRecords().isBlank(), mod.getUnprocessedRecords());

      ExSpec gas = mod.getExSpecList().find("MYGAS", ExSpec.class, true);
      LayeredSurfDesc wall = (LayeredSurfDesc) mod.getSurfaceMgr().find("WALL", Surface.class, true).getSurfDesc();
      SurfComposition.SurfLayer layer = only(wall.d_surfComp.d_layers);
      // The layer's only component must be the same GYPSUM object the MATL record made.
      assertSame(mod.getMaterialMgr().find("GYPSUM", Material.class, true), only(layer.getComponents()).d_material);
      assertEquals(0.012, layer.d_thickness.getValue(SI.METER), 1e-12);
      assertSame(Backing.INSULATED, wall.d_surfComp.d_backing);
      assertTrue(mod.getSurfaceMgr().find("BURNER", Surface.class, true).getSurfDesc() instanceof BurnerSurfDesc);
      // A surface with only VEL=-1.5 becomes a blower.
      assertTrue(mod.getSurfaceMgr().find("FAN", Surface.class, true).getSurfDesc() instanceof BlowerSurfDesc);
      GasPointMeasurer devc = mod.getDevices().find("GAS", GasPointMeasurer.class, true);
      // The quantity's SPEC_ID resolves to the MYGAS species object.
      assertSame(gas, ((ObjectQuantity) devc.getQuantity()).objects[0]);
      // IOR=3 gives an upward face normal (0, 0, 1) on the wall device.
      assertEquals(new Vector3d(0, 0, 1),
         mod.getDevices().find("WALL", SolidPointMeasurer.class, true).getAttachedLocation().d_faceNormal);
      Sprinkler spr = mod.getDevices().find("SPR", Sprinkler.class, true);
      assertSame(mod.getPartList().find("drops", Particle.class, true), spr.getSprayModel().getParticle());
      assertEquals(148, ((Sprinkler.TraditionalModel) spr.getLinkModel()).d_link.getRti().getValueNoUnit(), 1e-9);
      // CHAMBER OBSCURATION with LENGTH reads as the Heskestad link model.
      assertTrue(
         mod.getDevices().find("SMOKE", SmokeDetector.class, true).getModel().getSpec() instanceof SmokeLinkModel.Heskestad);
      HvacDuct duct = mod.getObstructions().find("D1", HvacDuct.class, true);
      // The duct keeps its nodes in NODE_ID order: N1, then N2.
      assertEquals(List.of(mod.getObstructions().find("N1", HvacNode.class, true), mod.getObstructions().find("N2", HvacNode.class,
         true)), duct.getNodes());
      assertSame(mod.getControls().find("DAMPER", ControlBridge.class, true), source(duct));
      Zone zone = mod.getZoneMgr().find("Z1", Zone.class, true);
      // LEAK_AREA(0) makes Z1's single leak lead to the outer zone.
      assertSame(mod.getZoneMgr().getOuter(), only(LeakUtil.getLeaks(mod, zone)).otherZone(zone));

      File out = d_dir.resolve("out.fds").toFile();
      FDS.newRenderer(mod, s_app.getFDSRenderProps(), FDSRenderer.RENDER_ORIGIN.DEFAULT).renderFile(out);
      String text = Files.readString(out.toPath());
      // Whole numbers come back as reals (HRRPUA=500.0, VALUE=100.0), LEAK_AREA(0) is written as
      // LEAK_AREA, and values given in SI stay unchanged.
      for (String written : new String[] { "&SPEC ID='MYGAS', FORMULA='CH4'/",
         "MATL_ID='GYPSUM', THICKNESS=0.012, BACKING='INSULATED'", "HRRPUA=500.0", "VEL=-1.5",
         "QUANTITY='VOLUME FRACTION', SPEC_ID='MYGAS', XYZ=0.2,0.5,0.9, SETPOINT=0.01", "XYZ=0.5,0.5,0.0, IOR=3",
         "&ISOF QUANTITY='TEMPERATURE', VALUE=100.0/", "FLOW_RATE=189.3", "ACTIVATION_OBSCURATION=3.28",
         "&ZONE ID='Z1', XB=0.0,0.5,0.0,1.0,0.0,1.0, LEAK_AREA=0.01/",
         "TYPE_ID='DUCT', NODE_ID='N1','N2'", "VOLUME_FLOW=0.5, CTRL_ID='DAMPER'", "&CTRL ID='DAMPER', FUNCTION_TYPE='ANY'" })
         assertTrue(text.contains(written), written + " in\n" + text);
   }

   /** Imports a file of one mesh and the records, and gives the text that the model exports. */
   private String exportOfImport(String chid, String... records) throws Exception
   {
      // The file is named after the CHID, so each caller gets its own input and output files in
      // the directory.
      File file = d_dir.resolve(chid + ".fds").toFile();
      // The records go between a HEAD, one 1 m mesh and a TAIL.
      Files.writeString(file.toPath(), "&HEAD CHID='" + chid + "' /\n&MESH IJK=10,10,10, XB=0,1,0,1,0,1 /\n"
         + String.join("\n", records) + "\n&TAIL /\n");
      PyroMod mod = new PyroMod();
      assertTrue(mod.readFDS6File(file.getPath(), true));
      File out = d_dir.resolve(chid + "_out.fds").toFile();
      FDS.newRenderer(mod, s_app.getFDSRenderProps(), FDSRenderer.RENDER_ORIGIN.DEFAULT).renderFile(out);
      return Files.readString(out.toPath());
   }

   @Test
   void repeatCountOfAQuotedValueGivesTheValueThatManyTimes() throws Exception
   {
      // The grammar runs directly on the text with the v6 record specs and stops at TAIL;
      // 2*'MYGAS' is a repeat count.
      List<FDSParseRecord> recs = FDSGrammar.parse("&SURF ID='INLET', SPEC_ID=2*'MYGAS' /\n&TAIL /\n", null,
         new FDSWarningReport(), eltabex.io.fds.v6.FDS6Const.getRecordSpecs(), "TAIL");
      // The repeat expands to the quoted value twice.
      assertEquals(List.of("MYGAS", "MYGAS"), recs.get(0).get("SPEC_ID"));
   }

   @Test
   void geomWithATrailingPartialVertexIsImported() throws Exception
   {
      File file = d_dir.resolve("geom.fds").toFile();
      // VERTS ends with a lone 5 after three full vertices; the import must still succeed.
      Files.writeString(file.toPath(), String.join("\n", "&HEAD CHID='geom' /", "&MESH IJK=10,10,10, XB=0,1,0,1,0,1 /",
         "&SURF ID='S' /", "&GEOM ID='G', SURF_ID='S', VERTS=0,0,0, 1,0,0, 0,1,0, 5, FACES=1,2,3,1 /", "&TAIL /", ""));
      PyroMod mod = new PyroMod();
      assertTrue(mod.readFDS6File(file.getPath(), true));
   }

   @Test
   void importedDuctKeepsANodeNameNoRecordDefines() throws Exception
   {
      // NX names no HVAC record, yet the duct keeps it.
      String text = exportOfImport("duct", "&HVAC ID='N1', TYPE_ID='NODE', XYZ=0.5,0.5,1, AMBIENT=.TRUE. /",
         "&HVAC ID='D1', TYPE_ID='DUCT', NODE_ID='N1','NX', AREA=0.04 /");
      // The unknown name is written back unchanged after N1.
      assertTrue(text.contains("TYPE_ID='DUCT', NODE_ID='N1','NX'"), text);
   }

   @Test
   void reactionFuelNamesTheIDItsSpeciesIsWrittenWith() throws Exception
   {
      // a species named like its record type is written with a numbered ID
      String text = exportOfImport("reac", "&SPEC ID='SPEC', FORMULA='CH4' /", "&REAC FUEL='SPEC' /");
      // The species is renamed SPEC01 on export.
      assertTrue(text.contains("&SPEC ID='SPEC01', FORMULA='CH4'/"), text);
      // The reaction's FUEL follows the renamed species.
      assertTrue(text.contains("FUEL='SPEC01'"), text);
   }

   @Test
   void nozzleImportedFromItsExportIsWrittenBackWithItsSprayAndPlace() throws Exception
   {
      // a new spray model of the model's WATER, and a nozzle of it at 2,2,2.5, as the dialogs make them
      PyroMod mod = new PyroMod();
      // The spray model uses the water particle the model's particle list provides.
      SprayModel spray = new SprayModel("SPRAY1", SprayModelMgr.getWater(mod.getPartList()));
      mod.getSprayModels().add(spray);
      mod.getDevices().add(new Nozzle("NZ1", spray, new FreePointLoc(new Point(new Point3d(2, 2, 2.5)))));
      File file = d_dir.resolve("nozzle.fds").toFile();
      FDS.newRenderer(mod, s_app.getFDSRenderProps(), FDSRenderer.RENDER_ORIGIN.DEFAULT).renderFile(file);
      PyroMod read = new PyroMod();
      assertTrue(read.readFDS6File(file.getPath(), true), Files.readString(file.toPath()));
      File again = d_dir.resolve("nozzle_again.fds").toFile();
      FDS.newRenderer(read, s_app.getFDSRenderProps(), FDSRenderer.RENDER_ORIGIN.DEFAULT).renderFile(again);

      String text = Files.readString(again.toPath());
      // The nozzle is written as a device with the spray's PROP_ID and a TIME trip at 0 s.
      assertTrue(text.contains("&DEVC ID='NZ1', PROP_ID='SPRAY1', XYZ=2.0,2.0,2.5, QUANTITY='TIME', SETPOINT=0.0/"), text);
      // split with limit -1 keeps trailing empties, so the piece count minus one is the number of
      // occurrences: one PROP and one PART after import and re-export.
      assertEquals(1, text.split("&PROP ID='SPRAY1'", -1).length - 1, text);
      assertEquals(1, text.split("&PART ID='WATER'", -1).length - 1, text);
   }

   @Test
   void particleCloudAndLocationAreWrittenAsInitOfTheirParticle() throws Exception
   {
      // a cloud of the model's WATER in a box, inserted periodically, and a point location of it
      // inserted once, as New Particle Cloud... and New Particle Location... add them
      PyroMod mod = new PyroMod();
      Particle water = SprayModelMgr.getWater(mod.getPartList());
      PartCloud cloud = new PartCloud("CLOUD47", water, new AABoxGeom(new Point3d(1, 0, 0), new Point3d(2, 1, 1), 0));
      cloud.setInitDrops(new PartCloud.ConstDropletCount(25));
      // A 0.05 s period with a mass of 2 gives DT_INSERT=0.05 and MASS_PER_TIME=2.0.
      cloud.setInsertion(new PartCloud.InsertPeriodically(new UnitDouble(0.05, SI.SECOND), SIUS.newud(2, 76)));
      PartCloud loc = new PartCloud("LOC47", water, new Point(new Point3d(0.5, 0.5, 1)));
      loc.setInitDrops(new PartCloud.PerCellCount(3, true));
      // One insertion with 2.5 gives MASS_PER_VOLUME=2.5 and no DT_INSERT.
      loc.setInsertion(new PartCloud.InsertOnce(SIUS.newud(2.5, 4)));
      mod.getObstructions().add(cloud);
      mod.getObstructions().add(loc);
      File file = d_dir.resolve("cloud.fds").toFile();
      FDS.newRenderer(mod, s_app.getFDSRenderProps(), FDSRenderer.RENDER_ORIGIN.DEFAULT).renderFile(file);

      String text = Files.readString(file.toPath());
      assertTrue(text.contains("&INIT ID='CLOUD47', PART_ID='WATER', XB=1.0,2.0,0.0,1.0,0.0,1.0, N_PARTICLES=25,"
         + " DT_INSERT=0.05, MASS_PER_TIME=2.0/"), text);
      assertTrue(text.contains("&INIT ID='LOC47', PART_ID='WATER', XYZ=0.5,0.5,1.0, N_PARTICLES_PER_CELL=3,"
         + " CELL_CENTERED=.TRUE., MASS_PER_VOLUME=2.5/"), text);
   }

   @Test
   void unreadableInputIsRefusedWithItsLineAndLeavesTheModel() throws Exception
   {
      PyroMod mod = new PyroMod();
      // A mesh that must still be the only one after the failed import.
      mod.getGridManager().add(new Grid("Kept", new UnitPoint3D(new Point3d(0, 0, 0), SI.METER),
         new UnitPoint3D(new Point3d(1, 1, 1), SI.METER), 10, 10, 10));
      File file = d_dir.resolve("bad.fds").toFile();
      Files.writeString(file.toPath(), "&HEAD CHID='bad' /\n&MESH IJK=10,10,10, XB=0,1,0,1,0,1 /\n"
         + "&OBST XB=0,1,0,1,0,1, THICKEN=.MAYBE. /\n&TAIL /\n");

      // Unreadable input throws rather than making readFDS6File return false.
      FDSParseException e = assertThrows(FDSParseException.class, () -> mod.readFDS6File(file.getPath(), true));
      // Lines count from 1: HEAD is 1, MESH 2, OBST 3.
      assertEquals(3, e.getLine(), e.getMessage());
      // The failed import added no mesh and kept Kept.
      assertEquals("Kept", only(mod.getGridManager().flatten()).getName());
   }
}
