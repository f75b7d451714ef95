/*
 * Builds models out of the frozen 2012.1 and 2006.2 classes and checks what the current program
 * makes of them once opened. streamOf serializes a model the way an old program's file was laid
 * out: a version number, a revision string, the model, then three view values. renameLegacyClasses
 * then rewrites the class names inside those bytes, so the stream names the plain eltabex and
 * melvotra classes. open writes the result to a temporary file and reads it through
 * LegacyModelOpenTest.open. set fills the private fields that the legacy constructors leave empty.
 */
package eltabex.io.legacy;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import org.jscience.physics.units.NonSI;
import org.jscience.physics.units.SI;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import eltabex.PyroMod;
import eltabex.domain.Grid;
import eltabex.domain.Serialized;
import eltabex.domain.controls.ControlBridge;
import eltabex.domain.devices.AlarmInfo;
import eltabex.domain.devices.measurers.GasPointMeasurer;
import eltabex.domain.devices.measurers.Thermocouple;
import eltabex.domain.geom.FreePointLoc;
import eltabex.domain.quantity.Quantity;
import eltabex.io.EltaBexObjectInputStream;
import eltabex.legacy_2006_2.domain.SprkList;
import eltabex.legacy_2012_1.melvotra.units.UnitDouble;
import eltabex.legacy_2012_1.melvotra.units.UnitPoint3D;

import melvotra.util.Warning;
import melvotra.util.WarningReport;

/**
 * Older models through File > Open's routine (files written as LegacyModelOpenTest writes them)
 * and the fix-ups the conversion runs on them.
 */
@SuppressWarnings("deprecation")
class OlderModelConversionTest {

    /**
     * JUnit injects a temporary directory here, and both open and the 2006 test write their model
     * files into it.
     */
    @TempDir
    File dir;

    @Test
    void a2012ModelWithAMeshOpens() throws Exception {
        eltabex.legacy_2012_1.domain.Serialized old = new eltabex.legacy_2012_1.domain.Serialized(true);
        eltabex.legacy_2012_1.domain.Grid mesh = new eltabex.legacy_2012_1.domain.Grid();
        mesh.setName("MESH");
        set(mesh, "d_minPoint", new UnitPoint3D(0, 0, 0, SI.METER));
        set(mesh, "d_maxPoint", new UnitPoint3D(1, 2, 3, SI.METER));
        // Each axis gets a one-element array with a single 0.5 m division. The field name is built
        // from the lowercase axis letter, for example d_xDivisions.
        for (String axis : List.of("X", "Y", "Z"))
            set(mesh, "d_" + axis.toLowerCase() + "Divisions", new UnitDouble[] { new UnitDouble(0.5, SI.METER) });
        old.grids.add(mesh);
        // The model holds this one grid only, so the first grid of the flattened manager is the
        // one that was read.
        Grid read = open(old).getGridManager().flatten().iterator().next();
        assertEquals("MESH", read.getName());
    }

    @Test
    void a2012ModelKeepsItsThermocouples() throws Exception {
        eltabex.legacy_2012_1.domain.Serialized old = new eltabex.legacy_2012_1.domain.Serialized(true);
        for (int i = 1; i <= 3; i++) {
            eltabex.legacy_2012_1.domain.devices.measurers.Thermocouple tc = new eltabex.legacy_2012_1.domain.devices.measurers.Thermocouple();
            tc.setName("TC" + i);
            set(tc, "d_location", new eltabex.legacy_2012_1.domain.geom.FreePointLoc(new eltabex.legacy_2012_1.melvotra.geometry.objs.Point(new Point3d(i, 0, 1)),
                    new Vector3d(0, 0, -1), new UnitDouble(0, NonSI.DEGREE_ANGLE)));
            set(tc, "d_beadDiameter", new UnitDouble(0.002 * i, SI.METER));
            set(tc, "d_emissivity", 0.5);
            set(tc, "d_msrInfo", new eltabex.legacy_2012_1.domain.devices.measurers.AMeasuringDevc.MsrInfo());
            old.devices.add(tc);
        }
        // The list keeps the order in which the devices are flattened, and the checks rely on that
        // order matching TC1 to TC3.
        List<Thermocouple> tcs = new ArrayList<>(open(old).getDevices().flatten(Thermocouple.class));
        assertEquals(3, tcs.size());
        // Index 2 is TC3, whose bead was set to 0.002 * 3 = 0.006 m.
        assertEquals(0.006, tcs.get(2).getBeadDiameter().getValue(SI.METER), 1e-12);
        assertEquals(0.5, tcs.get(2).getEmissivity(), 1e-12);
    }

