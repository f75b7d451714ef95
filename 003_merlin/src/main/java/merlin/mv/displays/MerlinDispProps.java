/*
 * Supplies the colours, line widths and stipples used to draw egress objects, and holds the view's
 * room colouring mode and its stair and door drawing flags. getEdgeProps and getFaceProps each
 * derive a colour from the primitive type, the object's set colour and, for faces, the ColorBy
 * mode. They then replace the colour's alpha with the given opacity. As an event observer, the
 * class re-reads the display error tolerances when preferences change. It also keeps the inherited
 * material registrations in step with added, removed and changed materials.
 */
package merlin.mv.displays;

import java.awt.Color;

import merlin.Intl;
import merlin.MerlinApp;
import merlin.MerlinPrefs;
import merlin.data.MerlinData;
import merlin.data.egress.IEgressObj;
import merlin.data.egress.agents.IOccArea;
import merlin.data.egress.geom.IEgressOccupiable;
import merlin.data.material.Material;
import merlin.geom.IMerlinDispProps;
import merlin.mv.MerlinColors;
import merlin.unitsystem.SIUS;

import org.jscience.physics.units.Unit;

import melvotra.scene3d.geom.IPrimProps;
import melvotra.scene3d.nativebuffered.DefNativeDisplayProps;
import melvotra.util.Events;
import melvotra.util.IEventObserver;
import melvotra.util.IEventRecord;

public class MerlinDispProps extends DefNativeDisplayProps implements IMerlinDispProps, IEventObserver {
    public static final Color DOORWAY_COLOR = new Color(0.9f, 0.7f, 0.0f, 1.0f);

    public static final Color CORRIDOR_COLOR =  new Color(0.9f, 0.7f, 0.6f, 1.0f);

    public static final Color STAIR_EDGE_COLOR = Color.BLACK;
    public static final Color GOAL_COLOR = new Color(50,255,50);
    public static final Color FLOOR_COLOR = new Color(0.7f,0.7f,0.9f,1.0f);

    /***** Fields *****/
    private MerlinData d_md;

    /**
     * Current face colouring mode. getFaceColor consults it only for ROOM and CORRIDOR faces.
     */
    private ColorBy d_colorByType;

    /**
     * Both fields hold bit flags. The setters OR bits in or mask them out, and the getters return
     * the whole mask.
     */
    private int d_stairDrawOptions;
    private int d_doorDrawOptions;

    /*****  Public Enums and Subclasses *****/

    public enum ColorBy {
        SET_COLOR(1, Intl.intl("Default"), Intl.intl("Show the color set on each room.")),
        OCC_DENSITY(0, Intl.intl("By Occupant Density"), Intl.intl("Use an intensity map to show number of occupants/room area.")),
        MIXED(2, Intl.intl("Mixed"), Intl.intl("If no occupants in a room, use room color; otherwise, use occupant density.")),
        TYPE(3, Intl.intl("By Room Type"), Intl.intl("Color by the type of room, such as \"normal\" or \"refuge\"."));

        public final String desc;
        public final String longDesc;
        /**
         * prefId values do not follow declaration order: OCC_DENSITY has 0 and SET_COLOR has 1.
         */
        public final int prefId;

        private ColorBy(int prefId, String desc, String longDesc) {
            this.desc = desc;
            this.longDesc = longDesc;
            this.prefId = prefId;
        }
    }

    public enum ColorAgentsBy {
        DEFAULT(0, Intl.intl("Default")),
        SET_COLOR(9, Intl.intl("By Occupant Color")),
        MOVEMENT_GROUP(1, Intl.intl("By Movement Group")),
        MOVEMENT_GROUP_TEMPLATE(2, Intl.intl("By Movement Group Template")),
        BEHAVIOR(3, Intl.intl("By Behavior")),
        PROFILE(4, Intl.intl("Profile"));

        public final String desc;
        public final int prefId;
        
