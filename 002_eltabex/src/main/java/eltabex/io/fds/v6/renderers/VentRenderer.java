/*
 * Turns each Vent into an FDS6 "VENT" record. markDependency gives each vent a generated name and
 * stores it in the ventNames map shared with the caller, and the per-vent render reads that name
 * back as the ID. The collection render first loads the raster grids into an R-tree and then
 * passes only the vents on. Each vent's rectangle is snapped onto the grid face it overlaps most
 * before XB is written. Every vent that render emits also gets the next index in an
 * insertion-ordered identity map, which getVentIxes exposes.
 */
package eltabex.io.fds.v6.renderers;

import java.awt.Color;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import javax.vecmath.Vector3d;

import eltabex.Intl;
import eltabex.domain.Grid;
import eltabex.domain.IPyroObject;
import eltabex.domain.boundcond.surf.Surface;
import eltabex.domain.dependencies.DepSnapshot;
import eltabex.domain.geom.Vent;
import eltabex.domain.ramp.Ramp;
import eltabex.geom.Geometry;
import eltabex.io.fds.FDSArray;
import eltabex.io.fds.FDSRenderRecord;
import eltabex.io.fds.IFDSRecordRenderer;
import eltabex.io.fds.v6.FDS6Const;
import eltabex.io.fds.v6.common.GeomUtil;

import melvotra.geometry.AABox;
import melvotra.geometry.AABoxTest;
import melvotra.geometry.RTree;
import melvotra.geometry.objs.AARectangle;
import melvotra.geometry.search.Containment;
import melvotra.units.UnitPoint3D;
import melvotra.util.LinkedIdentityHashMap;
import melvotra.util.NameGenerator;
import melvotra.util.theUtil;

public class VentRenderer extends AFDS6Renderer {

    private final ExSpecRenderer d_specRend;
    private final FDSNameMap d_nameMap;
    private final PinConnectionRenderer d_pinConns;
    /**
     * Supplied by the constructor's caller. markDependency fills it, and render reads it back to
     * choose the ID.
     */
    private final Map<Vent, String> d_ventNames;
    private final NameGenerator d_nameGen; 
    /**
     * Rebuilt at the start of each collection render and used only by snapGeom.
     */
    private RTree<Grid> d_grids;
    /**
     * Keyed by object identity and kept in insertion order, so iteration follows the order vents
     * were rendered.
     */
    private final Map<Vent, Integer> d_ventIxes;
    /**
     * Next index to hand out. Only render advances it, and it keeps counting across calls on the
     * same instance.
     */
    private int d_ventIx;
    
    public VentRenderer(PinConnectionRenderer pinConns, FDSNameMap nameMap, 
            ExSpecRenderer specRend, 
            Map<Vent, String> ventNames) {
        d_ventIxes = new LinkedIdentityHashMap<>();
        d_ventIx = 0;
        
        d_pinConns = pinConns;
        d_nameMap = nameMap;
        d_specRend = specRend;
        d_ventNames = ventNames;
        d_nameGen = new NameGenerator(Intl.intl("Vent"), 2, false);
        d_grids = new RTree<Grid>();
    }
    
    public Map<Vent, Integer> getVentIxes() {
        return d_ventIxes;
    }
    
    @Override
    public void getPyroTypes(Set<Class<? extends IPyroObject>> types) {
        types.add(Grid.class);
        types.add(Vent.class);
    }
    
    @Override
    public boolean render(IFDSRecordRenderer props, 
            Collection<? extends IPyroObject> objs) {
        // Clears the grids of an earlier call so they cannot attract this call's vents.
        d_grids.clear();
        for (Grid g : props.props().getRasterGridSupplier().apply(objs)) {
            d_grids.insert(g.getBounds(), g);
        }
        // Grids were needed only for the spatial index, so only Vent objects go on to be rendered.
        return super.render(props, theUtil.filter(objs, Vent.class));
    }
    
    @Override
    public boolean markDependency(DepSnapshot deps, IPyroObject obj,
            boolean renderExplicit) {
        if (!(obj instanceof Vent)) {
            // Non-vents are not handled here and get no generated name.
            return false;
        }
        Vent v = (Vent)obj;
        String name = d_nameGen.generateValidName(v.getName());
        // The name is registered with the generator right after it is made, so the generator knows
        // of it before the next vent is named.
        d_nameGen.registerName(name);
        d_ventNames.put(v, name);
        return true;
    }
    
