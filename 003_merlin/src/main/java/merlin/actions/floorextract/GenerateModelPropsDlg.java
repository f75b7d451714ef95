/*
 * Dialog for editing the settings used to generate a model from imported geometry: walking-surface
 * limits, gap closing, small-room removal, and door and stair generation. The constructor creates
 * the controls with unit filters, lays them out in two titled sections, and links each checkbox to
 * the fields it governs. load and save both go through processProps, which pairs each control with
 * a GenerateModelFromBIM property key, so a new setting added there once is both read and written.
 * "Load Defaults" loads an empty PropertySet, so each control takes whatever that set returns for
 * an unset key.
 */
package merlin.actions.floorextract;

import java.awt.Component;
import java.awt.Window;
import java.util.function.BiConsumer;
import java.util.function.BiFunction;

import javax.swing.JButton;
import javax.swing.JComponent;

import merlin.Intl;
import merlin.data.ImportType;
import merlin.gui.MerlinValueFields;

import org.jscience.physics.units.SI;

import melvotra.gui.ComponentGroup2;
import melvotra.gui.GridBagHelper;
import melvotra.gui.ValueField;
import melvotra.gui.guiCheckBox;
import melvotra.gui.guiDialog;
import melvotra.gui.guiLabel;
import melvotra.gui.guiUtil;
import melvotra.units.UnitDouble;
import melvotra.units.UnitDoubleVR;
import melvotra.util.IPropertySet;
import melvotra.util.PropertySet;

public class GenerateModelPropsDlg extends guiDialog {
	
	private final guiCheckBox d_nameFromImportedGeom;
	private final ValueField<UnitDouble> d_maxSlope;
	private final ValueField<UnitDouble> d_maxHeadHeight;
	private final ValueField<UnitDouble> d_maxStairRiser;
	private final ValueField<UnitDouble> d_maxStairTreadGap;
	private final guiCheckBox d_closeGaps;
	private final ValueField<UnitDouble> d_gapTolerance;
	private final guiCheckBox d_delSmallRooms;
	private final ValueField<UnitDouble> d_minRoomArea;
	private final guiCheckBox d_delRoomsInSolids;
	private final guiCheckBox d_topsOfSolids;
	private final guiCheckBox d_extractDoors;
	private final guiCheckBox d_extractStairs;
	private final ValueField<UnitDouble> d_minStairWidth;

