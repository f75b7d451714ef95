/*
 * Writes a version-10 header and a three-level set hierarchy whose class descriptors carry the
 * library's old class names, then reads the stream through MerlinOIS. The test checks that the
 * result is today's LinkedIdentityHashSet, holding all three elements in the written order, with
 * two equal strings kept as separate objects.
 */
package merlin.legacy;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertSame;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.io.ObjectStreamConstants;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import merlin.io.MerlinIO;
import merlin.io.MerlinOIS;

import melvotra.util.LinkedIdentityHashSet;
import melvotra.util.PtrHasher;

/**
 * A set written by a version-10 model (melvotra.util.LinkedIdentityHashSet of that time) is read
 * through the legacy v0011 classes and becomes today's set.
 */
class LegacyStreamTest {

    /** The old set's stream form: hasher, capacity, load factor, size, then the elements. */
    private static class OldHashSet implements Serializable {
        /**
         * The UID written into the descriptor comes from this field, so it has to equal the one
         * the reader expects for that old name.
         */
        static final long serialVersionUID = -5024744406713321676L;
        /**
         * Being transient, the elements are skipped by defaultWriteObject and reach the stream
         * only through writeObject below.
         */
        private final transient List<Object> d_elems;

        OldHashSet(List<Object> elems) {
            d_elems = elems;
        }

        /**
         * The order is the old set's form: no default fields, the hasher, capacity 16, load factor
         * 0.75, the size, then each element.
         */
        private void writeObject(java.io.ObjectOutputStream s) throws IOException {
            s.defaultWriteObject();
            s.writeObject(new PtrHasher());
            s.writeInt(16);
            s.writeFloat(0.75f);
            s.writeInt(d_elems.size());
            for (Object e : d_elems)
                s.writeObject(e);
        }
    }

    private static class OldLinkedHashSet extends OldHashSet {
        /**
         * The subclasses declare no writeObject of their own, so all of their data comes from
         * OldHashSet's method.
         */
        static final long serialVersionUID = -2851667679971038690L;

        OldLinkedHashSet(List<Object> elems) {
            super(elems);
        }
    }

    private static class OldLinkedIdentityHashSet extends OldLinkedHashSet {
        static final long serialVersionUID = 1L;

        OldLinkedIdentityHashSet(List<Object> elems) {
            super(elems);
        }
    }

    /** Writes the stand-in classes under the names the old files hold. */
    private static class OldOOS extends ObjectOutputStream {
        private static final Map<Class<?>, String> OLD_NAMES = Map.of(
            OldHashSet.class, "melvotra.util.theHashSet",
            OldLinkedHashSet.class, "melvotra.util.theLinkedHashSet",
            OldLinkedIdentityHashSet.class, "melvotra.util.LinkedIdentityHashSet");

        OldOOS(ByteArrayOutputStream out) throws IOException {
            super(out);
        }

        @Override
        protected void writeClassDescriptor(ObjectStreamClass desc) throws IOException {
            // Classes not in the map, such as PtrHasher and String, get their normal descriptors.
            String name = OLD_NAMES.get(desc.forClass());
            if (name == null) {
                super.writeClassDescriptor(desc);
                return;
            }
            writeUTF(name);
            writeLong(desc.getSerialVersionUID());
            // Only OldHashSet declares writeObject, so only its descriptor carries
            // SC_WRITE_METHOD, which tells the reader to expect custom data ending in a block-data
            // end marker.
            writeByte(ObjectStreamConstants.SC_SERIALIZABLE
                | (desc.forClass() == OldHashSet.class ? ObjectStreamConstants.SC_WRITE_METHOD : 0));
            // A field count of zero is right here, because every field is either transient or
            // static.
            writeShort(0);
        }
    }

    @Test
    void version10SetIsReadAsLinkedIdentitySet() throws Exception {
        // new String gives distinct objects that are equal by value, which tests identity rather
        // than equals.
        String a1 = new String("a");
        String a2 = new String("a");
        String b = new String("b");

        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (OldOOS out = new OldOOS(bytes)) {
            // a version-10 header holds only the format version
            out.writeInt(MerlinIO.Version.VER_0010.num);
            out.writeObject(new OldLinkedIdentityHashSet(Arrays.asList(a1, a2, b)));
        }

        Object read;
        try (MerlinOIS in = new MerlinOIS(new ByteArrayInputStream(bytes.toByteArray()), tp -> {})) {
            // The version is read from the header alone, before the set.
            assertEquals(10, in.getVersion());
            read = in.readObject();
        }

        // identity semantics: the two equal strings stay two elements, in the written order
        assertSame(LinkedIdentityHashSet.class, read.getClass());
        List<Object> elems = new ArrayList<>((LinkedIdentityHashSet<?>) read);
        assertEquals(3, elems.size());
        assertEquals(List.of("a", "a", "b"), elems);
        // Two separate "a" objects show that the set kept identity rather than merging equal
        // elements.
        assertNotSame(elems.get(0), elems.get(1));
    }
}
