package merlin.builders;

import java.awt.Component;
import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.function.Predicate;

import javax.vecmath.Point3d;

import merlin.Intl;
import merlin.MerlinApp;
import merlin.actions.AMerlinOp;
import merlin.actions.UIHook;
import merlin.actions.Undo;
import merlin.data.MerlinData;
import merlin.data.egress.geom.EgressCorridor;
import merlin.data.egress.geom.IEgressComp;
import merlin.data.egress.geom.IEgressOccupiable;
import merlin.geom.Geometry;
import merlin.util.MerlinProps;

import org.jscience.physics.units.NonSI;
import org.jscience.physics.units.SI;

import melvotra.units.UnitDouble;

/**
 * Collects the points and widths for a corridor between two rooms, caching the search result in
 * d_corr until markDirty() clears it.
 */
public abstract class CorridorBuilder extends MerlinProps {
    public static final Object NAME_CHANGED = "CorrBuilder.NAME_CHANGED";
    public static final Object COMPLETED = "CorrBuilder.COMPLETED";
    public static final Object CANCELLED = "CorrBuilder.CANCELLED";
    public static final Object WIDTH_CHANGED = "CorrBuilder.WIDTH_CHANGED";
    public static final Object DOOR1_WIDTH_CHANGED = "CorrBuilder.DOOR1_WIDTH_CHANGED";
    public static final Object DOOR2_WIDTH_CHANGED = "CorrBuilder.DOOR2_WIDTH_CHANGED";
    public static final Object POINT_SET = "CorrBuilder.POINT_SET";
    public static final Object TERM_CRITERIA_CHANGED = "CorrBuilder.TERM_CRITERIA_CHANGED";
    /**
     * Changes after which validity must be rechecked, since each can change the search result.
     */
    public static final Object[] VALIDITY_CHANGES = new Object[] { WIDTH_CHANGED, POINT_SET, TERM_CRITERIA_CHANGED };

    public enum Mode {
        /**
         * The user must select 1 point. The width is specified at the time of creation and the direction is determined by
         * the algorithm
         */
        ONE_POINT,
        /**
         * 1 point selected at each side with the algorithm determining the width.
         */
        TWO_POINT;
    }

    protected final MerlinData d_data;
    public final Mode d_mode;
    private UnitDouble d_width;
    private UnitDouble d_door1Width;
    private UnitDouble d_door2Width;
    private UnitDouble d_maxEdgeAngle;
    private int d_pointIx;
    private Point3d[] d_points;
    private CorridorUtil.ITermCriteria d_termCriteria;

    protected EgressCorridor d_corr = null;

    public CorridorBuilder(MerlinData data, Mode mode, CorridorUtil.ITermCriteria defCriteria) {
        d_data = data;
        d_mode = mode;
        d_width = new UnitDouble(48, NonSI.INCH);
        d_maxEdgeAngle = CorridorUtil.DEF_MAX_EDGE_ANGLE;
        d_door1Width = d_door2Width = EgressCorridor.DOOR_STAIR_WIDTH;
        d_pointIx = 0;
        // Three slots: ONE_POINT uses indices 0 and 1, TWO_POINT uses 0 to 2, with index 1 an
        // optional middle point.
        d_points = new Point3d[3];
        d_termCriteria = defCriteria;
    }

    protected CorridorUtil.IBoundaryGen getBoundaryGen() {
        return new CorridorUtil.SlopedBoundaryGen(0);
    }

    /**
     * Constructs an instance of the corridor type being built with the given parameters.
     * 
     * @param geom
     *            the previously built corridor geometry
     * @param room1
     *            the first room defined. This is the room defined by the geometry of the first element in
     *            <code>geom.boundary</code>
     * @param room2
     *            the second room defined. This is the room defined by the geometry of the third element in
     *            <code>geom.boundary</code>
     */
    protected EgressCorridor build(EgressCorridor.CorridorGeom geom, IEgressOccupiable room1, IEgressOccupiable room2) {
        return new EgressCorridor(Intl.intl("Corridor"), room1, room2, geom);
    }

    /**
     * Gets the name of the action performed by this builder to construct the real geometry when
     * <code>finish(Component)</code> is called.
     */
    protected abstract String getActionName();

    /**
     * Generates the name of the next corridor that is built. This method is guaranteed to return a unique name.
     * 
     * @param md
     *            the current MerlinData.
     */
    protected abstract String generateNextName(MerlinData md);

    public Mode getMode() {
        return d_mode;
    }