    @Test
    void a2012PressureRampInBarKeepsItsPressure() throws Exception {
        eltabex.legacy_2012_1.domain.Serialized old = new eltabex.legacy_2012_1.domain.Serialized(true);
        eltabex.legacy_2012_1.domain.devices.sprayers.SprayModel spray = new eltabex.legacy_2012_1.domain.devices.sprayers.SprayModel("SPRAY", null);
        set(spray, "d_jets", new ArrayList<>());
        eltabex.legacy_2012_1.domain.ramp.Ramp.Entry entry = new eltabex.legacy_2012_1.domain.ramp.Ramp.Entry();
        entry.t = new UnitDouble(10, SI.SECOND);
        // The ramp's value is given in bar, so the read value only matches if the conversion keeps
        // the unit.
        entry.f = new UnitDouble(2, NonSI.BAR);
        eltabex.legacy_2012_1.domain.ramp.Ramp ramp = new eltabex.legacy_2012_1.domain.ramp.Ramp();
        set(ramp, "d_records", new ArrayList<>(List.of(entry)));
        set(ramp, "d_defaultInput", new eltabex.legacy_2012_1.domain.ramp.RampInputs.PressureInput());
        set(ramp, "d_input", new eltabex.legacy_2012_1.domain.ramp.RampInputs.PressureInput());
        eltabex.legacy_2012_1.domain.devices.sprayers.SprayModel.VaryingFlowRate rate = new eltabex.legacy_2012_1.domain.devices.sprayers.SprayModel.VaryingFlowRate();
        rate.d_pressureRamp = ramp;
        set(spray, "d_flowRate", rate);
        old.sprayModels.add(spray);
        eltabex.domain.devices.sprayers.SprayModel read = open(old).getSprayModels().flatten().stream()
                .filter(m -> m.getName().equals("SPRAY")).findFirst().get();
        melvotra.units.UnitDouble f = ((eltabex.domain.devices.sprayers.SprayModel.VaryingFlowRate) read.getFlowRate()).d_pressureRamp.getRecords().get(0).f;
        // 2 bar is 2 × 10^5 Pa, so a value carried over as a bare 2 would fail here.
        assertEquals(2e5, f.getValue(SI.PASCAL), 1e-6);
    }

    @Test
    void a2012InFlowSurfaceKeepsItsFlow() throws Exception {
        eltabex.legacy_2012_1.domain.Serialized old = new eltabex.legacy_2012_1.domain.Serialized(true);
        eltabex.legacy_2012_1.domain.boundcond.surf.AirFlow.VolumeFlux rate = new eltabex.legacy_2012_1.domain.boundcond.surf.AirFlow.VolumeFlux();
        rate.val = new UnitDouble(2, SI.METER.pow(3).divide(SI.SECOND));
        eltabex.legacy_2012_1.domain.boundcond.surf.InFlowSurfDesc inFlow = new eltabex.legacy_2012_1.domain.boundcond.surf.InFlowSurfDesc();
        inFlow.d_airFlow = new eltabex.legacy_2012_1.domain.boundcond.surf.AirFlow();
        inFlow.d_airFlow.d_rate = rate;
        eltabex.legacy_2012_1.domain.boundcond.surf.Surface vent = new eltabex.legacy_2012_1.domain.boundcond.surf.Surface();
        vent.setName("VENT");
        set(vent, "d_surfDesc", inFlow);
        set(vent, "d_color", java.awt.Color.GRAY);
        set(vent, "d_customFDSProps", new eltabex.legacy_2012_1.domain.CustomFDSProps());
        old.surfmgr.add(vent);
        eltabex.domain.boundcond.surf.InFlowSurfDesc read = (eltabex.domain.boundcond.surf.InFlowSurfDesc) open(old).getSurfaceMgr().get("VENT").getSurfDesc();
        // The flux was written as 2 m³/s and must come back as 2 in the same unit.
        assertEquals(2, ((eltabex.domain.boundcond.surf.AirFlow.VolumeFlux) read.d_airFlow.d_rate).val.getValue(SI.METER.pow(3).divide(SI.SECOND)), 1e-12);
    }

    @Test
    @SuppressWarnings({ "unchecked", "rawtypes" })
    void a2012ModelHoldingHvacPartsOpensWithoutThem() throws Exception {
        // the 2012.1 HVAC parts have no frozen copy: they are read as the current classes, then skipped
        eltabex.legacy_2012_1.domain.Serialized old = new eltabex.legacy_2012_1.domain.Serialized(true);
        ((List) old.hvacSystem.getMembers()).add(new eltabex.domain.hvac.HvacNode("N1"));
        assertTrue(open(old).getHvacList().flatten().isEmpty());
    }

