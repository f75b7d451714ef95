/*
 * Legacy serialized forms of geometry property sources. Each nested class is filled by default
 * deserialization, and then its readResolve swaps it for the current melvotra property object
 * built from the fields that were read.
 */
package merlin.legacy.v0023.geom;

import java.io.ObjectStreamException;
import java.io.Serializable;
import java.util.ArrayList;

import melvotra.scene3d.geom.FlattenedProps;
import melvotra.scene3d.geom.IPrimProps;
import melvotra.scene3d.geom.PropsBuilder;
import melvotra.scene3d.geom.UniformProps;

public interface IPropsSrc {

    public static class Flattened implements Serializable {
        static final long serialVersionUID = 1L;

        private IPrimProps[] d_props;

        /**
         * Swaps the deserialized array for a FlattenedProps that wraps the same array reference.
         */
        private Object readResolve() throws ObjectStreamException {
            return new FlattenedProps(d_props);
        }
    }


    public static class Uniform implements Serializable {
        static final long serialVersionUID = 1L;

        private IPrimProps d_props;

        private Object readResolve() throws ObjectStreamException {
            return new UniformProps(d_props);
        }
    }

    public static class Builder implements Serializable {
        static final long serialVersionUID = 1L;

        private ArrayList<Object> d_props;
        private ArrayList<RangeEntry> d_ranges;

        /**
         * Replays the stored entries into a fresh PropsBuilder in list order and returns what
         * finalizeProps builds. Only d_props is walked here.
         */
        private Object readResolve() throws ObjectStreamException {
            PropsBuilder builder = new PropsBuilder();
            for (int i = 0; i < d_props.size(); i++) {
                Object obj = d_props.get(i);
                if (obj instanceof RangeEntry) {
                    RangeEntry re = (RangeEntry) obj;
                    // A range passes its props with the inclusive span as the second argument, so
                    // gmin 3 and gmax 7 give 7 - 3 + 1 = 5.
                    builder.add(re.props, re.gmax - re.gmin + 1);
                } else {
                    // Any entry that is not a RangeEntry must be an IPrimProps, or the cast on the
                    // next line throws ClassCastException.
                    assert (obj instanceof IPrimProps);
                    builder.add((IPrimProps) obj);
                }
            }
            return builder.finalizeProps();
        }

        /**
         * A props value tied to an inclusive gmin..gmax range, stored inline in the Builder's
         * entry list.
         */
        public static class RangeEntry implements Serializable {
            static final long serialVersionUID = 1L;

            public IPrimProps props;
            public int gmin, gmax, lix;
        }
    }

}