	public GenerateModelPropsDlg(Window parent) {
		super(parent, Intl.intl("Generate Settings"), 9);
		
		// Small helper that builds a label with a tooltip, used for every labelled value field.
		BiFunction<String, String, guiLabel> lbl = (name, tt) -> {
			guiLabel label = new guiLabel(name);
			label.setToolTipText(tt);
			return label;
		};
		
		d_nameFromImportedGeom = new guiCheckBox(Intl.intl("Use imported names"));
		d_nameFromImportedGeom.setToolTipText(
			Intl.intl("Sets the names of resulting objects to the names of the imported objects from which they derived.")
		);
		
		guiLabel slopeLbl = lbl.apply(Intl.intl("Max slope:"), 
				Intl.intl("Maximum traversable slope of 3D geometry."));
		d_maxSlope = MerlinValueFields.udFld(7);
		// The filter restricts the field to values above zero radians. The boolean passed to
		// UnitDoubleVR.above varies by field: true here and for tread gap, gap tolerance and room
		// area, false for head height, riser and stair width.
		d_maxSlope.setFilter(UnitDoubleVR.above(0, SI.RADIAN, true));
		
		guiLabel headHeightLbl = lbl.apply(Intl.intl("Max head height:"), 
				Intl.intl("Height at which to cut obstructions from the floor."));
		d_maxHeadHeight = MerlinValueFields.udFld(0);
		d_maxHeadHeight.setFilter(UnitDoubleVR.above(0, SI.METER, false));
		
		
		// The riser and tread-gap fields get no label here; their labels are built inline in the
		// stair rows below.
		d_maxStairRiser = MerlinValueFields.udFld(0);
		d_maxStairRiser.setFilter(UnitDoubleVR.above(0, SI.METER, false));
		
		d_maxStairTreadGap = MerlinValueFields.udFld(0);
		d_maxStairTreadGap.setFilter(UnitDoubleVR.above(0, SI.METER, true));
		
		d_delRoomsInSolids  = new guiCheckBox(Intl.intl("Exclude rooms in solids"));
		d_delRoomsInSolids.setToolTipText(Intl.intl("Whether to exclude rooms from the result that appear to be inside solid objects, such as walls."));
		
		d_topsOfSolids = new guiCheckBox(Intl.intl("Generate from tops of solids"));
		d_topsOfSolids.setToolTipText(Intl.intl("For solid floor objects, only try to generate rooms from the top faces of the objects."));
		
		
		d_closeGaps = new guiCheckBox(Intl.intl("Close gaps smaller than:"));
		d_closeGaps.setToolTipText(Intl.intl("Whether to close gaps between room boundaries that are smaller than the specified value (e.g. area behind a desk)."));
		d_gapTolerance = MerlinValueFields.udFld(0);
		d_gapTolerance.setFilter(UnitDoubleVR.above(0, SI.METER, true));
		
		d_delSmallRooms = new guiCheckBox(Intl.intl("Exclude rooms with area less than:"));
		d_delSmallRooms.setToolTipText(Intl.intl("Whether to exclude rooms with area less than the specified value."));
		d_minRoomArea = MerlinValueFields.udFld(4);
		// Area is filtered in square metres, the unit built from SI.METER.pow(2).
		d_minRoomArea.setFilter(UnitDoubleVR.above(0, SI.METER.pow(2), true));
		
		d_extractStairs = new guiCheckBox(Intl.intl("Generate stairs"));
		// The "<html>" prefix makes Swing render the <b> tags in the tooltip; the doors tooltip
		// below builds the same shape of string with format and concatenation in the opposite
		// order.
		d_extractStairs.setToolTipText(String.format("<html>" + Intl.intl("Whether to generate Pathfinder stairs from imported objects with <b>Import Type</b>, %s."), ImportType.STAIR.name));
		
		d_extractDoors = new guiCheckBox(Intl.intl("Generate doors"));
		d_extractDoors.setToolTipText("<html>" + String.format(
			Intl.intl("Whether to generate Pathfinder doors from imported objects with <b>Import Type</b>, %s."), 
			ImportType.DOOR.name
		));
		
		d_minStairWidth = MerlinValueFields.udFld(0);
		d_minStairWidth.setFilter(UnitDoubleVR.above(0, SI.METER, false));
		
		JButton defaultsBtn = new JButton(Intl.intl("Load Defaults"));
		
		// Rows are added in display order; indent and unindent nest the rows between them under
		// the preceding title.
		GridBagHelper gb = new GridBagHelper(getDialogPane());
		gb.addTitle(Intl.intl("Walking Surface"));
		gb.indent();
		gb.addRow(slopeLbl, d_maxSlope, 0);
		
		gb.addRow(headHeightLbl, d_maxHeadHeight, 0);
		gb.addRow(d_topsOfSolids, 0);
		gb.addRow(d_delRoomsInSolids, 0);
		
		gb.addRow(d_closeGaps, d_gapTolerance, 0);
		gb.addRow(d_delSmallRooms, d_minRoomArea, 0);
		
		gb.unindent();
		
		gb.addTitle(Intl.intl("Components"));
		gb.indent();
		gb.addRow(d_nameFromImportedGeom, 0);
		
		gb.addRow(d_extractDoors, 0);
		
		gb.addRow(d_extractStairs, 0);
		// The extra indent and the "stair" group nest the three stair rows under the stair
		// checkbox; endGroup returns them as one group so they can be linked to that checkbox.
		gb.indent();
		gb.beginGroup("stair");
		gb.addRow(
			lbl.apply(Intl.intl("Max vertical step distance:"), 
				Intl.intl("The maximum distance between one step and the next above or below.")),
				d_maxStairRiser
		);
		gb.addRow(
			lbl.apply(Intl.intl("Max horizontal step distance:"), 
				Intl.intl("The maximum horizontal distance between the end of one step and the beginning of another.")),
			d_maxStairTreadGap
		);
		gb.addRow(lbl.apply(Intl.intl("Min stair width:"), 
			Intl.intl("The minimum width of resulting stairs.")), 
			
			d_minStairWidth
		);
		ComponentGroup2<Component> stairGroup = gb.endGroup();
		gb.finalizeRows();
		
		// An empty PropertySet makes every control show the value that set returns for a property
		// it does not hold.
		defaultsBtn.addActionListener(e -> load(new PropertySet()));
		
		JButton ok = getButton(1);
		ok.setText(Intl.intl("Generate"));
		// Clearing the preferred size lets getPreferredSize recompute it for the new "Generate"
		// text, and setting that result fixes the button at the new size.
		ok.setPreferredSize(null);
		ok.setPreferredSize(ok.getPreferredSize());
		setButtons(new JComponent[] { defaultsBtn, ok, getButton(8) });

		// Ties each checkbox to the field or stair group it governs through guiUtil.link.
		guiUtil.link(d_closeGaps, d_gapTolerance);
		guiUtil.link(d_delSmallRooms, d_minRoomArea);
		guiUtil.link(d_extractStairs, stairGroup);
	}
	
