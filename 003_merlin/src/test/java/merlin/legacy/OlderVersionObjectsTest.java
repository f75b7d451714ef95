package merlin.legacy;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;

import java.awt.Color;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.io.ObjectStreamConstants;
import java.io.ObjectStreamField;
import java.io.Serializable;
import java.util.Map;

import javax.vecmath.Point3d;

import org.junit.jupiter.api.Test;

import merlin.data.material.TexMappers;
import merlin.io.MerlinIO;
import merlin.io.MerlinOIS;

import melvotra.legacy.v10.scene3d.geom.DefMaterial;
import melvotra.scene3d.geom.IMatAttrs;

/**
 * Objects of older model files, read through the shared library's conversions by the stream's
 * versions.
 */
class OlderVersionObjectsTest {

    /** A texture mapper of a version-109 model. */
    private static class PlanarCoordMapper implements Serializable {
        /**
         * OldOOS writes this number into the descriptor as the class's serialVersionUID, so the
         * stream carries it under the old class name.
         */
        static final long serialVersionUID = 1L;
        /**
         * The test expects a mapper with exactly this origin back, so this value must come through
         * whatever conversion the reader applies.
         */
        private final Point3d d_texOrigin = new Point3d(1, 2, 0);
    }

    /** A material of library version 10. */
    private static class DefMaterial10 implements Serializable {
        static final long serialVersionUID = 1L;
        /**
         * The second test checks this colour and this shininess on the converted material.
         */
        private final Color d_diffuseColor = Color.RED;
        private final double d_shininess = 0.25;
    }

    /** Writes the stand-in classes under the names the old files hold. */
    private static class OldOOS extends ObjectOutputStream {
        /**
         * Only these classes are renamed. Every other class in the graph, such as Point3d, Color
         * and String, is written with its own descriptor.
         */
        private static final Map<Class<?>, String> OLD_NAMES = Map.of(
            PlanarCoordMapper.class, "merlin.data.material.PlanarCoordMapper",
            DefMaterial10.class, "melvotra.scene3d.geom.DefMaterial");

        /**
         * Writes, ahead of any object, the model version's number, the library version and a
         * string. MerlinOIS reads the conversions to apply from this header.
         */
        OldOOS(ByteArrayOutputStream out, MerlinIO.Version version, int teciVersion) throws IOException {
            super(out);
            writeInt(version.num);
            writeInt(teciVersion);
            writeObject("");
        }

        @Override
        protected void writeClassDescriptor(ObjectStreamClass desc) throws IOException {
            String name = OLD_NAMES.get(desc.forClass());
            if (name == null) {
                super.writeClassDescriptor(desc);
                return;
            }
            writeUTF(name);
            writeLong(desc.getSerialVersionUID());
            writeByte(ObjectStreamConstants.SC_SERIALIZABLE);
            // The fields are listed in the real descriptor's order, primitives first and then by
            // name. The field values are written in that same order, so a different order here
            // would make the reader misassign them.
            writeShort(desc.getFields().length);
            for (ObjectStreamField f : desc.getFields()) {
                writeByte(f.getTypeCode());
                writeUTF(f.getName());
                if (!f.isPrimitive())
                    writeObject(f.getTypeString());
            }
        }
    }

    private static Object readBack(MerlinIO.Version version, int teciVersion, Object old) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // Closing the stream flushes its buffer, so the bytes are complete before they are read
        // back.
        try (OldOOS out = new OldOOS(bytes, version, teciVersion)) {
            out.writeObject(old);
        }
        try (MerlinOIS in = new MerlinOIS(new ByteArrayInputStream(bytes.toByteArray()), tp -> {})) {
            return in.readObject();
        }
    }

    /** A planar texture mapper of a version-109 model is read as today's mapper of the same origin. */
    @Test
    void version109TextureMapperIsConverted() throws Exception {
        // The model version and library version here select the conversion from the old mapper
        // class.
        Object read = readBack(MerlinIO.Version.VER_0109, 16, new PlanarCoordMapper());
        assertEquals(TexMappers.newPlanarCoordMapper(new Point3d(1, 2, 0)), read);
    }

    /**
     * A material of library version 10 (in a version-31 model) is read as the legacy material that
     * the model reader replaces, with its attributes.
     */
    @Test
    void version10MaterialIsReadAsLegacyMaterial() throws Exception {
        Object read = readBack(MerlinIO.Version.VER_0031, 10, new DefMaterial10());
        IMatAttrs attrs = assertInstanceOf(DefMaterial.class, read).toMatAttrs();
        assertEquals(Color.RED, attrs.get(IMatAttrs.DIFFUSE_COLOR));
        assertEquals(0.25, attrs.get(IMatAttrs.SHININESS));
    }
}