        private ColorAgentsBy(int prefId, String desc) {
            this.desc = desc;
            this.prefId = prefId;
        }
    }


   
    /*****  Constructors *****/
    public MerlinDispProps(MerlinData md) {
        d_md = md;
        d_colorByType = ColorBy.SET_COLOR; // Start by showing set color
       
        d_stairDrawOptions = 3;
        d_doorDrawOptions = 1;
        
        // The edge and face tolerances are applied from preferences at construction; update
        // applies them again whenever PREFS_CHANGED arrives.
        updateDisplayError();
    }

    private void updateDisplayError() {
        setCurveError(MerlinPrefs.getDouble(MerlinPrefs.DISPLAY_EDGE_ERROR));
        setFaceError(MerlinPrefs.getDouble(MerlinPrefs.DISPLAY_FACE_ERROR));
    }
    
    public void setColorBy(ColorBy cb) {
        d_colorByType = cb;
    }

    public ColorBy getColorBy() {
        return d_colorByType;
    }

    @Override
    public IPrimProps getEdgeProps(IEgressObj obj, EgressType primType, Color setColor, float opacity) {
        // Example: an EXIT_DOOR edge with a null set colour gets width 5.0, GOAL_COLOR and the
        // default stipple. A BLOCKAGE edge gets width 2.0, the boundary colour and its own
        // stipple.
        double lineWidth = getLineWidth(primType);
        Color c = getLineColor(primType, setColor);
        int stipple = getLineStipple(primType);
        
        c = applyAlpha(c, opacity);
        
        return new IPrimProps.Edge(c, lineWidth, stipple, 0);
    }

    private static int getLineStipple(EgressType primType) {
        return switch (primType) {
            // Only blockage edges get a stipple other than the default.
            case BLOCKAGE -> IPrimProps.Edge.makeStipple(1, (short)0xFF00);
            default -> IPrimProps.DEF_STIPPLE;
        };
    }

    private static double getLineWidth(EgressType primType) {
        return switch (primType) {
            case BLOCKAGE, BOUNDARY -> 2.0;
            case EXIT_DOOR -> 5.0;
            case THIN_DOOR -> 3.0;
            default -> 1.0;
        };
    }
    
    private static Color getLineColor(EgressType primType, Color setColor) {
        return switch (primType) {
            // The boundary colour is looked up from the colour manager on every call, so a change
            // there appears the next time props are built.
            case BLOCKAGE, BOUNDARY -> MerlinApp.getApp().getColorManager().getColor(MerlinColors.BOUNDARY_COLOR);
            case EXIT_DOOR -> (setColor != null) ? setColor : GOAL_COLOR;
            case THIN_DOOR -> (setColor != null) ? setColor : DOORWAY_COLOR;
            case CORRIDOR -> STAIR_EDGE_COLOR;
            default -> Color.WHITE;
        };
    }


    @Override
    public IPrimProps getFaceProps(IEgressObj obj, EgressType primType, Color setColor, float opacity) {
        Color c = getFaceColor(obj, primType, setColor);

        c = applyAlpha(c, opacity);

        return new IPrimProps.Face(c, null, 0);
    }
    