    @Test
    void anOldThermocoupleReadingBecomesAThermocoupleStillWired() {
        Serialized ser = new Serialized(true);
        GasPointMeasurer meas = new GasPointMeasurer("TC", Quantity.THERMOCOUPLE.create(),
                new FreePointLoc(new melvotra.geometry.objs.Point(new Point3d(1, 1, 1))));
        // The alarm setpoint of 80 °C and the disabled flag are both set, so the check below can
        // show they survive the replacement.
        meas.getMsrInfo().setAlarmInfo(new AlarmInfo(new melvotra.units.UnitDouble(80, SI.CELSIUS)));
        meas.setEnabled(false);
        ser.devices.add(meas);
        ControlBridge ctrl = new ControlBridge("CTRL");
        // The control is wired to the measurer's first output pin, so the fix-up has to move that
        // connection onto whatever device replaces the measurer.
        ctrl.getInputPin().connect(meas.getOutputPins().get(0));
        ser.controls.add(ctrl);

        // The fix-up is called directly on an in-memory model, without any file in between.
        EltaBexObjectInputStream.fixPre52ThermocoupleQuants(ser, new WarningReport<Warning>());
        Thermocouple tc = ser.devices.flatten(Thermocouple.class).iterator().next();
        assertEquals("TC", tc.getName());
        assertFalse(tc.isEnabled());
        assertEquals(80, tc.getMsrInfo().getAlarmInfo().setpoint.getValue(SI.CELSIUS), 1e-9);
        // The control's input must now lead to the new thermocouple itself, not to the replaced
        // measurer.
        assertSame(tc, ctrl.getInputPin().getConnections().iterator().next().getAttachedSource());
        // Exactly one device remains, so the old measurer is not kept beside its replacement.
        assertTrue(ser.devices.flatten().size() == 1);
    }

    @Test
    void a2012TextureNamedAsAnAppearanceOfTheModelIsRenamed() throws Exception {
        eltabex.legacy_2012_1.domain.Serialized old = new eltabex.legacy_2012_1.domain.Serialized(true);
        eltabex.legacy_2012_1.domain.texture.Texture tex = new eltabex.legacy_2012_1.domain.texture.Texture();
        tex.setName("BRICK");
        old.textures.add(tex);
        eltabex.legacy_2012_1.domain.boundcond.surf.Surface wall = new eltabex.legacy_2012_1.domain.boundcond.surf.Surface();
        wall.setName("WALL");
        eltabex.legacy_2012_1.domain.texture.TextureInfo info = new eltabex.legacy_2012_1.domain.texture.TextureInfo();
        info.setTexID("BRICK");
        set(wall, "d_textureInfo", info);
        old.surfmgr.add(wall);
        // The set passed here holds the name BRICK. The test expects the texture to come out as
        // BRICK-1 and the wall's texture reference to be renamed along with it.
        try (eltabex.legacy_2012_1.io.EltaBexObjectInputStream ois = new eltabex.legacy_2012_1.io.EltaBexObjectInputStream(
                new java.io.ByteArrayInputStream(streamOf(29, old)), java.util.Set.of("BRICK"))) {
            eltabex.legacy_2012_1.PyroMod data = new eltabex.legacy_2012_1.PyroMod();
            // The model is opened through the 2012.1 PyroMod directly, instead of through the
            // current open routine.
            data.openModel(ois, true);
            assertEquals("BRICK-1", data.ser.textures.flatten().get(0).getName());
            assertEquals("BRICK-1", data.ser.surfmgr.flatten().stream().filter(s -> s.getName().equals("WALL"))
                    .findFirst().get().getTextureInfo().getTexID());
        }
    }

    /** A 2006.2 model holding more than sprinklers (written as eltabex.Serialized). */
    static class Old2006Model implements Serializable {
        private static final long serialVersionUID = 1L;
        /**
         * renameLegacyClasses writes this class's name into the stream as eltabex.Serialized. The
         * 2006.2 reader therefore takes this object for that class, and these fields become the
         * parts it looks for.
         */
        public SprkList sprinklers = new SprkList();
        /**
         * This is the one part besides the sprinklers, and the test expects it to produce exactly
         * one warning.
         */
        public List<String> obstructions = new ArrayList<>(List.of("OBST"));
    }

