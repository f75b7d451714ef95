package melvotra.scene3d.gui;

import melvotra.units.UnitDouble;
import melvotra.units.UnitPoint3D;

/**
 * An offset typed into a tool's value editor.
 */
public interface IOffset
{
    /**
     * A distance along the direction the cursor moved.
     */
    class Distance
        implements IOffset
    {
        /**
         * May be negative, to go against the cursor's direction.
         */
        public final UnitDouble dist;

        public Distance( UnitDouble dist ) {
            this.dist = dist;
        }
    }

    /**
     * A point, relative to the last one or absolute.
     */
    class DirOffset
        implements IOffset
    {
        public final UnitPoint3D offset;
        /**
         * True: added to the last point. False: taken as a point in its own right.
         */
        public final boolean relative;

        public DirOffset( UnitPoint3D offset, boolean relative ) {
            this.offset = offset;
            this.relative = relative;
        }
    }
}
