package melvotra.cad.in;

import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

import javax.vecmath.Point3d;

import org.jscience.physics.units.NonSI;
import org.jscience.physics.units.SI;
import org.jscience.physics.units.Unit;

import melvotra.geometry.objs.IPointOptimizer;
import melvotra.geometry.objs.transform.ITransform;
import melvotra.scene3d.geom.DisplayGeom;
import melvotra.scene3d.geom.IMaterial;
import melvotra.units.UnitDouble;
import melvotra.util.IPropertySet;

/**
 * An import session that builds display geometry: the node tree of the imported model, each node
 * with its transform, BIM properties and geometry.
 */
public interface IGeomImportSession
    extends IImportSession
{
    /** Length unit of the imported file. */
    IPropertySet.Prop<Unit> SRC_LENGTH_UNIT = new IPropertySet.Prop<>( "IGeomImportSession.SRC_LENGTH_UNIT", SI.METER );
    /** Length unit of the model the geometry goes into. */
    IPropertySet.Prop<Unit> DST_LENGTH_UNIT = new IPropertySet.Prop<>( "IGeomImportSession.DST_LENGTH_UNIT", SI.METER );
    /** Makes the pool that shares equal points of the imported geometry. */
    IPropertySet.Prop<Supplier<IPointOptimizer>> POINT_OPTIMIZER =
        new IPropertySet.Prop<>( "IGeomImportSession.POINT_OPTIMIZER", () -> new IPointOptimizer() {
                // Each supplier call makes a new, empty pool, so points are shared only within one
                // optimizer. Point3d compares by coordinates, so equal points share one key.
                private final Map<Point3d, Point3d> d_points = new HashMap<>();

                @Override
                public Point3d getExisting( Point3d p ) {
                    // A null point passes through without going into the pool. The first point
                    // seen with given coordinates is stored, and that same instance is returned
                    // for every later equal point. Matching is exact, so points that differ only
                    // by rounding stay apart.
                    return p == null ? null : d_points.computeIfAbsent( p, k -> k );
                }
            } );
    /** Whether the file's normals are kept. */
    IPropertySet.Prop<Boolean> IMPORT_NORMALS = new IPropertySet.Prop<>( "IGeomImportSession.IMPORT_NORMALS", true );
    /** Whether the file's crease flags are kept. */
    IPropertySet.Prop<Boolean> IMPORT_CREASES = new IPropertySet.Prop<>( "IGeomImportSession.IMPORT_CREASES", true );
    /** Edges between faces meeting at more than this angle are creased. */
    IPropertySet.Prop<UnitDouble> CREASE_ANGLE =
        new IPropertySet.Prop<>( "IGeomImportSession.CREASE_ANGLE", new UnitDouble( 30.0, NonSI.DEGREE_ANGLE ) );
    /** Whether faces whose normals point inward are turned. */
    IPropertySet.Prop<Boolean> AUTO_CORRECT_NORMALS = new IPropertySet.Prop<>( "IGeomImportSession.AUTO_CORRECT_NORMALS", true );
    /** A name for UV coordinates that no material uses; null drops them. */
    IPropertySet.Prop<String> RENAME_ABANDONED_UV_TO = new IPropertySet.Prop<>( "IGeomImportSession.RENAME_ABANDONED_UV_TO", null );

    /** Whether materials with equal attributes are made one. */
    IPropertySet.Prop<Boolean> REPLACE_IDENTICAL_MATERIALS = new IPropertySet.Prop<>( "IGeomImportSession.REPLACE_IDENTICAL_MATERIALS", true );
    /** Whether a material's transparency colour is left out. */
    IPropertySet.Prop<Boolean> IGNORE_TRANSPARENCY_COLOR = new IPropertySet.Prop<>( "IGeomImportSession.IGNORE_TRANSPARENCY_COLOR", false );

    /** The properties a session reads. */
    List<? extends IPropertySet.Prop<?>> PROPS = Arrays.asList(
        SRC_LENGTH_UNIT, DST_LENGTH_UNIT, POINT_OPTIMIZER, IMPORT_NORMALS, IMPORT_CREASES, CREASE_ANGLE,
        AUTO_CORRECT_NORMALS, RENAME_ABANDONED_UV_TO, REPLACE_IDENTICAL_MATERIALS, IGNORE_TRANSPARENCY_COLOR );

    /**
     * A node of the imported model.
     */
    class Node
    {
        /**
         * A plain holder of final fields; nothing is checked or defaulted on construction.
         */
        public final long id;
        public final String name;
        public final ITransform transform;
        public final NodeProps props;
        public final DisplayGeom dg;
        public final Collection<Node> children;

        public Node( long id, String name, ITransform transform, NodeProps props, DisplayGeom dg,
                     Collection<Node> children ) {
            this.id = id;
            this.name = name;
            this.transform = transform;
            this.props = props;
            this.dg = dg;
            // The collection is kept as passed and not copied, so later changes to it show in the
            // node's children.
            this.children = children;
        }
    }

    /**
     * The materials read, as made by the session's callback.
     */
    Collection<IMaterial> getMaterials();

    /**
     * The nodes under the root of the imported model, once the import has ended.
     */
    Collection<Node> finalizeGeom();
}