    public EgressCorridor build() {
        // The search only runs when the cache was cleared, so every setter that affects the result
        // must call markDirty().
        if (d_corr == null) {
            d_data.beginRead();
            CorridorUtil.SearchResult search;
            try {
                if (d_mode == Mode.ONE_POINT) {
                    search = findOnePoint();
                } else {
                    search = findTwoPoint();
                }
            } finally {
                d_data.endRead();
            }
            // A failed search leaves d_corr null, so it is retried on every call until inputs give
            // a result.
            if (search == null) {
                d_corr = null;
            } else {
                d_corr = build(search.geom, search.room1, search.room2);
                d_corr.getDoor1().setWidth(d_door1Width);
                d_corr.getDoor2().setWidth(d_door2Width);
            }
        }
        return d_corr;
    }

    private CorridorUtil.SearchResult findOnePoint() {
        // With only point 0, the search uses d_width; with both points, the second point sets the
        // corridor instead.
        if (d_points[0] == null || d_points[1] == null) {
            if (d_points[0] != null) {
                return CorridorUtil.findCorr(d_data, d_points[0], d_width, 1e-6, d_termCriteria, getBoundaryGen(), 0);
            } else {
                return null;
            }
        }

        return CorridorUtil.findCorr(d_data, d_points[0], d_points[1], 1e-6, d_termCriteria, getBoundaryGen(), 0);
    }

    private CorridorUtil.SearchResult findTwoPoint() {
        if (d_points[0] == null || d_points[2] == null) {
            return null;
        }

        // Only results whose boundary has exactly 4 entries are accepted.
        Predicate<CorridorUtil.SearchResult> corrTest = r -> r.geom.boundary.length == 4;
        if (d_points[1] == null) {
            return CorridorUtil.findCorr(
                    d_data,
                    d_points[0],
                    d_points[2],
                    d_width,
                    d_maxEdgeAngle.getValue(SI.RADIAN),
                    1e-6,
                    true,
                    0,
                    corrTest);
        }

        return CorridorUtil.findCorr(
                d_data,
                d_points[0],
                d_points[1],
                d_points[2],
                d_maxEdgeAngle.getValue(SI.RADIAN),
                1e-6,
                true,
                0,
                corrTest);
    }

    private void reset() {
        // In ONE_POINT mode the points are kept after reset, so the next corridor can reuse them.
        if (d_mode == Mode.TWO_POINT) {
            d_pointIx = 0;
            Arrays.fill(d_points, null);
        }
        markDirty();
    }

    public int getCurrentStep() {
        return d_pointIx;
    }

    public void cancel() {
        reset();
        firePropChanged(CANCELLED);
    }

    private boolean isValidIndex(int index) {
        // The index >= 0 check applies only to ONE_POINT; for TWO_POINT a negative index passes
        // this test.
        return (index >= 0 && d_mode == Mode.ONE_POINT && index <= 1) || (d_mode == Mode.TWO_POINT && index <= 2);
    }

    public Point3d getPoint(int index) {
        assert isValidIndex(index);
        return d_points[index];
    }

    public void setPoint(int index, Point3d p, boolean commit) {
        if (!lock()) {
            return;
        }
        assert isValidIndex(index);
        // The point is copied so later changes to the caller's Point3d don't alter the builder.
        d_points[index] = p == null ? null : new Point3d(p);
        if (commit) {
            commitLastPoint();
        }
        markDirty();
        firePropChanged(POINT_SET);
        release();
    }

    public void commitLastPoint() {
        // Wraps to 0 after the last slot, e.g. 2 -> 0 with three slots.
        d_pointIx = (d_pointIx + 1) % d_points.length;
    }

    protected void markDirty() {
        d_corr = null;
    }

    public boolean isValid() {
        // Runs the full search when the cache is cleared, so this can be costly.
        return build() != null;
    }

    public UnitDouble getWidth() {
        return d_width;
    }

    /**
     * Sets the value of this property in a thread-safe manner.
     */
    public void setWidth(UnitDouble width) {
        if (!lock()) {
            return;
        }
        pause();
        d_width = width;
        markDirty();
        firePropChanged(WIDTH_CHANGED);
        // The lock is released before the door clamps because setDoorNWidth takes the lock again
        // through setProperty.
        release();
        // Door widths equal to the DOOR_STAIR_WIDTH instance are left alone; others are clamped to
        // the absolute corridor width, since the width may be negative.
        if (d_door1Width != EgressCorridor.DOOR_STAIR_WIDTH && d_door1Width.compareTo(d_width.abs()) > 0) {
            setDoor1Width(d_width.abs());
        }
        if (d_door2Width != EgressCorridor.DOOR_STAIR_WIDTH && d_door2Width.compareTo(d_width.abs()) > 0) {
            setDoor2Width(d_width.abs());
        }
        resume();
    }

