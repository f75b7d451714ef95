/*
 * Holds the names of the model view's tools, each passed through Intl.intl. The values are
 * computed once, when the class is first initialised, so they stay fixed for the rest of the run.
 * The uniqueness rule applies to the strings Intl.intl returns, not to the literals written here.
 */
package eltabex.mv.tools;

import eltabex.Intl;

/**
 * The names of the model view's tools: the tool manager and the keyboard
 * shortcuts know the tools by these names. Each must differ from the others.
 */
public final class ToolNames {
    /**
     * Every field is a public static final String and is read directly; the class has no methods.
     */
    public static final String SELECT = Intl.intl("Select/Edit");
    public static final String ORBIT = Intl.intl("3D Orbit Navigation");
    public static final String ROAM = Intl.intl("Roam");
    public static final String PAN = Intl.intl("Pan");
    public static final String ZOOM = Intl.intl("Zoom");
    public static final String ZOOM_BOX = Intl.intl("Zoom Box");
    public static final String MOVE = Intl.intl("Move Objects");
    public static final String ROTATE = Intl.intl("Rotate Objects");
    public static final String MIRROR = Intl.intl("Mirror Objects");
    public static final String MEASURE = Intl.intl("Measure");
    public static final String NEW_MESH = Intl.intl("Draw a Mesh");
    public static final String SPLIT_MESH = Intl.intl("Split Mesh");
    public static final String NEW_WALL = Intl.intl("Draw a Wall Obstruction");
    public static final String NEW_WALL_HOLE = Intl.intl("Draw a Wall Hole");
    public static final String NEW_BLOCK = Intl.intl("Draw a Block Obstruction");
    public static final String NEW_BLOCK_HOLE = Intl.intl("Draw a Block Hole");
    public static final String NEW_SLAB = Intl.intl("Draw a Slab Obstruction");
    public static final String NEW_SLAB_HOLE = Intl.intl("Draw a Slab Hole");
    public static final String NEW_ROOM = Intl.intl("Draw a Room");
    public static final String NEW_ZONE = Intl.intl("Draw a Zone");
    public static final String NEW_VENT = Intl.intl("Draw a Vent");
    public static final String NEW_PARTICLE_CLOUD = Intl.intl("Draw a Particle Cloud");
    public static final String NEW_PARTICLE_LOCATION = Intl.intl("Draw a Particle Location");
    public static final String NEW_3D_SLICE = Intl.intl("Draw a 3D Slice");
    /**
     * The field name says planar while the literal says 2D; callers refer to the field name.
     */
    public static final String NEW_PLANAR_SLICE = Intl.intl("Draw a 2D Slice");
    public static final String NEW_INIT = Intl.intl("Draw an Init Region");
    public static final String NEW_DEVICE = Intl.intl("Draw a Device");
    public static final String NEW_HVAC_NODE = Intl.intl("Draw an HVAC Node");
    public static final String NEW_HVAC_DUCT = Intl.intl("Draw an HVAC Duct");
    public static final String SURFACE_PAINTER = Intl.intl("Paint Surfaces");
    public static final String SURFACE_PICKER = Intl.intl("Pick Surfaces");

    /**
     * The private constructor prevents instances; only the constants are meant to be used.
     */
    private ToolNames() { }
}