    /**
     * Queries the R-tree with the vent's bounding box (tolerance 1E-6) and keeps the grid with the
     * strictly largest intersection, so on equal areas the first one found wins. Single-element
     * arrays let the lambda update the running maximum. With no qualifying grid the input geometry
     * is returned unchanged; otherwise only the plane coordinate is replaced by the winning grid
     * face, and the in-plane extents, flip, normal, center, louver and radius carry over.
     */
    private Vent.VentGeom snapGeom(Vent.VentGeom vg) {
        Grid[] maxAreaGrid = { null };
        IsectArea[] maxAreaOnGrid = { new IsectArea(0, 0)};
        d_grids.find(new AABoxTest(vg.getBoundingBox(new AABox()), 1E-6), 
                (Grid grid, Containment ctmt) -> {
            IsectArea isectArea = getIsectArea(grid, vg);
            if (isectArea == null) {
                return; 
            }
            if (isectArea.area > maxAreaOnGrid[0].area) {
                maxAreaOnGrid[0] = isectArea;
                maxAreaGrid[0] = grid;
            }
        });
        if (maxAreaGrid[0] == null) {
            return vg; 
        } else {
            return new Vent.VentGeom(
                new AARectangle(vg.d_plane, 
                    maxAreaOnGrid[0].snapLoc, 
                    vg.d_minx, vg.d_miny, 
                    vg.d_maxx, vg.d_maxy, vg.flipped), 
                vg.normal, vg.centerPoint, vg.louver, vg.radius);
        }
    }
    
    /**
     * Returns null unless the vent plane lies within 1E-6 of the grid's min or max face on the
     * normal axis and their in-plane rectangles overlap by more than 1E-6. Example: a Z-plane vent
     * at 3.0 spanning x 0..2, y 0..2, on a grid with z 0..3, x 1..4, y 0..4, matches the max face;
     * the overlap is x 1..2, y 0..2, giving area 2 with snapLoc 3.0.
     */
    private static IsectArea getIsectArea(Grid grid, Vent.VentGeom vg) {
        AABox gridBounds = grid.getBounds();
        double pval1, pval2;
        double[] pbounds;
        // d_plane 0 and 1 select the X and Y planes, and any other value is treated as Z. pbounds
        // always holds the two remaining axes in (minx, miny, maxx, maxy) order.
        switch (vg.d_plane) {
        case 0: /* X Plane */
            pval1 = gridBounds.getMinX();
            pval2 = gridBounds.getMaxX();
            pbounds = new double[] { 
                gridBounds.getMinY(), gridBounds.getMinZ(), // minx, miny
                gridBounds.getMaxY(), gridBounds.getMaxZ() // maxx, maxy
            };
            break;
        case 1: /* Y Plane */
            pval1 = gridBounds.getMinY();
            pval2 = gridBounds.getMaxY();
            pbounds = new double[] { 
                gridBounds.getMinX(), gridBounds.getMinZ(), // minx, miny
                gridBounds.getMaxX(), gridBounds.getMaxZ() // maxx, maxy
            };
            break;
        default: /* Z Plane */
            pval1 = gridBounds.getMinZ();
            pval2 = gridBounds.getMaxZ();
            pbounds = new double[] { 
                gridBounds.getMinX(), gridBounds.getMinY(), // minx, miny
                gridBounds.getMaxX(), gridBounds.getMaxY() // maxx, maxy
            };
            break;
        }

        boolean aligned1 = theUtil.eq(vg.d_planeVal, pval1, 1E-6);
        boolean aligned2 = theUtil.eq(vg.d_planeVal, pval2, 1E-6);
        if (!(aligned1 || aligned2)) {
            return null;
        }
        double maxx = Double.min(vg.d_maxx, pbounds[2]);
        double minx = Double.max(vg.d_minx, pbounds[0]);
        double maxy = Double.min(vg.d_maxy, pbounds[3]);
        double miny = Double.max(vg.d_miny, pbounds[1]);
        // Rejects rectangles that are disjoint or only touch along an edge.
        if (minx >= maxx || miny >= maxy) {
            return null;
        }
        double area = (maxx - minx) * (maxy - miny);
        if (area <= 1E-6) {
            return null; 
        }
        // If both faces match, as with a grid that is flat along this axis, the min face is
        // chosen.
        return new IsectArea(area, aligned1 ? pval1 : pval2); 
    }
    
    /**
     * Holds a candidate grid's overlap area and the plane coordinate the vent would be moved to.
     */
    private static class IsectArea {
        
        public final double area;
        public final double snapLoc;
        
        public IsectArea(double area, double snapLoc) {
            this.area = area;
            this.snapLoc = snapLoc;
        }
    }
    