    public UnitDouble getDoor1Width() {
        return d_door1Width;
    }

    /**
     * Sets the value of this property in a thread-safe manner.
     */
    public void setDoor1Width(UnitDouble width) {
        // Same clamp as in setWidth: e.g. a 60 in door on a 48 in corridor becomes 48 in.
        if (width != EgressCorridor.DOOR_STAIR_WIDTH && width.compareTo(d_width.abs()) > 0) {
            width = d_width.abs();
        }
        // The field is set by name, so renaming d_door1Width breaks this silently; the failure is
        // only printed.
        setProperty(CorridorBuilder.class, "d_door1Width", width, true, DOOR1_WIDTH_CHANGED);
    }

    public UnitDouble getDoor2Width() {
        return d_door2Width;
    }

    /**
     * Sets the value of this property in a thread-safe manner.
     */
    public void setDoor2Width(UnitDouble width) {
        if (width != EgressCorridor.DOOR_STAIR_WIDTH && width.compareTo(d_width.abs()) > 0) {
            width = d_width.abs();
        }
        setProperty(CorridorBuilder.class, "d_door2Width", width, true, DOOR2_WIDTH_CHANGED);
    }

    /**
     * 
     * @param clazz
     *            the class which declares the field to be update.
     * @param fieldName
     *            the name of the field to update.
     * @param value
     *            the new value of the field.
     * @param dirty
     *            whether the builder should be marked as dirty, indicating that it should execute its search at a future
     *            time
     * @param changeFlag
     *            a string indicating which change occured.
     */
    protected void setProperty(Class<? extends CorridorBuilder> clazz, final String fieldName, final Object value,
            final boolean dirty, final Object changeFlag) {
        if (!lock()) {
            return;
        }
        try {
            Field field = clazz.getDeclaredField(fieldName);
            // Restores the field's previous accessibility after writing.
            boolean acc = field.isAccessible();
            field.setAccessible(true);
            field.set(this, value);
            field.setAccessible(acc);
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (dirty) {
            markDirty();
        }
        firePropChanged(changeFlag);
        release();
    }

    public void finish(Component e) {
        // Nothing happens when no corridor can be found with the current inputs.
        final EgressCorridor corr = build();
        if (corr == null) {
            return;
        }
        // The name is set before the op runs.
        corr.setName(generateNextName(d_data));
        
        AMerlinOp op = new AMerlinOp() {

            @Override
            public void run(MerlinApp app, MerlinData md) {
                // The write lock and the undo step wrap the insertion so it is a single undoable
                // edit.
                md.beginWrite();
                try {
                    Undo.begin(getActionName());
                    NewCompUtil.addEgressComp(md, new IEgressComp[] { corr });
                    Undo.end(md);
                } finally {
                    md.endWrite();
                }
            }
        };

        UIHook.run(e, "CorridorBuilder.finish", op, 4);
        
        // Resets while the op may still be pending; the op holds its own reference to corr.
        reset();
        resetShifts();
        firePropChanged(COMPLETED);
    }
    
    protected void resetShifts() {
        // Makes the width positive again after a shifted (negative) width was used.
        setWidth(getWidth().abs());
    }

    public CorridorUtil.ITermCriteria getTermCriteria() {
        return d_termCriteria;
    }

    public void setTermCriteria(CorridorUtil.ITermCriteria crit) {
        setProperty(CorridorBuilder.class, "d_termCriteria", crit, true, TERM_CRITERIA_CHANGED);
    }

    public boolean areStartPointsValid3() {
        if (d_points[0] == null || d_points[1] == null) {
            return false;
        }
        d_data.beginRead();
        try {
            return !CorridorUtil
                    .getValidStartingSegs(d_data, d_points[0], d_points[1], 1e-6, 0)
                    .isEmpty();
        } finally {
            d_data.endRead();
        }
    }

    /**
     * Returns only the first two points, or null if either is missing.
     */
    public Point3d[] getStartPoints3() {
        if (d_points[0] == null || d_points[1] == null) {
            return null;
        }
        return new Point3d[] { d_points[0], d_points[1] };
    }

    public Point3d[] getStartPoints2() {
        if (d_points[0] == null) {
            return null;
        }
        d_data.beginRead();
        try {
            return CorridorUtil
                    .getBeginningPointsFromSide(d_data, d_points[0], getWidth().getValue(Geometry.LENGTH_UNIT), true, 0);
        } finally {
            d_data.endRead();
        }
    }

}
