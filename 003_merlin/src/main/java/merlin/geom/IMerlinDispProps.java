package merlin.geom;

import java.awt.Color;

import merlin.data.egress.IEgressObj;

import melvotra.scene3d.geom.IDisplayProps;
import melvotra.scene3d.geom.IPrimProps;

/**
 * 3D object drawing properties interface for merlin 3D objects
 */
public interface IMerlinDispProps extends IDisplayProps {
    /**
     * Bit flags for the corridor draw options.
     */
    public static final int CDO_EDGES = 1;
    public static final int CDO_DIR_ARROW = 2;

    /**
     * Bit flag for the door draw options.
     */
    public static final int DDO_ONEWAY = 1;

    enum EgressType {
        BOUNDARY, ROOM, CORRIDOR, THIN_DOOR, THICK_DOOR, EXIT_DOOR, BLOCKAGE;
    }

    public IPrimProps getFaceProps(IEgressObj obj, EgressType egType, Color baseColor, float transparency);
    public IPrimProps getEdgeProps(IEgressObj obj, EgressType egType, Color baseColor, float transparency);

    /**
     * Tolerances used when tessellating curves and faces for display.
     */
    public double getCurveError();
    public double getFaceError();

    /** Get the default corridor draw options */
    public int getCorridorDrawOptions();
    /** Get the default door draw options */
    public int getDoorDrawOptions();
}
