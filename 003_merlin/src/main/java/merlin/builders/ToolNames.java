/*
 * Holds the display labels for the builder, view and navigation tool buttons as shared constants.
 * Each label goes through Intl.intl once, when the class is initialised, so the stored strings do
 * not change after that.
 */
package merlin.builders;

import merlin.Intl;

/**
 * Holder for tool button names
 * 
 */
public class ToolNames
{
	/**
	 * Labels for the tools that transform objects already placed; one label covers both copy and
	 * move.
	 */
	public static final String MOVE = Intl.intl("Copy/Move Objects");
	public static final String ROTATE = Intl.intl("Rotate Objects");
	public static final String MIRROR = Intl.intl("Mirror");

    /**
     * View-direction labels come first, followed by the selection and navigation tool labels.
     */
    public static final String PERSPECTIVE_VIEW = Intl.intl("Perspective");
    public static final String TOP_VIEW = Intl.intl("Top");
    public static final String FRONT_VIEW = Intl.intl("Front");
    public static final String LEFT_VIEW = Intl.intl("Left");
    public static final String SELECT = Intl.intl("Select/Edit");
    public static final String ORBIT = Intl.intl("3D Orbit Navigation");
    public static final String ROAM = Intl.intl("Roam");
    public static final String PAN = Intl.intl("Pan");
    public static final String ZOOM = Intl.intl("Zoom");
    public static final String ZOOM_BOX = Intl.intl("Zoom Box");
	/**
	 * Labels for the tools that place new rooms, walls, blockages, stairs, ramps, doors, occupants
	 * and regions; stairs and ramps each have a one-point and a two-point variant.
	 */
	public static final String NEW_POLY_ROOM =
			Intl.intl("Add Polygonal Room");
	public static final String NEW_RECT_ROOM =
			Intl.intl("Add Rectangular Room");
	public static final String ADD_THIN_WALL =
			Intl.intl("Add a Thin Wall");
	public static final String ADD_THICK_WALL =
			Intl.intl("Add a Thick Wall");
	public static final String ADD_BLOCKAGE =
			Intl.intl("Add a Blockage");
	public static final String NEW_ONE_CLICK_STAIR =
			Intl.intl("Create Stairs (1 Pt)");
	public static final String NEW_TWO_CLICK_STAIR =
			Intl.intl("Create Stairs (2 Pt)");
	public static final String NEW_ONE_CLICK_RAMP = 
			Intl.intl("Create Ramp (1 Pt)");
	public static final String NEW_TWO_CLICK_RAMP = 
			Intl.intl("Create Ramp (2 Pt)");
	public static final String DRAW_DOOR =
			Intl.intl("Add a New Door");
	public static final String DRAW_OCCUPANT =
			Intl.intl("Add an Occupant");
    public static final String DRAW_OCCUPANT_GROUP =
            Intl.intl("Add Occupants to a Rectangle");
	public static final String DRAW_MEASURE_REGION = 
            Intl.intl("Add Measurement Region");
	public static final String DRAW_OCCUPANT_SOURCE =
			Intl.intl("Add Occupant Source");
	/**
	 * Like every other label here, these two are fixed when the class is initialised.
	 */
	public static final String EXTRACT_ROOM = Intl.intl("Extract");
	public static final String MEASURE = Intl.intl("Measure");
}