	public void load(IPropertySet props) {
		// Each typed Prop yields a Boolean for checkboxes and a UnitDouble for value fields, so
		// the two lambdas need no casts.
		processProps(
			(prop, cb) -> cb.setSelected(props.get(prop)),
			(prop, fld) -> fld.setValue(props.get(prop))
		);
	}
	public void save(IPropertySet props) {
		// Writes the current state of every control back under the same keys that load reads.
		processProps(
			(prop, cb) -> props.set(prop, cb.isSelected()),
			(prop, fld) -> props.set(prop, fld.getValue())
		);
	}
	/**
	 * The single list of control-to-key pairs used by both load and save; b handles checkbox
	 * properties and ud handles unit-value properties, in the order listed.
	 */
	private void processProps(BiConsumer<IPropertySet.Prop<Boolean>, guiCheckBox> b, BiConsumer<IPropertySet.Prop<UnitDouble>, ValueField<UnitDouble>> ud) {
		b.accept(GenerateModelFromBIM.NAME_FROM_IMPORTED_GEOM, d_nameFromImportedGeom);
		ud.accept(GenerateModelFromBIM.MAX_SLOPE, d_maxSlope);
		ud.accept(GenerateModelFromBIM.HEAD_HEIGHT, d_maxHeadHeight);
		b.accept(GenerateModelFromBIM.EXTRACT_ONLY_TOPS_OF_SOLIDS, d_topsOfSolids);
		b.accept(GenerateModelFromBIM.DEL_ROOMS_IN_SOLIDS, d_delRoomsInSolids);
		b.accept(GenerateModelFromBIM.CLOSE_GAPS, d_closeGaps);
		ud.accept(GenerateModelFromBIM.CLOSE_GAP_TOLERANCE, d_gapTolerance);
		b.accept(GenerateModelFromBIM.DEL_SMALL_ROOMS, d_delSmallRooms);
		ud.accept(GenerateModelFromBIM.MIN_ROOM_AREA, d_minRoomArea);

		b.accept(GenerateModelFromBIM.EXTRACT_DOORS, d_extractDoors);
		b.accept(GenerateModelFromBIM.EXTRACT_STAIRS, d_extractStairs);
		ud.accept(GenerateModelFromBIM.MAX_STAIR_RISER, d_maxStairRiser);
		ud.accept(GenerateModelFromBIM.MAX_STAIR_TREAD_GAP, d_maxStairTreadGap);
		// The minimum stair width field is stored under the MIN_COMP_WIDTH key rather than a
		// stair-named key.
		ud.accept(GenerateModelFromBIM.MIN_COMP_WIDTH, d_minStairWidth);
	}
}