    @Override
    public boolean render(IFDSRecordRenderer props, IPyroObject o) {
        Vent obj = (Vent)o;
        FDSRenderRecord rec = FDS6Const.newRenderRecord("VENT");
        // A vent that markDependency never saw falls back to its raw name.
        if (d_ventNames.containsKey(obj)) {
            String name = d_ventNames.get(obj);
            rec.setValue("ID", name);
        } else {
            rec.setValue("ID", obj.getName()); 
        }
        rec.setComment(obj.getDesc());
        Surface surf = obj.getSurface();
        rec.setValue("SURF_ID", 
                obj.getSurface().getName());
        // XB comes from the snapped geometry. Its plane coordinate can therefore differ from the
        // vent's stored value by up to the 1E-6 alignment tolerance.
        Vent.VentGeom geom = snapGeom(obj.getVentGeom());
        AABox bounds = geom.getBoundingBox(new AABox());
        renderAABox(rec, "XB", bounds); 
        int normal = GeomUtil.toFDSVec(obj.getNormal());
        // IOR is written only when toFDSVec returns a nonzero value.
        if (normal != 0) {
            rec.setValue("IOR", normal, true);
        } 
        
        // Render graphical props 
        Color color = resolveSurfaceColor(obj.getColors()[0], surf);
        renderColor(rec, obj.isVisible(), color, 
            "RGB", "COLOR", "TRANSPARENCY");
        renderTextureOrigin(rec, "TEXTURE_ORIGIN", obj, 
                obj.getTextureOrigin());
        rec.setValue("OUTLINE", obj.getOptions(1), false);
        renderEvac(rec, "EVACUATION", "MESH_ID", obj.getEvac());
        
        // Render spherical sub-param
        boolean requireXYZ = false;
        if (obj.getFireSpreadRate() != null) {
            rec.setValue("SPREAD_RATE", obj.getFireSpreadRate());
            requireXYZ = true;
        }
        if (obj.getRadius() != null) {
            rec.setValue("RADIUS", obj.getRadius(), false);
            requireXYZ = true;
        }
        boolean useSpreadRate = obj.getFireSpreadRate() != null &&
                obj.getFireSpreadRate().getValueNoUnit() > 0; 
        boolean isCircVent = obj.getRadius() != null && 
                obj.getRadius().getValueNoUnit() > 0;
        if (obj.getCenterPoint() != null && (useSpreadRate || isCircVent)) {
            renderLoc(rec, "XYZ", obj.getCenterPoint(), true);
        } else if (requireXYZ) {
            // Falls back to the centre of the snapped bounds. Example: x 0..2, y 0..4, z 1..1
            // gives (1, 2, 1).
            renderLoc(rec, "XYZ", new UnitPoint3D(
                (bounds.getMaxX() + bounds.getMinX()) / 2,
                (bounds.getMaxY() + bounds.getMinY()) / 2,
                (bounds.getMaxZ() + bounds.getMinZ()) / 2, 
                Geometry.LU), true);
        }
        
        // Collects ramps from renderOpenProps; they are emitted by RampRenderer after the vent is
        // registered.
        Map<String, Ramp> ramps = new HashMap<>();
        renderOpenProps(rec, obj, ramps);
        renderLouver(rec, obj.getLouver());
        renderCustomFDSProps(rec, obj);
        
        // For surfaces named OPEN or MIRROR the record goes straight to props.render. For any
        // other surface the record is handed to d_pinConns with the CTRL_ID/DEVC_ID keys and the
        // vent's connections are rendered.
        if (surf.getName().equals("OPEN") || surf.getName().equals("MIRROR")) {
            props.render(rec, o);
        } else {
            d_pinConns.markForInputRetrieval(obj.getInputPin(), rec, 
                "CTRL_ID", "DEVC_ID"); 
            d_pinConns.renderConnections(props, obj);
        }
        
        // register current vent index
        d_ventIxes.put(obj, d_ventIx);
        d_ventIx++;
        
        RampRenderer.render(props, ramps, d_pinConns);
        return true;
    }
    
    private void renderLouver(FDSRenderRecord rec, Vector3d louver) {
        // No louver vector means no UVW entry.
        if (louver == null) {
            return;
        }
        FDSArray<Double> uvw = new FDSArray<Double>(
            new Double[] { louver.x, louver.y, louver.z }); 
        rec.setValue("UVW", uvw);
    }
    
    private void renderOpenProps(FDSRenderRecord rec, Vent vent, 
            Map<String, Ramp> ramps) {
        
        if (vent.getOpenProps() == null) {
            return; 
        }
        Vent.OpenProps openProps = vent.getOpenProps();
        rec.setValue("TMP_EXTERIOR", openProps.temp, false);
        rec.setValue("DYNAMIC_PRESSURE", openProps.pressure.val, false);
        // A pressure ramp, named from the vent's name through the name map, is added only for a
        // positive dynamic pressure.
        if (openProps.pressure.val.getValueNoUnit() > 0) {
            renderTimeFunc(rec, d_nameMap, ramps, 
                vent.getName(), openProps.pressure.func, "PRESSURE_RAMP", null);
        }
    }
}