    private Color getFaceColor(IEgressObj obj, EgressType primType, Color setColor) {
        if (primType == EgressType.ROOM || primType == EgressType.CORRIDOR) {
            // In these two modes, the face is coloured from the occupant density of its occupancy
            // area, read in SI occupant-density units.
            if (d_colorByType == ColorBy.OCC_DENSITY || d_colorByType == ColorBy.MIXED) {
                IEgressOccupiable occ = (IEgressOccupiable)obj;
                IOccArea oa = occ.getOccupancy().getOccDensity(d_md.occAreas);
                
                double intensity = 0;
                // A default occupancy area skips the calculation and keeps intensity at 0.
                if (!d_md.occAreas.isDefault(oa)) {
                    Unit u = SIUS.getInstance().getOccDensity();
                    double densityM = oa.getArea().getValue(u);
                    double minDensityM = d_md.occAreas.getMinDensity().getValue(u);
                    // The intensity is the inverse of where the density sits between min and max.
                    // With min 1, max 5 and density 2, it is 1 - 1/4 = 0.75. Results outside 0..1
                    // are clamped by IntensityColorMap.
                    double maxDensityM = d_md.occAreas.getMaxDensity().getValue(u);

                    // Invert
                    intensity = 1 - (densityM - minDensityM) / (maxDensityM - minDensityM);
                }
                
                if (d_colorByType == ColorBy.OCC_DENSITY) {
                    return IntensityColorMap.color(intensity, 1.0f);
                } else {
                    // In MIXED mode, an intensity of exactly 0 means a default area or a density
                    // at the maximum. Both fall through to the set colour below.
                    if (intensity != 0) {
                        return IntensityColorMap.color(intensity, 1.0f);
                    }
                }
            } else if (d_colorByType == ColorBy.TYPE) {
                IEgressOccupiable occ = (IEgressOccupiable)obj;
                // Rooms and corridors tagged "safe" are green; all others use FLOOR_COLOR.
                boolean refuge = occ.getTags().contains("safe");
                return (refuge) ? Color.GREEN : FLOOR_COLOR;
            }
        }
        
        // Uses set color
        return switch (primType) {
            // This fallback uses the set colour when one is given, otherwise a per-type default.
            // Types not listed here, THIN_DOOR included, are white.
            case EXIT_DOOR -> (setColor != null) ? setColor : GOAL_COLOR;
            case CORRIDOR -> (setColor != null) ? setColor : CORRIDOR_COLOR;
            case THICK_DOOR -> (setColor != null) ? setColor : DOORWAY_COLOR;
            case ROOM -> (setColor != null) ? setColor : FLOOR_COLOR;
            default -> Color.WHITE;
        };        
    }
    
    private Color applyAlpha(Color c, float opacity) {
        // Opacity is scaled and truncated: 0.5 gives alpha 127. Opacity outside 0..1 gives an
        // alpha that java.awt.Color rejects with IllegalArgumentException. When the alpha already
        // matches, the same Color instance is returned.
        int alpha = (int)(opacity * 255);
        // Check if the alpha needs to be changed
        if (alpha != c.getAlpha()) {
            c = new Color(c.getRed(), c.getGreen(), c.getBlue(), alpha);
        }
        return c;
    }

    public void setStairDrawOptions(int options, boolean enabled) {
        if (enabled) {
            // Example: with the mask at 3, disabling option 1 leaves 2; enabling 1 again restores
            // 3.
            d_stairDrawOptions |= options;
        } else {
            d_stairDrawOptions &= ~options;
        }
    }
    /**
     * Corridor draw options are served from the stair flags.
     */
    @Override
    public int getCorridorDrawOptions() {
        return d_stairDrawOptions;
    }

    public void setDoorDrawOptions(int options, boolean enabled) {
        if (enabled) {
            d_doorDrawOptions |= options;
        } else {
            d_doorDrawOptions &= ~options;
        }
    }
    @Override
    public int getDoorDrawOptions() {
        return d_doorDrawOptions;
    }

    /*****  Event Handling *****/

    @Override
    public void update(Events events) {
        // The error tolerances are refreshed only when the MerlinData channel reports
        // PREFS_CHANGED.
        if (events.getEvents(MerlinData.class).containsChange(MerlinData.PREFS_CHANGED)) {
            updateDisplayError();
        }
        
        // Handle any added/removed materials
        IEventRecord<Material> texEvts = events.getEvents(Material.class);
        // Additions are registered first, then removals are dropped, then changes are applied.
        for (Material tadded : texEvts.getAddedObjs()) {
            registerMat(tadded);
        }
        for (Material tremoved: texEvts.getRemovedObjs()) {
            removeMat(tremoved);
        }

        // Material events
        for (Material tchanged : texEvts.getChangedObjs()) {
            updateMat(tchanged);
        }
        
    }
}