    @Test
    void a2006ModelsOtherPartsAreSkippedWithAWarning() throws Exception {
        File f = new File(dir, "old2006.psm");
        Files.write(f.toPath(), streamOf(19, new Old2006Model()));
        try (eltabex.legacy_2006_2.EltaBexObjectInputStream ois = new eltabex.legacy_2006_2.EltaBexObjectInputStream(new FileInputStream(f))) {
            eltabex.legacy_2006_2.PyroMod data = new eltabex.legacy_2006_2.PyroMod();
            data.openModel(ois, false);
            // A single warning means the obstructions are reported once, and reading still
            // finishes without an exception.
            assertEquals(1, ois.getWarnings().getWarnings().size());
        }
    }

    /**
     * Looks for the field starting at the runtime class and moving up through its superclasses, so
     * a subclass field hides a superclass field of the same name. Throws NoSuchFieldException when
     * no class in the chain declares the name.
     */
    private static void set(Object obj, String name, Object value) throws ReflectiveOperationException {
        for (Class<?> c = obj.getClass(); c != null; c = c.getSuperclass())
            for (Field f : c.getDeclaredFields())
                if (f.getName().equals(name)) {
                    // Needed because the legacy fields are private.
                    f.setAccessible(true);
                    f.set(obj, value);
                    return;
                }
        throw new NoSuchFieldException(name);
    }

    /** The model file as the old program wrote it (version, revision, model, view settings). */
    private static byte[] streamOf(int version, Object model) throws IOException {
        // The writes follow the order in which the file is read back: int, UTF string, object,
        // double, boolean, int. Any change to this order shifts everything after it.
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ObjectOutputStream oos = new ObjectOutputStream(bytes)) {
            oos.writeInt(version);
            oos.writeUTF("old");
            oos.writeObject(model);
            oos.writeDouble(0.5);
            oos.writeBoolean(true);
            oos.writeInt(1);
        }
        // Class names are rewritten only after the whole stream is written, once the descriptors
        // are in the bytes.
        return renameLegacyClasses(bytes.toByteArray());
    }

    private PyroMod open(Object model) throws Exception {
        File f = new File(dir, "old.psm");
        // Every model is written at version 29 to the same file name, and each call overwrites the
        // previous file.
        Files.write(f.toPath(), streamOf(29, model));
        return LegacyModelOpenTest.open(f);
    }

    /** The legacy packages' class names as the old program wrote them (eltabex.X, melvotra.X), arrays too. */
    private static byte[] renameLegacyClasses(byte[] in) {
        // Class names in a serialization stream are stored as a two-byte big-endian length
        // followed by the name's bytes. The loop therefore tries every offset as the start of such
        // a length-prefixed string.
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int i = 0; i < in.length; i++) {
            // At the last byte there is no second length byte, so len becomes 0 and the byte is
            // copied unchanged.
            int len = i + 1 < in.length ? ((in[i] & 0xff) << 8) | (in[i + 1] & 0xff) : 0;
            // A length that would run past the end yields the empty string, which matches neither
            // test below.
            String s = len > 0 && i + 2 + len <= in.length ? new String(in, i + 2, len, StandardCharsets.ISO_8859_1) : "";
            // The pattern also accepts array descriptors, such as
            // [Leltabex.legacy_2012_1.melvotra.units.UnitDouble; and [[Leltabex… forms.
            if (s.equals(Old2006Model.class.getName()) || s.matches("[\\[L]*eltabex[./]legacy_20\\d\\d_\\d[\\w./$;]*")) {
                // Checks nested melvotra first: eltabex.legacy_2012_1.melvotra.units.UnitDouble
                // becomes melvotra.units.UnitDouble. Then it drops the version segment, so
                // eltabex.legacy_2012_1.domain.Grid becomes eltabex.domain.Grid. The captured
                // separator keeps either dots or slashes unchanged.
                byte[] name = s.replace(Old2006Model.class.getName(), "eltabex.Serialized").replaceAll("eltabex([./])legacy_20\\d\\d_\\d[./]melvotra([./])", "melvotra$2")
                        .replaceAll("eltabex([./])legacy_20\\d\\d_\\d[./]", "eltabex$1").getBytes(StandardCharsets.ISO_8859_1);
                // Writes the new name's length as two bytes, high byte first. The
                // ByteArrayOutputStream keeps only the low eight bits of each write.
                out.write(name.length >> 8);
                out.write(name.length);
                out.write(name, 0, name.length);
                // The old string took 2 + len bytes. This skip plus the loop's own increment moves
                // past all of them.
                i += 1 + len;
            } else
                out.write(in[i]);
        }
        return out.toByteArray();
    }
}
