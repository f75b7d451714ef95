/*
 * Edits one VehicleShape. Fields at the top hold its description, height, 3D model, animation type
 * and occupant offset. Below them, three point tables hold the outline polygon, the pivot and the
 * positions of attached occupants, and an interactive 2D canvas mirrors all three. Table-model
 * listeners push each table change into the canvas and rerun the geometric checks, which write the
 * error label that validateData later reads. Canvas mouse actions write back into the tables, and
 * a local bounded undo/redo snapshots the three tables before each canvas edit. init/initData load
 * a shape under a read lock, while commit writes everything back inside an undoable operation
 * under a write lock and refreshes the agents that use the shape.
 */
package merlin.gui;

import java.awt.BasicStroke;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridBagLayout;
import java.awt.Point;
import java.awt.Polygon;
import java.awt.RenderingHints;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseWheelEvent;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.PriorityQueue;
import java.util.function.BiFunction;
import java.util.function.Supplier;

import javax.swing.BorderFactory;
import javax.swing.DefaultListCellRenderer;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JList;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPopupMenu;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.vecmath.Point2d;
import javax.vecmath.Point3d;
import javax.vecmath.Point3i;

import merlin.Intl;
import merlin.MerlinApp;
import merlin.actions.AMerlinOp;
import melvotra.util.BoundedStack;
import merlin.actions.UIHook;
import merlin.actions.Undo;
import merlin.data.IRestorable;
import merlin.data.MerlinData;
import merlin.data.MerlinSelectionModel;
import merlin.data.egress.agents.EgressAgent;
import merlin.data.egress.agents.IAvatar;
import merlin.data.egress.agents.OccProfile;
import merlin.data.egress.agents.ResourceAvatar;
import merlin.data.egress.agents.VehicleShape;
import merlin.geom.Geometry;

import org.jscience.physics.units.SI;
import org.jscience.physics.units.Unit;

import melvotra.geometry.Inter3D;
import melvotra.geometry.Util3D;
import melvotra.gui.GridBagHelper;
import melvotra.gui.IEditor;
import melvotra.gui.ValueField;
import melvotra.gui.guiCheckBox;
import melvotra.gui.guiComboBox;
import melvotra.gui.guiIntField;
import melvotra.gui.guiLabel;
import melvotra.gui.guiPanel;
import melvotra.gui.guiSeparator;
import melvotra.gui.guiTextField;
import melvotra.units.UnitDouble;
import melvotra.units.UnitPoint3D;
import melvotra.util.Global;
import melvotra.util.Pair;
import melvotra.util.Property;
import melvotra.util.stat.IUrn;
import melvotra.util.stat.Urn;

/**
 * Editor panel for vehicle shapes.
 */
public class VehicleShapesPanel extends guiPanel implements IEditor<VehicleShape> {

    /**
     * Largest allowed distance from an attached occupant position to the nearest outline edge.
     * checkForErrors converts it to Geometry.LENGTH_UNIT before comparing, so the check does not
     * depend on the user's display units.
     */
    private static final UnitDouble MAX_NURSE_DIST = new UnitDouble(1.5, SI.METER);
    
    private String TITLE = Intl.intl("Vehicle Shapes");
    private final guiTextField d_name;
    private final guiTextField d_desc;
    private final ValueField<UnitDouble> d_height;
    /**
     * Outline editor whose rows are polygon vertices in model coordinates. Its table model drives
     * the canvas drawing, the error checks and the area and occupant-count fields.
     */
    private final PolygonEditor d_vehicleShapeEditor;
    /**
     * Rows are attached occupant positions. checkForErrors requires each to lie outside the
     * outline and no farther than MAX_NURSE_DIST from its nearest edge.
     */
    private final PolygonEditor d_attachedAgentsSpotsEditor;
    /**
     * Only row 0 of this editor is ever read or written, and it is treated as the pivot.
     */
    private final PointListEditor d_pivotEditor;
    private final guiCheckBox d_allowSideways;
    private final guiComboBox<VehicleShape.AnimType> d_animType;
    private final AvatarEditor d_model;
    private final ValueField<UnitDouble> d_offsetx;
    private final ValueField<UnitDouble> d_offsety;
    private final ValueField<UnitDouble> d_offsetz;
    /**
     * Interactive view that draws the current table contents and turns mouse edits into table
     * edits.
     */
    private final VehicleShape2DViewCanvas d_vehicleShapeView;
    /**
     * Holds the current error message. A null text means no error, and validateData relies on
     * exactly that test.
     */
    private final guiLabel d_errorLbl;
    private final ImageIcon d_warnIcon;
    /**
     * Recreated in every initData call so that undo history never carries over from one shape to
     * another.
     */
    private VehicleShapeUndo d_undo;
    private JButton d_undoBtn;
    private JButton d_redoBtn;
    /**
     * Icons for the canvas undo and redo buttons, created in createBtnsPnl.
     */
    public final Icon ICON_UNDO = UIHook.loadIcon("melvotra/gui/graphics/Undo16.gif");
    public final Icon ICON_REDO = UIHook.loadIcon("melvotra/gui/graphics/Redo16.gif");
    /**
     * Read-only display filled by refreshAreaAndOccCount from the outline points.
     */
    private MerlinUDF d_areaField;
    /**
     * Read-only display of the rounded occupant count that refreshAreaAndOccCount derives from the
     * outline area.
     */
    private guiIntField d_corrOccField;

    /**
     * Builds three grids: topPnl for the property fields, an editors column for the point tables
     * and derived fields, and a column for the canvas. The error label takes the last row. The
     * sideways checkbox is always created and always committed, but it is only placed on screen
     * when the simulation parameter enables it.
     */
    public VehicleShapesPanel(MerlinData md) {
        setLayout(new GridBagLayout());

        d_name = new guiTextField();
        d_name.setEditable(false);
        d_desc = new guiTextField();
        d_desc.getDocument().addDocumentListener(d_comm);
        d_height = MerlinValueFields.udFld(0);
        // Makes three identical narrow offset fields, each starting at zero.
        Supplier<ValueField<UnitDouble>> offsetFld = () -> {
            ValueField<UnitDouble> fld = MerlinValueFields.udFld(0);
            fld.setColumns(6);
            return fld;
        };
        d_offsetx = offsetFld.get();
        d_offsety = offsetFld.get();
        d_offsetz = offsetFld.get();
        d_allowSideways = new guiCheckBox(Intl.intl("Allow sideways movement"));
        d_allowSideways.setToolTipText("<html>" + Intl.intl("Whether occupants using this shape can move in a direction they<br>"
                + "are not facing in order to avoid other occupants."));
        d_animType = new guiComboBox<>(VehicleShape.AnimType.values());
        // Shows each AnimType as a translated label. Every value other than BED or WHEELCHAIR is
        // shown as "Default".
        d_animType.setRenderer(new DefaultListCellRenderer() {
            @Override
            public Component getListCellRendererComponent(JList<?> list, Object value, int index, boolean isSelected,
                    boolean cellHasFocus) {
                // The superclass call sets selection colours and font first; only the text is
                // replaced afterwards.
                super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
                String txt;
                switch ((VehicleShape.AnimType)value) {
                    case BED:
                        txt = Intl.intl("Bed"); break;
                    case WHEELCHAIR:
                        txt = Intl.intl("Wheelchair"); break;
                    default:
                        txt = Intl.intl("Default");
                }
                this.setText(txt);
                return this;
            }
        });
        d_model = new AvatarEditor(6, ResourceAvatar.Type.VEHICLE);
        // Changes to the 3D model mark the panel modified directly, because the model takes no
        // part in the table-driven listeners.
        d_model.addValueListener(e -> setModified(true));

        // Small factory for labels that carry a tooltip, used by the rows below.
        BiFunction<String, String, guiLabel> lbl = (String desc, String tt) -> {
            guiLabel label = new guiLabel(desc);
            label.setToolTipText(tt);
            return label;
        };

        guiPanel topPnl = new guiPanel(new GridBagLayout());
        GridBagHelper gb = new GridBagHelper(topPnl);
        gb.addRow(new Object[] { Intl.intl("Name:"), d_name, 1.0, GridBagHelper.REMAINING });
        gb.addRow(new Object[] { Intl.intl("Description:"), d_desc, 1.0, GridBagHelper.REMAINING });
        gb.addRow(new Object[] { lbl.apply(Intl.intl("Height:"),
                Intl.intl("The height of the collision volume for the shape")), d_height, 1.0, GridBagHelper.REMAINING });
        gb.addRow(new Object[] { 
                lbl.apply(Intl.intl("3d Model:"), "<html>" + Intl.intl("The 3d model that represents the shape. This is shown in addition to<br>"
                        + "the 3d model of the occupant using the shape.")),
                d_model, 1.0, 0 });
        gb.addRow(new Object[] {
                lbl.apply(Intl.intl("Occupant Animation:"),
                        Intl.intl("The animation applied to occupants using the shape.")), d_animType, 0.0, 0 });
        gb.addRow(new Object[] { lbl.apply(Intl.intl("Occupant Offset:"),
                Intl.intl("The offset for the occupant's 3d model so it lines up with the shape's 3d model.")),
                Intl.intl("X:"), d_offsetx, Intl.intl("Y:"), d_offsety, Intl.intl("Z:"), d_offsetz, 0 });
        // Hidden unless the simulation parameters enable lateral vehicle movement. In that case
        // the stored value is still loaded and saved unchanged.
        if (md.simParams.enableVehicleLateralMovementVis) {
            gb.addRow(new Object[] { d_allowSideways, 1.0, GridBagHelper.REMAINING });
        }

        d_vehicleShapeView = new VehicleShape2DViewCanvas();
        d_vehicleShapeEditor = new PolygonEditor(false, 14, true);
        d_attachedAgentsSpotsEditor = new PolygonEditor(false, 2, false);
        d_pivotEditor = new PointListEditor(false, false, 0, false);
        // A fixed preferred width with a zero minimum height lets the layout squeeze this
        // single-row table vertically without making it narrower.
        d_pivotEditor.setPreferredSize(new Dimension(223, 43));
        d_pivotEditor.setMinimumSize(new Dimension(223, 0));
        
        d_areaField = new MerlinUDF(4);
        d_areaField.setEditable(false);
        String areaToolTip = Intl.intl("The area of the vehicle shape (not including attached occupants)");
        d_areaField.setToolTipText(areaToolTip);
        guiLabel areaLbl = new guiLabel(Intl.intl("Shape Area:"));
        areaLbl.setToolTipText(areaToolTip);
        
        d_corrOccField = new guiIntField();
        d_corrOccField.setEditable(false);
        String corrOccToolTip = Intl.intl("The number of occupants corresponding to the shape area (not including attached occupants)");
        d_corrOccField.setToolTipText(corrOccToolTip);
        guiLabel corrOccLbl = new guiLabel(Intl.intl("Corresponding occupant count:"));
        corrOccLbl.setToolTipText(corrOccToolTip);

        // Listeners are attached only after all three editors and the canvas exist, because every
        // callback touches the canvas and the other editors.
        addTableChangedListeners();
        addSelectionListeners();
        guiPanel vehicle2dViewPnl = new guiPanel(new GridBagLayout());
        gb = new GridBagHelper(vehicle2dViewPnl);
        // The canvas gets weight on both axes, so it absorbs any extra space in its column.
        gb.addIdentRow(new Object[] { d_vehicleShapeView, new double[] { 1, 1 }, GridBagHelper.REMAINING });
        vehicle2dViewPnl.setBorder(BorderFactory.createEmptyBorder(0, 12, 0, 0));

        guiPanel editors = new guiPanel(new GridBagLayout());
        gb = new GridBagHelper(editors);
        gb.addRow(new Object[] { Intl.intl("Points:"),  new double[] {0, 0}, GridBagHelper.REMAINING});
        gb.addIdentRow(new Object[] { d_vehicleShapeEditor, new double[] { 1, 1 }, GridBagHelper.REMAINING });
        gb.addRow(new Object[] { Intl.intl("Pivot:"), 1.0, GridBagHelper.REMAINING });
        gb.addIdentRow(new Object[] { d_pivotEditor, new double[] { 0, 0 }, GridBagHelper.REMAINING });
        gb.addRow(new Object[] { Intl.intl("Positions of attached occupants:"), 1.0, GridBagHelper.REMAINING });
        gb.addIdentRow(new Object[] { d_attachedAgentsSpotsEditor, new double[] { 1, 1 }, GridBagHelper.REMAINING });
        
        // The derived fields sit below the tables and do not stretch.
        gb.addRow(new Object[] { areaLbl, d_areaField, new double[] { 0, 0 }, GridBagHelper.REMAINING });
        gb.addRow(new Object[] { corrOccLbl, d_corrOccField, new double[] { 0, 0 }, GridBagHelper.REMAINING });

        gb = new GridBagHelper(this);
        gb.addRow(new Object[] { topPnl, 1.0, GridBagHelper.REMAINING });
        gb.addFilledRow(new guiSeparator());
        // The editors column takes only vertical weight, while the canvas column takes both, so
        // horizontal growth goes to the canvas.
        gb.addCol(editors, new Object[] { new double[] { 0, 1 } });
        gb.addCol(vehicle2dViewPnl, new Object[] { new double[] { 1, 1 }, GridBagHelper.REMAINING });

        d_errorLbl = new guiLabel();
        // The fixed preferred size reserves room for the error row even while the message is
        // empty.
        d_errorLbl.setPreferredSize(new Dimension(500, 15));
        d_errorLbl.setForeground(Color.red);
        d_warnIcon = guiUtil.loadMerlinIcon("warn16.gif");
        gb.nextRow();
        gb.addRow(new Object[] { d_errorLbl, GridBagHelper.REMAINING });

        // Fixes the minimum size at the value computed from the layout just built.
        setMinimumSize(getMinimumSize());
    }

    /**
     * Each listener first pushes the edited table into the canvas and then calls checkForErrors.
     * The order matters because checkForErrors reads the canvas's stored model-coordinate arrays,
     * not the tables.
     */
    private void addTableChangedListeners() {
        d_vehicleShapeEditor.getModel().addTableModelListener(new TableModelListener() {
            @Override
            public void tableChanged(TableModelEvent e) {
                // The snapshot goes to the canvas, which refits its zoom only while its view is
                // still the default one.
                Point3d[] points = d_vehicleShapeEditor.savePoints();
                d_vehicleShapeView.setVehicleShape(points);
                checkForErrors(d_vehicleShapeView.d_shapePointsOrig, d_vehicleShapeView.d_attachedPositionsOrig,
                        d_vehicleShapeView.d_pivotOrig);
                // Only outline changes refresh area and count, because attached positions and the
                // pivot do not affect them.
                refreshAreaAndOccCount();
            }
        });

        d_attachedAgentsSpotsEditor.getModel().addTableModelListener(new TableModelListener() {
            @Override
            public void tableChanged(TableModelEvent e) {
                d_vehicleShapeView.setAttachedPositions(d_attachedAgentsSpotsEditor.savePoints());
                checkForErrors(d_vehicleShapeView.d_shapePointsOrig, d_vehicleShapeView.d_attachedPositionsOrig,
                        d_vehicleShapeView.d_pivotOrig);
            }
        });

        d_pivotEditor.getModel().addTableModelListener(new TableModelListener() {
            @Override
            public void tableChanged(TableModelEvent e) {
                List<Point3d> newPivot = d_pivotEditor.save();
                // An empty or null pivot table is ignored, so the canvas keeps the last pivot it
                // was given.
                if (newPivot == null || newPivot.isEmpty()) {
                    return;
                }
                d_vehicleShapeView.setPivot(newPivot.get(0));
                checkForErrors(d_vehicleShapeView.d_shapePointsOrig, d_vehicleShapeView.d_attachedPositionsOrig,
                        d_vehicleShapeView.d_pivotOrig);
            }
        });
    }

    /**
     * Keeps one highlighted point across both tables and the canvas. A single-row selection in one
     * table highlights the matching canvas point and clears the other table's selection. A
     * multi-row selection removes the canvas highlight, and an empty selection leaves the canvas
     * untouched.
     */
    private void addSelectionListeners() {
        d_vehicleShapeEditor.getSelectionModel().addListSelectionListener(new ListSelectionListener() {
            @Override
            public void valueChanged(ListSelectionEvent e) {
                int[] selectedRows = d_vehicleShapeEditor.getSelectedRows();
                if (selectedRows.length == 1) {
                    d_vehicleShapeView.setSelectedPoint(selectedRows[0], true);
                    d_attachedAgentsSpotsEditor.clearSelection();
                }
                else if (selectedRows.length > 1) {
                    d_vehicleShapeView.clearSelection();
                }
            }
        });
        d_attachedAgentsSpotsEditor.getSelectionModel().addListSelectionListener(new ListSelectionListener() {
            @Override
            public void valueChanged(ListSelectionEvent e) {
                int[] selectedRows = d_attachedAgentsSpotsEditor.getSelectedRows();
                if (selectedRows.length == 1) {
                    d_vehicleShapeView.setSelectedPoint(selectedRows[0], false);
                    d_vehicleShapeEditor.clearSelection();
                }
                else if (selectedRows.length > 1) {
                    d_vehicleShapeView.clearSelection();
                }
            }
        });
    }

    /**
     * Runs the checks in a fixed order. Invalid table data sets a message but does not stop. Fewer
     * than three vertices, a non-convex outline or an outline without the origin each stop at
     * once. Each attached position is then tested for lying inside the outline (stops) and for
     * being too far away (keeps looping). Every error() call overwrites the previous message, so
     * the label shows the last one set: invalid data together with two vertices shows "not a
     * polygon".
     */
    private void checkForErrors(Point3d[] shapePoints, Point3d[] attachedPositions, Point2d pivot) {
        // Clearing first means a problem that has been corrected stops being reported.
        error(null);
        // A null outline means nothing has been loaded yet, so no error is shown.
        if (shapePoints == null) {
            return;
        }
        if (!d_vehicleShapeEditor.validateData(false, false)
                || !d_attachedAgentsSpotsEditor.getPointListEditor().validateData(false, false)) {
            error(Intl.intl("Invalid data"));
        }
        // Two points or fewer cannot enclose an area. For example, a triangle of three points
        // passes this test.
        if (shapePoints.length <= 2) {
            error(Intl.intl("Vehicle shape is not a polygon"));
            return;
        }
        // Convexity is tested with a tolerance of 1e-6, so nearly collinear vertices are not
        // reported as non-convex.
        if (!Util3D.isConvex(1e-6, shapePoints)) {
            error(Intl.intl("Vehicle shape is non-convex"));
            return;
        }
        // The outline must enclose the model origin (0,0,0), which is also the point the canvas
        // centres on by default.
        if (!Inter3D.pointInPoly(0, new Point3d(0, 0, 0), shapePoints)) {
            error(Intl.intl("Vehicle shape does not contain the origin"));
            return;
        }
        // With no attached positions, the outline checks above are the only ones that apply.
        if (attachedPositions == null || attachedPositions.length == 0) {
            return;
        }
        for (int i = 0; i < attachedPositions.length; i++) {
            if (Inter3D.pointInPoly(0, attachedPositions[i], shapePoints)) {
                error(Intl.intl("Some assisting occupants are intersecting with the vehicle shape"));
                return;
            }
            // v1 of the pair is the distance to the nearest edge; v2, the edge index, is not
            // needed here.
            double dist = (double) findClosestEdge(shapePoints, attachedPositions[i]).v1;
            // With Geometry.LENGTH_UNIT in metres, a position exactly 1.5 from its nearest edge
            // passes and one at 1.51 fails. The loop continues, so this message can be overwritten
            // by a later intersecting position.
            if (dist > MAX_NURSE_DIST.get(Geometry.LENGTH_UNIT)) {
                error(Intl.intl("Some assisting occupants are too far away from the vehicle"));
            }
        }
    }

    /**
     * A null or empty message removes the warning icon. The text is stored as given, and
     * validateData treats only null text as "no error".
     */
    private void error(String msg) {
        if (msg == null || msg.isEmpty()) {
            d_errorLbl.setIcon(null);
        } else {
            d_errorLbl.setIcon(d_warnIcon);
        }
        d_errorLbl.setText(msg);
    }

    /**
     * Loads the name and description under a read lock, then hands everything else to initData and
     * clears the modified flag. With a null shape, the name and description keep their previous
     * text.
     */
    @Override
    public void init(VehicleShape dataObj) {
        if (dataObj != null) {
            MerlinData md = MerlinApp.getApp().getData();
            md.beginRead();
            try {
                d_name.setText(dataObj.getProperty(VehicleShape.PROP_NAME));
                d_desc.setText(dataObj.getProperty(VehicleShape.PROP_DESC));
            } finally {
                md.endRead();
            }
        }
        // initData takes its own read lock, which happens only after the lock above has been
        // released.
        initData(dataObj);
        setModified(false);
    }

    /**
     * Loads every editable property and rebuilds the canvas, the undo history and the derived
     * fields, all inside one read lock. The tables are loaded first, and their listeners already
     * update the canvas; the canvas is then reset and given the saved points explicitly, so its
     * zoom fits the new data.
     */
    public void initData(VehicleShape dataObj) {
        if (dataObj != null) {
            MerlinData md = MerlinApp.getApp().getData();
            md.beginRead();
            try {
                d_height.setValue(dataObj.getProperty(VehicleShape.PROP_HEIGHT));
                d_allowSideways.setSelected(dataObj.getProperty(VehicleShape.PROP_ALLOW_LATERAL));
                d_animType.setSelectedItem(dataObj.getProperty(VehicleShape.PROP_ANIM_TYPE));

                IAvatar model = dataObj.getProperty(VehicleShape.PROP_MODEL);
                // AvatarEditor takes a Property wrapping an urn, so the single model is wrapped
                // here. commit later unwraps it by taking the first unique avatar.
                IUrn<IAvatar> modelUrn = new Urn<>(model);
                d_model.setValue(Property.of(modelUrn));

                d_vehicleShapeEditor.load(dataObj.getProperty(VehicleShape.PROP_POINTS));
                d_attachedAgentsSpotsEditor.load(dataObj.getProperty(VehicleShape.PROP_ATTACHED_AGENTS_POSITIONS));
                // The pivot is stored in row 0 of the single-row editor.
                d_pivotEditor.setPoint(dataObj.getProperty(VehicleShape.PROP_PIVOT), 0);

                // Resetting pan, zoom and selection first restores the default view.
                // setVehicleShape refits the zoom only in that view.
                d_vehicleShapeView.clearAll(true);
                d_vehicleShapeView.setVehicleShape(d_vehicleShapeEditor.savePoints());
                d_vehicleShapeView.setAttachedPositions(d_attachedAgentsSpotsEditor.savePoints());

                UnitPoint3D offset = dataObj.getProperty(VehicleShape.PROP_OCCAVATAR_OFFSET);
                d_offsetx.setValue(offset.xu());
                d_offsety.setValue(offset.yu());
                d_offsetz.setValue(offset.zu());
                // A fresh undo history starts for the newly loaded shape, and refreshButtons then
                // disables both buttons.
                d_undo = new VehicleShapeUndo();
                d_undo.refreshButtons();
                refreshAreaAndOccCount();
            } finally {
                md.endRead();
            }
        }
        // Cleared after all loading, so the state just loaded counts as the unmodified baseline.
        setModified(false);
    }

    /**
     * Wraps all writes in an AMerlinOp run through UIHook. It opens an undo group, takes the write
     * lock, and records a restore entry before changing any property. Returns the same object it
     * was given and clears the modified flag; with a null shape it writes nothing.
     */
    @Override
    public VehicleShape commit(VehicleShape dataObj) {
        if (dataObj != null) {
            AMerlinOp op = new AMerlinOp() {
                @Override
                public void run(MerlinApp app, MerlinData md) {
                    Undo.begin(Intl.intl("Edit Vehicle Shape"));
                    md.beginWrite();
                    try {
                        // The snapshot must be taken before any setProperty call, or undo would
                        // restore the edited state instead of the original.
                        insertUndoOp(md, dataObj);
                        dataObj.setProperty(VehicleShape.PROP_DESC, d_desc.getText());
                        dataObj.setProperty(VehicleShape.PROP_HEIGHT, d_height.getValue());
                        dataObj.setProperty(VehicleShape.PROP_ALLOW_LATERAL, d_allowSideways.isSelected());
                        dataObj.setProperty(VehicleShape.PROP_ANIM_TYPE, d_animType.getSelectedItem());
                        IAvatar model = null;
                        List<IAvatar> avatars = new ArrayList<>();
                        // getUnique fills the list with the avatars behind the urn, and only the
                        // first is stored as the shape's model.
                        d_model.getValue().get().getUnique(avatars);
                        assert !avatars.isEmpty();
                        model = avatars.get(0);
                        dataObj.setProperty(VehicleShape.PROP_MODEL, model);
                        
                        UnitDouble x = (UnitDouble)d_offsetx.getValue();
                        UnitDouble y = (UnitDouble)d_offsety.getValue();
                        UnitDouble z = (UnitDouble)d_offsetz.getValue();
                        dataObj.setProperty(VehicleShape.PROP_OCCAVATAR_OFFSET, new UnitPoint3D(x, y, z));
                        // The outline is stored through savePolygon, the attached positions as a
                        // plain point array, and the pivot as row 0 of its editor.
                        dataObj.setProperty(VehicleShape.PROP_POINTS, d_vehicleShapeEditor.savePolygon());
                        dataObj.setProperty(VehicleShape.PROP_ATTACHED_AGENTS_POSITIONS, d_attachedAgentsSpotsEditor.savePoints());
                        dataObj.setProperty(VehicleShape.PROP_PIVOT, d_pivotEditor.save().get(0));
                        // Agents are refreshed only after every property is set, so updateProps
                        // reads the new values.
                        updateAgents(getAgentsUsing(md, dataObj));
                    } finally {
                        // Both calls sit in finally, so the undo group is closed and the lock
                        // released even when a setter throws.
                        Undo.end(MerlinApp.getApp().getData());
                        md.endWrite();
                    }
                }
            };
            UIHook.run(this, "VehicleShapesPanel.commit", op, 2);
        }
        setModified(false);
        return dataObj;
    }

    /**
     * Records the shape's restore object, its current selection state and the agents using it
     * right now. An undo can then restore the shape and refresh that same set of agents.
     */
    private static void insertUndoOp(MerlinData md, VehicleShape shape) {
        Collection<EgressAgent> agents = getAgentsUsing(md, shape);
        Op op = new Op(shape, shape.getRestoreObj(), md.selection.isSelected(shape), agents);
        Undo.insertEntry(md, op);
    }
    
    /**
     * Makes each agent re-read its properties after its vehicle shape has changed.
     */
    private static void updateAgents(Collection<EgressAgent> agents) {
        for (EgressAgent agent : agents) {
            agent.updateProps();
        }
    }

    /**
     * Restore operation that also refreshes dependent agents. perform applies the base restore and
     * refreshes the agents, then wraps the returned inverse in a new Op with the same agent
     * collection, so redoing refreshes them as well.
     */
    public static class Op extends Undo.RestoreOp {
        private Collection<EgressAgent> d_agentsUsing;
        public Op(IRestorable shape, Object restoreObj, boolean selected, Collection<EgressAgent> agentsUsing) {
            super(shape, restoreObj, selected);
            d_agentsUsing = agentsUsing;
        }

        @Override
        public Undo.RestoreOp perform(MerlinSelectionModel sel) {
            Undo.RestoreOp op = super.perform(sel);
            updateAgents(d_agentsUsing);
            return new Op(op.getObj(), op.getMomento(), op.getSelect(), d_agentsUsing);
        }

        @Override
        public String toString() {
            return "vehicle shape undo op";
        }
    }

    /**
     * Scans every EgressAgent nested anywhere under md.agents and keeps those whose profile refers
     * to this exact shape instance (compared with ==). Returns an empty list when none do.
     */
    private static Collection<EgressAgent> getAgentsUsing(MerlinData md, VehicleShape shape) {
        List<EgressAgent> agents = new ArrayList<>();
        for (EgressAgent agent : md.agents.getDeepMembers(EgressAgent.class)) {
            if (agent.getProfile().getProperty(OccProfile.PROP_VEHICLE_SHAPE) == shape) {
                agents.add(agent);
            }
        }
        return agents;
    }
    
    @Override
    public guiPanel getEditorPanel() {
        return this;
    }

    /**
     * Runs the base validation first. It then passes when the error label text is null; otherwise
     * it shows the current message in an error dialog and fails.
     */
    @Override
    public boolean validateData(boolean showWarn, boolean allowModify) {
        if (!super.validateData(showWarn, allowModify)) {
            return false;
        }
        if (d_errorLbl.getText() == null) {
            return true;
        }
        JOptionPane.showMessageDialog(this, d_errorLbl.getText(), Intl.intl("Invalid data"),
                JOptionPane.ERROR_MESSAGE);
        return false;
    }
    
    /**
     * Treats the vertices as a closed polygon: edge i runs from vertex i to vertex i+1, and the
     * last edge wraps to vertex 0. Returns the smallest point-to-segment distance and the index of
     * that edge's start vertex, with ties kept by the earlier edge. For the square
     * (0,0),(2,0),(2,2),(0,2) and the point (1,-1), edge 0 is at distance 1, giving (1.0, 0). An
     * empty array gives (Double.MAX_VALUE, 0).
     */
    public static Pair<Double, Integer> findClosestEdge(Point3d[] polygon, Point3d point) {
        double minDist = Double.MAX_VALUE;
        int minDistIndex = 0;
        for (int i = 0; i < polygon.length; i++) {
            int start = i;
            // The modulo makes the last vertex pair with vertex 0, closing the polygon.
            int end = (i + 1) % polygon.length;
            Point3d nearestPoint = Inter3D.nearestPointOnLineSeg(polygon[start], polygon[end], point);
            double distToSeg = nearestPoint.distance(point);
            if (distToSeg < minDist) {
                minDist = distToSeg;
                minDistIndex = i;
            }
            
        }
        return new Pair<>(minDist, minDistIndex);
    }
    
    /**
     * Computes the outline area in Geometry.AREA_UNIT and displays it in the user's area unit. The
     * count is the raw area divided by π·0.24², rounded: an area of 2.0 gives 2.0/0.1810 ≈ 11.05,
     * so 11. A null outline leaves both fields unchanged.
     */
    private void refreshAreaAndOccCount() {
        Point3d[] points = d_vehicleShapeEditor.savePoints();
        if (points != null) {
            double area = Util3D.simplePolygonArea(Arrays.asList(points));
            Unit au = MerlinApp.getApp().getUnitSystem().getArea();
            UnitDouble areaUD = UnitDouble.from(area, Geometry.AREA_UNIT, au);
            d_areaField.setValue(areaUD);
            double occArea = Math.PI * Math.pow(0.24, 2);
            int correspondingOccCount = (int)Math.round((double)area/occArea);
            d_corrOccField.setValue(correspondingOccCount);
        }
        
    }
    
    /**
     * Keeps each point set twice: the *Orig arrays in model coordinates, set from the tables, and
     * integer pixel arrays recomputed from them using d_origin and d_zoom. Model y points up and
     * screen y points down. While d_isDefaultView is true, the zoom refits to the data; panning or
     * wheel zooming turns it off until clearAll.
     */
    public class VehicleShape2DViewCanvas extends JComponent {

        private Point3i[] d_shapePoints;
        private Point3i d_pivot;
        /**
         * Pixel position of the model origin; panning moves it.
         */
        private Point2d d_origin;
        private int d_viewSizeX = 450;
        private int d_viewSizeY = 450;
        /**
         * Pixels per model length unit, set by computeZoom and by the mouse wheel.
         */
        public double d_zoom;
        private boolean d_isDefaultView = true;
        private Point3i[] d_attachedPositions;
        /**
         * Cursor position in model coordinates, shown in the bottom label; null while the cursor
         * is outside.
         */
        private Point3d d_mousePos;
        private guiPanel d_bottomPnl;
        private guiLabel d_mousePosLbl;

        private Point3d[] d_attachedPositionsOrig;
        private Point3d[] d_shapePointsOrig;
        private Point2d d_pivotOrig;

        /**
         * Point picked by a click or a table selection, drawn in yellow.
         */
        private SelectedPoint d_selectedPoint;
        /**
         * Nearest pickable point under the hovering cursor, drawn in orange except while dragging.
         */
        private SelectedPoint d_closestPoint;
        private boolean d_isDragging = false;
        /**
         * Coordinate separator that never matches the locale decimal separator. It is a comma
         * unless the locale uses a comma, in which case it is a semicolon, so "(1,5; 2,0)" stays
         * readable.
         */
        private final char d_separator;
        private final float dash1[] = { 3.0f };
        private final float dash2[] = { 1.5f };
        private final BasicStroke d_dashedStroke = new BasicStroke(1.0f, BasicStroke.CAP_BUTT,
                BasicStroke.JOIN_MITER, 10.0f, dash1, 0.0f);
        private final BasicStroke d_dottedStroke = new BasicStroke(1.0f, BasicStroke.CAP_BUTT,
                BasicStroke.JOIN_MITER, 10.0f, dash2, 0.0f);
        private final BasicStroke d_fullStroke = new BasicStroke(2.0f);
        /**
         * Pick radius in pixels used by findSelected.
         */
        private double selectDistEps = 10;

        /**
         * Sets up the mouse handling, the bottom panel with buttons and coordinate readout, and
         * initial pivot and origin at the view centre. The bottom panel's height is read before
         * layout, and componentResized later recomputes d_viewSizeY from the real sizes.
         */
        public VehicleShape2DViewCanvas() {
            setPreferredSize(new Dimension(d_viewSizeX, d_viewSizeY));
            setMinimumSize(new Dimension(d_viewSizeX, d_viewSizeY));
            VehicleMouseAdapter mouseAdapter = new VehicleMouseAdapter();
            addMouseListener(mouseAdapter);
            addMouseMotionListener(mouseAdapter);
            addMouseWheelListener(mouseAdapter);
            DecimalFormat format = (DecimalFormat) DecimalFormat.getInstance();
            DecimalFormatSymbols symbols = format.getDecimalFormatSymbols();
            char localeSep = symbols.getDecimalSeparator();
            d_separator = localeSep != ',' ? ',' : ';';
            d_bottomPnl = new guiPanel();
            d_mousePosLbl = new guiLabel("");
            setLayout(new BorderLayout());
            d_bottomPnl.add(d_mousePosLbl, BorderLayout.LINE_END);
            guiPanel btnPnl = createBtnsPnl();
            d_bottomPnl.add(btnPnl, BorderLayout.LINE_START);
            d_bottomPnl.setBorder(BorderFactory.createLineBorder(Color.gray));
            add(d_bottomPnl, BorderLayout.PAGE_END);
            setBorder(BorderFactory.createLineBorder(Color.gray));
            setVisible(true);
            d_viewSizeY = d_viewSizeY - d_bottomPnl.getSize().height;
            d_pivot = new Point3i(d_viewSizeX / 2, d_viewSizeY / 2, 0);
            d_origin = new Point2d(d_viewSizeX / 2, d_viewSizeY / 2);
            d_pivotOrig = new Point2d(0.0, 0.0);
            addComponentListener(new VehicleShape2DViewListener());
        }

        /**
         * Re-centres the origin, restores auto-fit and, if asked, drops the selection. It then
         * refits the zoom and reprojects every point.
         */
        public void clearAll(boolean clearSelection) {
            d_origin = new Point2d(d_viewSizeX / 2, d_viewSizeY / 2);
            d_isDefaultView = true;
            if (clearSelection) {
                clearSelection();
            }
            computeZoom();
            recomputePoints();
        }

        /**
         * An index beyond the matching pixel array clears the selection instead. The new
         * SelectedPoint shares the pixel point object, so later reprojection and dragging move the
         * highlight with the vertex.
         */
        public void setSelectedPoint(int index, boolean isShapePoint) {
            Point3i p = null;
            if (isShapePoint && index < d_shapePoints.length) {
                p = d_shapePoints[index];
            }
            if (!isShapePoint && index < d_attachedPositions.length) {
                p = d_attachedPositions[index];
            }
            if (p == null) {
                clearSelection();
                return;
            }
            // Distance 0 because the point was chosen from a table, not picked by the mouse.
            d_selectedPoint = new SelectedPoint(p, isShapePoint, !isShapePoint, false, 0, index);
            repaint();
        }

        /**
         * Paints in this order: white background, dashed pivot axes, dotted origin axes when the
         * pivot is moved, red pivot marker with an arrow towards +x, outline edges and vertices,
         * translucent outline fill, attached occupant circles, selection, hover point, and finally
         * the coordinate label text.
         */
        @Override
        protected void paintComponent(Graphics g) {
            Graphics2D g2 = (Graphics2D) g;
            g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            g2.setColor(Color.white);
            g2.fillRect(0, 0, d_viewSizeX, d_viewSizeY);

            float transparency = 0.15f;
            g2.setColor(Color.gray);
            g2.setStroke(d_dashedStroke);
            g2.drawLine(0, d_pivot.y, d_viewSizeX, d_pivot.y);
            g2.drawLine(d_pivot.x, 0, d_pivot.x, d_viewSizeY);

            // The origin axes are drawn only when the pivot's pixel position is more than 0.1
            // pixel from the origin; otherwise they would coincide with the pivot axes.
            if (d_origin.distance(new Point2d(d_pivot.x, d_pivot.y)) > 0.1) {
                g2.setColor(Color.gray);
                g2.setStroke(d_dottedStroke);
                g2.drawLine(0, (int) d_origin.y, d_viewSizeX, (int) d_origin.y);
                g2.drawLine((int) d_origin.x, 0, (int) d_origin.x, d_viewSizeY);
            }

            g2.setColor(Color.red);
            g2.setStroke(d_fullStroke);
            g2.drawOval(d_pivot.x - 1, d_pivot.y - 1, 2, 2);
            // A 30-pixel shaft plus a 5-pixel head, pointing along the model's +x direction from
            // the pivot.
            g2.drawLine(d_pivot.x, d_pivot.y, d_pivot.x + 30, d_pivot.y);
            Polygon tr = new Polygon();
            tr.addPoint(d_pivot.x + 35, d_pivot.y);
            tr.addPoint(d_pivot.x + 30, d_pivot.y + 4);
            tr.addPoint(d_pivot.x + 30, d_pivot.y - 4);
            g2.drawPolygon(tr);
            g2.fillPolygon(tr);

            g2.setColor(Color.black);
            // Draws edge i→i+1 and vertex i. The closing edge and the last vertex are drawn
            // separately below, so even a single-point outline shows its vertex.
            for (int i = 0; i < d_shapePoints.length - 1; i++) {
                g2.drawLine(d_shapePoints[i].x, d_shapePoints[i].y, d_shapePoints[i + 1].x, d_shapePoints[i + 1].y);
                drawPoint(g2, d_shapePoints[i].x, d_shapePoints[i].y, Color.blue);
            }

            if (d_shapePoints.length > 1) {
                g2.drawLine(d_shapePoints[d_shapePoints.length - 1].x, d_shapePoints[d_shapePoints.length - 1].y,
                        d_shapePoints[0].x, d_shapePoints[0].y);
            }
            if (d_shapePoints.length > 0) {
                drawPoint(g2, d_shapePoints[d_shapePoints.length - 1].x, d_shapePoints[d_shapePoints.length - 1].y,
                        Color.blue);
            }

            Polygon shapePol = new Polygon();
            for (int i = 0; i < d_shapePoints.length; i++) {
                shapePol.addPoint(d_shapePoints[i].x, d_shapePoints[i].y);
            }

            g2.setColor(new Color(1, 0, 0, transparency));
            g2.fillPolygon(shapePol);
            // Each attached occupant is drawn as a circle 0.5 model units across. At zoom 100,
            // occRad is 25 pixels, giving a 50-pixel diameter.
            int occRad = (int) ((0.5 * d_zoom) / 2);
            for (int i = 0; i < d_attachedPositions.length; i++) {
                g2.setColor(Color.blue);
                g2.drawOval(d_attachedPositions[i].x - occRad, d_attachedPositions[i].y - occRad, 2 * occRad,
                        2 * occRad);
                drawPoint(g2, d_attachedPositions[i].x, d_attachedPositions[i].y, Color.blue);
                g2.setColor(new Color(0, 0, 1, transparency));
                g2.fillOval(d_attachedPositions[i].x - occRad, d_attachedPositions[i].y - occRad, 2 * occRad,
                        2 * occRad);
            }

            if (d_selectedPoint != null) {
                drawPoint(g2, d_selectedPoint.d_point.x, d_selectedPoint.d_point.y, Color.yellow);
            }
            if (d_closestPoint != null && !d_isDragging) {
                drawPoint(g2, d_closestPoint.d_point.x, d_closestPoint.d_point.y, Color.orange);
            }
            if (d_mousePos != null) {
                d_mousePosLbl.setText(format(d_mousePos));
            } else {
                d_mousePosLbl.setText(" ");
            }
            // The superclass paint runs last, after all custom drawing.
            super.paintComponent(g2);
        }

        /**
         * Draws a filled dot of radius 2 pixels and restores the caller's colour.
         */
        private void drawPoint(Graphics2D g2, int x, int y, Color color) {
            Color origColor = g2.getColor();
            g2.setColor(color);
            int pointRad = 2;
            g2.drawOval(x - pointRad, y - pointRad, 2 * pointRad, 2 * pointRad);
            g2.fillOval(x - pointRad, y - pointRad, 2 * pointRad, 2 * pointRad);
            g2.setColor(origColor);
        }

        /**
         * A null array is ignored, keeping the current drawing. The zoom is refit only in the
         * default view, so a manual pan or zoom survives table edits; the selection is always
         * cleared.
         */
        public void setVehicleShape(Point3d[] shapePoints) {
            if (shapePoints == null) {
                return;
            }
            d_shapePointsOrig = shapePoints;
            if (d_isDefaultView) {
                computeZoom();
            }
            clearSelection();
            recomputePoints();
        }

        /**
         * Same handling as setVehicleShape, for attached occupant positions.
         */
        public void setAttachedPositions(Point3d[] attachedPositions) {
            if (attachedPositions == null) {
                return;
            }
            d_attachedPositionsOrig = attachedPositions;
            if (d_isDefaultView) {
                computeZoom();
            }
            clearSelection();
            recomputePoints();
        }

        /**
         * Only x and y of the pivot are kept; z is dropped.
         */
        public void setPivot(Point3d pivot) {
            d_pivotOrig = new Point2d(pivot.x, pivot.y);
            if (d_isDefaultView) {
                computeZoom();
            }
            clearSelection();
            recomputePoints();
        }

        /**
         * Reprojects every model point to pixels with the current origin and zoom. The selection
         * and hover point keep their set and index and are re-pointed at the new pixel objects, so
         * they follow pans and zooms.
         */
        private void recomputePoints() {
            if (d_shapePointsOrig != null) {
                d_shapePoints = new Point3i[d_shapePointsOrig.length];
                for (int i = 0; i < d_shapePoints.length; i++) {
                    d_shapePoints[i] = convertToGraphicsCoord(d_shapePointsOrig[i]);
                }
            }
            if (d_attachedPositionsOrig != null) {
                d_attachedPositions = new Point3i[d_attachedPositionsOrig.length];
                for (int i = 0; i < d_attachedPositionsOrig.length; i++) {
                    d_attachedPositions[i] = convertToGraphicsCoord(d_attachedPositionsOrig[i]);
                }
            }
            d_pivot = convertToGraphicsCoord(new Point3d(d_pivotOrig.x, d_pivotOrig.y, 0));
            if (d_selectedPoint != null) {
                if (d_selectedPoint.d_isSelectedPivot) {
                    // A copy, so mouseDragged updates the pivot marker and the selection point
                    // separately.
                    d_selectedPoint.d_point = new Point3i(d_pivot);
                } else {
                    // Vertex and attached-position selections share the pixel object, so moving
                    // d_selectedPoint.d_point during a drag moves the drawn point too.
                    d_selectedPoint.d_point = d_selectedPoint.d_isSelectedShapePoint ? d_shapePoints[d_selectedPoint.d_index]
                            : d_attachedPositions[d_selectedPoint.d_index];
                }
            }
            if (d_closestPoint != null) {
                if (d_closestPoint.d_isSelectedPivot) {
                    d_closestPoint.d_point = new Point3i(d_pivot);
                } else {
                    d_closestPoint.d_point = d_closestPoint.d_isSelectedShapePoint ? d_shapePoints[d_closestPoint.d_index]
                            : d_attachedPositions[d_closestPoint.d_index];
                }
            }
            repaint();
        }

        private void clearSelection() {
            d_selectedPoint = null;
            d_closestPoint = null;
            repaint();
        }

        /**
         * Fits all points, pivot included, into two thirds of the view. It takes the largest
         * absolute extent from the origin on each axis, because the default view is centred on the
         * origin, and picks the axis that limits given the aspect ratio. In a 450×450 view with
         * |x| up to 1.5 and |y| up to 0.5, 1.5 > 0.5, so maxLength is 3 and zoom is 450/4.5 = 100
         * pixels per unit.
         */
        private void computeZoom() {
            Point3d[] points = concat(concat(d_shapePointsOrig, d_attachedPositionsOrig),
                    new Point3d[] { new Point3d(d_pivotOrig.x, d_pivotOrig.y, 0.0) });
            if (points == null) {
                return;
            }
            if (points.length == 0) {
                return;
            }

            double miny = Double.MAX_VALUE;
            double minx = Double.MAX_VALUE;
            double maxy = -Double.MAX_VALUE;
            double maxx = -Double.MAX_VALUE;

            for (int i = 0; i < points.length; i++) {
                if (points[i].x < minx) {
                    minx = points[i].x;
                }
                if (points[i].x > maxx) {
                    maxx = points[i].x;
                }
                if (points[i].y < miny) {
                    miny = points[i].y;
                }
                if (points[i].y > maxy) {
                    maxy = points[i].y;
                }
            }

            double maxxDist = Math.max(Math.abs(maxx), Math.abs(minx));
            double maxyDist = Math.max(Math.abs(maxy), Math.abs(miny));

            // Refitting puts the view back into automatic mode.
            d_isDefaultView = true;
            double sizeRatio = (double) d_viewSizeX / d_viewSizeY;
            if (maxxDist > maxyDist * sizeRatio) {
                double maxLength = 2 * maxxDist;
                d_zoom = d_viewSizeX / (1.5 * maxLength);
            } else {
                double maxLength = 2 * maxyDist;
                d_zoom = d_viewSizeY / (1.5 * maxLength);
            }
        }

        /**
         * Returns the other array itself when one is null; otherwise returns a new array holding
         * first followed by second.
         */
        public Point3d[] concat(Point3d[] first, Point3d[] second) {
            if (first == null) {
                return second;
            }
            if (second == null) {
                return first;
            }
            Point3d[] result = Arrays.copyOf(first, first.length + second.length);
            System.arraycopy(second, 0, result, first.length, second.length);
            return result;
        }

        /**
         * Inverse of convertToGraphicsCoord that flips y back. With origin (225,225) and zoom 100,
         * pixel (325,125) maps to model (1.0, 1.0).
         */
        private Point3d convertToModelCoord(int coordX, int coordY) {
            return new Point3d((coordX - d_origin.x) / d_zoom, -(coordY - d_origin.y) / d_zoom, 0);
        }

        /**
         * The int casts truncate toward zero, so a model-to-pixel-to-model round trip can move a
         * point by up to one pixel's worth. Model (1.0, 1.0) maps to (325,125) with origin
         * (225,225) and zoom 100.
         */
        private Point3i convertToGraphicsCoord(Point3d point) {
            return new Point3i((int) (d_origin.x + d_zoom * point.x), (int) (d_origin.y - d_zoom * point.y), 0);
        }

        /**
         * Converts from Geometry.LENGTH_UNIT to the user's length unit, shows three decimals and
         * appends the unit name.
         */
        private String format(Point3d point) {
            Unit lu = MerlinApp.getApp().getUnitSystem().getLength();
            double x = UnitDouble.from(point.x, Geometry.LENGTH_UNIT, lu).getRawValue();
            double y = UnitDouble.from(point.y, Geometry.LENGTH_UNIT, lu).getRawValue();
            int precision = 3;
            return "(" + Global.format(x, precision) + d_separator + " " + Global.format(y, precision) + ") " + lu + " ";
        }

        /**
         * A press selects a point and records the pan anchor. A drag either moves the selected
         * point on screen only or pans the view. A release writes a dragged point into its table
         * with an undo snapshot. Popup triggers are checked on both press and release, because
         * platforms differ in which event carries them.
         */
        private class VehicleMouseAdapter extends MouseAdapter {
            private Point d_dragPoint;

            @Override
            public void mousePressed(MouseEvent e) {
                if (e.isPopupTrigger()) {
                    showMenu(e);
                } else {
                    select(e.getPoint());
                    // Anchor for panning; mouseDragged replaces it with each new position.
                    d_dragPoint = e.getPoint();
                }
            }

            /**
             * Picks the nearest point within the pick radius and mirrors it as a row selection in
             * its table. That selection fires the table listeners, which set the canvas highlight
             * again.
             */
            private void select(Point point) {
                clearSelection();
                d_selectedPoint = findSelected(point);
                if (d_selectedPoint != null) {
                    d_vehicleShapeEditor.clearSelection();
                    d_attachedAgentsSpotsEditor.clearSelection();
                    if (d_selectedPoint.d_isSelectedShapePoint) {
                        d_vehicleShapeEditor.selectRow(d_selectedPoint.d_index);
                    }
                    if (d_selectedPoint.d_isSelectedAttachedPosPoint) {
                        d_attachedAgentsSpotsEditor.selectRow(d_selectedPoint.d_index);
                    }
                }
                repaint();
            }

            /**
             * Collects every vertex, attached position and the pivot lying within selectDistEps
             * pixels. The PriorityQueue orders them by SelectedPoint.compareTo, so poll returns
             * the nearest one, or null when nothing is close enough. The pivot candidate always
             * has index 0.
             */
            private SelectedPoint findSelected(Point point) {
                PriorityQueue<SelectedPoint> closePoints = new PriorityQueue<>();
                for (int i = 0; i < d_shapePoints.length; i++) {
                    double dist = distance(d_shapePoints[i], point);
                    if (dist < selectDistEps) {
                        closePoints.add(new SelectedPoint(d_shapePoints[i], true, false, false, dist, i));
                    }
                }
                for (int i = 0; i < d_attachedPositions.length; i++) {
                    double dist = distance(d_attachedPositions[i], point);
                    if (dist < selectDistEps) {
                        closePoints.add(new SelectedPoint(d_attachedPositions[i], false, true, false, dist, i));
                    }
                }
                // A copy, so the candidate does not alias the live pivot point.
                Point3i centerP = new Point3i(d_pivot.x, d_pivot.y, 0);
                double dist = distance(centerP, point);
                if (dist < selectDistEps) {
                    closePoints.add(new SelectedPoint(centerP, false, false, true, dist, 0));
                }
                return closePoints.poll();
            }

            private double distance(Point3i point1, Point p2) {
                return Math.sqrt(Math.pow(point1.x - p2.x, 2) + Math.pow(point1.y - p2.y, 2));
            }

            /**
             * Without a drag, the release point is selected again. After a drag, the moved pixel
             * position is converted to model coordinates and written into the table that owns the
             * point.
             */
            @Override
            public void mouseReleased(MouseEvent e) {
                if (e.isPopupTrigger()) {
                    showMenu(e);
                } else {
                    if (!d_isDragging) {
                        select(e.getPoint());
                    } else {
                        if (d_selectedPoint != null) {
                            // The snapshot must be taken before setPoint, because setPoint fires
                            // the table listener that rebuilds the canvas.
                            d_undo.createUndo(Intl.intl("Move point"));
                            Point3d newPoint = convertToModelCoord(d_selectedPoint.d_point.x, d_selectedPoint.d_point.y);
                            // That listener path reaches clearSelection and nulls d_selectedPoint,
                            // so a copy is kept and restored afterwards. Its pixel position is
                            // recomputed from the model point so the highlight stays on the moved
                            // point.
                            SelectedPoint tempPoint = new SelectedPoint(d_selectedPoint);
                            if (d_selectedPoint.d_isSelectedShapePoint) {
                                d_vehicleShapeEditor.setPoint(newPoint, d_selectedPoint.d_index);
                            } else if (d_selectedPoint.d_isSelectedAttachedPosPoint) {
                                d_attachedAgentsSpotsEditor.setPoint(newPoint, d_selectedPoint.d_index);
                            } else if (d_selectedPoint.d_isSelectedPivot) {
                                d_pivotEditor.setPoint(newPoint, 0);
                            }
                            d_selectedPoint = tempPoint;
                            d_selectedPoint.d_point = convertToGraphicsCoord(newPoint);
                        }
                        d_isDragging = false;
                    }
                }
            }

            /**
             * A new menu is built for each popup, reflecting the current selection.
             */
            private void showMenu(MouseEvent e) {
                VehiclePopUpMenu menu = new VehiclePopUpMenu(e.getPoint(), d_selectedPoint);
                menu.show(e.getComponent(), e.getX(), e.getY());
            }

            /**
             * Updates the coordinate readout and the hover candidate on every move.
             */
            @Override
            public void mouseMoved(MouseEvent e) {
                d_mousePos = convertToModelCoord(e.getX(), e.getY());
                setCursor(new Cursor(Cursor.CROSSHAIR_CURSOR));
                d_closestPoint = findSelected(e.getPoint());
                repaint();
            }

            /**
             * With nothing selected, it first tries to pick a point under the cursor. If there is
             * still none, it pans by the delta since the last anchor and leaves the default view:
             * moving from (100,100) to (110,95) shifts the origin by (+10,−5). Otherwise it moves
             * the selected pixel point and marks a drag in progress.
             */
            @Override
            public void mouseDragged(MouseEvent e) {
                if (d_selectedPoint == null) {
                    select(e.getPoint());
                }
                if (d_selectedPoint == null && d_dragPoint != null) {
                    setCursor(new Cursor(Cursor.MOVE_CURSOR));
                    int xMoved = e.getX() - (int) d_dragPoint.getX();
                    int yMoved = e.getY() - (int) d_dragPoint.getY();
                    d_dragPoint = e.getPoint();
                    d_origin.x = d_origin.x + xMoved;
                    d_origin.y = d_origin.y + yMoved;
                    d_isDefaultView = false;
                    recomputePoints();
                } else if (d_selectedPoint != null) {
                    d_selectedPoint.d_point.x = e.getX();
                    d_selectedPoint.d_point.y = e.getY();
                    if (d_selectedPoint.d_isSelectedPivot) {
                        d_pivot.x = e.getX();
                        d_pivot.y = e.getY();
                    }
                    d_isDragging = true;
                }
                // Also refreshes the coordinate readout and hover state during a drag.
                mouseMoved(e);
                repaint();
                super.mouseDragged(e);
            }

            /**
             * Each notch changes the zoom by 10% of its current value; rotating by −1 takes 100 to
             * 110. The origin then moves so the model point under the cursor keeps its pixel. With
             * origin x 225 and cursor x 325, model x goes from 1.0 to 0.909, and the new origin is
             * 225 + 110·(−0.0909) ≈ 215, so 215 + 110·1.0 = 325.
             */
            @Override
            public void mouseWheelMoved(MouseWheelEvent e) {
                Point3d mouseOld = convertToModelCoord(e.getPoint().x, e.getPoint().y);
                int clickCount = e.getWheelRotation();
                double increment = (-0.1 * clickCount * d_zoom);
                d_zoom = d_zoom + increment;
                Point3d mouseNew = convertToModelCoord(e.getPoint().x, e.getPoint().y);
                Point3i moveTo = convertToGraphicsCoord(
                        new Point3d(mouseNew.x - mouseOld.x, mouseNew.y - mouseOld.y, 0.0));
                d_origin.x = moveTo.x;
                d_origin.y = moveTo.y;
                d_isDefaultView = false;
                recomputePoints();
                super.mouseWheelMoved(e);
            }

            /**
             * Clears the coordinate readout once the cursor leaves the canvas.
             */
            @Override
            public void mouseExited(MouseEvent e) {
                d_mousePos = null;
                d_mousePosLbl.setText(null);
                super.mouseExited(e);
            }
        }

        /**
         * "Delete" appears only when the press picked a vertex or an attached position, never the
         * pivot; both "add" items always appear. The click position is stored in pixels and
         * converted to model coordinates when an item is chosen.
         */
        private class VehiclePopUpMenu extends JPopupMenu {

            private JMenuItem d_addAttachedAgent;
            private JMenuItem d_addPoint;
            private JMenuItem d_deletePoint;
            private Point d_point;
            private final String addAttachedStr = Intl.intl("Add a position of an attached occupant");
            private final String deletePointStr = Intl.intl("Delete point");
            private final String addPointStr = Intl.intl("Add a point to the shape");

            public VehiclePopUpMenu(Point point, SelectedPoint selectedPoint) {
                d_point = point;
                d_addPoint = new JMenuItem(addPointStr);
                d_addAttachedAgent = new JMenuItem(addAttachedStr);
                d_deletePoint = new JMenuItem(deletePointStr);

                d_addPoint.addActionListener(new ActionListener() {
                    @Override
                    public void actionPerformed(ActionEvent e) {
                        // The snapshot is taken before the table changes, so undo restores the
                        // outline without the new point.
                        d_undo.createUndo(addPointStr);
                        Point3d point = convertToModelCoord(d_point.x, d_point.y);
                        // An empty outline has no edges, so the point simply becomes row 0.
                        if (d_shapePointsOrig.length == 0) {
                            d_vehicleShapeEditor.addPoint(point, 0);
                            return;
                        }
                        // The new vertex goes right after the start vertex of the nearest edge,
                        // splitting that edge. For the square (0,0),(2,0),(2,2),(0,2), a click
                        // near (1,−0.2) is nearest edge 0, so the point is inserted at row 1.
                        Pair<Double, Integer> closest = findClosestEdge(d_shapePointsOrig, point);
                        d_vehicleShapeEditor.addPoint(point, closest.v2 + 1);
                    }
                });

                d_addAttachedAgent.addActionListener(new ActionListener() {
                    @Override
                    public void actionPerformed(ActionEvent e) {
                        d_undo.createUndo(addAttachedStr);
                        Point3d point = convertToModelCoord(d_point.x, d_point.y);
                        d_attachedAgentsSpotsEditor.addPoint(point);
                    }
                });

                d_deletePoint.addActionListener(new ActionListener() {
                    @Override
                    public void actionPerformed(ActionEvent e) {
                        // Falls back to the hover point when nothing is selected, and does nothing
                        // when neither exists.
                        SelectedPoint toRemove = d_selectedPoint != null ? d_selectedPoint : d_closestPoint;
                        if (toRemove == null) {
                            return;
                        }
                        d_undo.createUndo(deletePointStr);
                        // A pivot entry matches neither branch below, so the pivot is never
                        // removed.
                        if (toRemove.d_isSelectedAttachedPosPoint) {
                            d_attachedAgentsSpotsEditor.removePoint(toRemove.d_index);
                        }
                        if (toRemove.d_isSelectedShapePoint) {
                            d_vehicleShapeEditor.removePoint(toRemove.d_index);
                        }
                        // Clears the canvas highlight and both table selections, so no stale index
                        // points at a shifted row.
                        clearSelection();
                        d_vehicleShapeEditor.clearSelection();
                        d_attachedAgentsSpotsEditor.clearSelection();
                    }
                });

                if (selectedPoint != null
                        && (selectedPoint.d_isSelectedShapePoint || selectedPoint.d_isSelectedAttachedPosPoint)) {
                    add(d_deletePoint);
                    addSeparator();
                }
                add(d_addAttachedAgent);
                add(d_addPoint);
            }

        }

        /**
         * Only resizes matter here. componentResized stores the new usable size, excluding the
         * bottom panel, and refits only in the default view, so a manual view is kept.
         * componentShown reuses the same handling.
         */
        public class VehicleShape2DViewListener implements ComponentListener {

            @Override
            public void componentHidden(ComponentEvent e) {
            }

            @Override
            public void componentMoved(ComponentEvent e) {
            }

            @Override
            public void componentResized(ComponentEvent e) {
                d_viewSizeX = e.getComponent().getWidth();
                d_viewSizeY = e.getComponent().getHeight() - d_bottomPnl.getSize().height;
                if (d_isDefaultView) {
                    clearAll(false);
                }
            }

            @Override
            public void componentShown(ComponentEvent e) {
                componentResized(e);
            }

        }

        /**
         * Assigns the outer d_undoBtn and d_redoBtn, so it runs from the canvas constructor before
         * any VehicleShapeUndo.refreshButtons call. The reset button calls clearAll(false), which
         * restores the fitted view but keeps the selection.
         */
        private guiPanel createBtnsPnl() {

            int btnSize = 24;
            d_undoBtn = new JButton();
            d_undoBtn.setIcon(ICON_UNDO);
            d_undoBtn.setPreferredSize(new Dimension(btnSize, btnSize));
            d_undoBtn.addActionListener(new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent e) {
                    d_undo.performUndo();
                }
            });

            d_redoBtn = new JButton();
            d_redoBtn.setIcon(ICON_REDO);
            d_redoBtn.setPreferredSize(new Dimension(btnSize, btnSize));

            d_redoBtn.addActionListener(new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent e) {
                    d_undo.performRedo();
                }
            });

            JButton resetBtn = new JButton();
            resetBtn.addActionListener(new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent e) {
                    clearAll(false);
                }
            });
            resetBtn.setIcon(melvotra.gui.guiUtil.loadTeciIcon("ZoomFit16.gif"));
            resetBtn.setPreferredSize(new Dimension(btnSize, btnSize));
            resetBtn.setToolTipText(Intl.intl("Reset View"));
            resetBtn.setFocusable(false);

            guiPanel btnPnl = new guiPanel(new FlowLayout(FlowLayout.LEFT, 1, 3));
            btnPnl.add(d_undoBtn);
            btnPnl.add(d_redoBtn);
            btnPnl.add(resetBtn);
            btnPnl.setPreferredSize(new Dimension(90, 30));
            btnPnl.setMinimumSize(btnPnl.getPreferredSize());
            return btnPnl;
        }

    }

    /**
     * Describes a pickable point: its pixel position, which set it belongs to (one flag is set),
     * its index in that set and its pixel distance from the mouse. compareTo orders by ascending
     * distance, and a non-SelectedPoint compares as equal.
     */
    public class SelectedPoint implements Comparable<Object> {

        private Point3i d_point;
        private boolean d_isSelectedShapePoint;
        private boolean d_isSelectedAttachedPosPoint;
        private double d_dist;
        private int d_index;
        private boolean d_isSelectedPivot;

        public SelectedPoint(Point3i point, boolean isSelectedShapePoint, boolean isSelectedAttachPosPoint,
                boolean isSelectedPivot, double dist, int index) {
            d_point = point;
            d_isSelectedShapePoint = isSelectedShapePoint;
            d_isSelectedAttachedPosPoint = isSelectedAttachPosPoint;
            d_isSelectedPivot = isSelectedPivot;
            d_dist = dist;
            d_index = index;
        }

        /**
         * Copies the pixel point, so the copy no longer aliases the canvas arrays.
         */
        public SelectedPoint(SelectedPoint selectedPoint) {
            d_point = new Point3i(selectedPoint.d_point);
            d_isSelectedShapePoint = selectedPoint.d_isSelectedShapePoint;
            d_isSelectedAttachedPosPoint = selectedPoint.d_isSelectedAttachedPosPoint;
            d_isSelectedPivot = selectedPoint.d_isSelectedPivot;
            d_dist = selectedPoint.d_dist;
            d_index = selectedPoint.d_index;
        }

        @Override
        public int compareTo(Object o) {
            if (!(o instanceof SelectedPoint)) {
                return 0;
            }
            SelectedPoint other = (SelectedPoint) o;
            // signum keeps small differences from truncating to 0: a difference of 0.3 gives 1
            // instead of (int) 0.3 = 0.
            return (int) Math.signum(d_dist - other.d_dist);
        }
    }

    /**
     * Two stacks, each bounded at STACK_SIZE, hold snapshots of the three point tables only; the
     * other fields are not covered. createUndo pushes the current state and clears redo.
     * performUndo saves the current state to redo and loads the popped snapshot, and performRedo
     * does the reverse. Loading a table fires its listeners, so the canvas and error checks
     * update.
     */
    public class VehicleShapeUndo {

        private static final int STACK_SIZE = 10;
        private final BoundedStack<VehicleShapeUndoItem> STACK_UNDO = new BoundedStack<>(STACK_SIZE);
        private final BoundedStack<VehicleShapeUndoItem> STACK_REDO = new BoundedStack<>(STACK_SIZE);

        private final String undoText = Intl.intl("Undo");
        private final String redoText = Intl.intl("Redo");

        /**
         * Must be called before the change it guards, because it captures the tables as they are
         * now.
         */
        public void createUndo(String text) {
            VehicleShapeUndoItem undoItem = new VehicleShapeUndoItem(d_vehicleShapeEditor.savePoints(),
                    d_attachedAgentsSpotsEditor.savePoints(), d_pivotEditor.save().get(0), text);
            STACK_UNDO.push(undoItem);
            STACK_REDO.clear();
            refreshButtons();
        }

        /**
         * The current state goes onto the redo stack under the popped action's text, so the redo
         * tooltip names the same action.
         */
        public void performUndo() {
            if (STACK_UNDO.size() == 0) {
                return;
            }
            VehicleShapeUndoItem undoItem = STACK_UNDO.pop();
            createRedo(undoItem.getText());
            d_vehicleShapeEditor.load(undoItem.vehicleShape);
            d_attachedAgentsSpotsEditor.load(undoItem.attachedAgentsPositions);
            d_pivotEditor.setPoint(undoItem.pivot, 0);
            // The view is reset after loading so the zoom fits the restored points and no stale
            // selection index remains.
            d_vehicleShapeView.clearAll(true);
            refreshButtons();
        }

        private void createRedo(String text) {
            VehicleShapeUndoItem undoItem = new VehicleShapeUndoItem(d_vehicleShapeEditor.savePoints(),
                    d_attachedAgentsSpotsEditor.savePoints(), d_pivotEditor.save().get(0), text);
            STACK_REDO.push(undoItem);
            refreshButtons();
        }

        public void performRedo() {
            if (STACK_REDO.size() == 0) {
                return;
            }
            VehicleShapeUndoItem undoItem = STACK_REDO.pop();
            // The current state goes back onto the undo stack under the same action text, so undo
            // and redo alternate cleanly.
            STACK_UNDO.push(new VehicleShapeUndoItem(d_vehicleShapeEditor.savePoints(),
                    d_attachedAgentsSpotsEditor.savePoints(), d_pivotEditor.save().get(0), undoItem.getText()));
            d_vehicleShapeEditor.load(undoItem.vehicleShape);
            d_attachedAgentsSpotsEditor.load(undoItem.attachedAgentsPositions);
            d_pivotEditor.setPoint(undoItem.pivot, 0);
            d_vehicleShapeView.clearAll(true);
            refreshButtons();
        }

        /**
         * Returns an empty string when there is nothing to undo.
         */
        public String getUndoText() {
            if (STACK_UNDO.size() == 0) {
                return "";
            }
            return STACK_UNDO.peek().getText();
        }

        /**
         * An empty stack disables its button and removes the tooltip; otherwise the tooltip reads
         * "Undo <action>" or "Redo <action>" for the top entry.
         */
        public void refreshButtons() {
            if (STACK_UNDO.size() == 0) {
                d_undoBtn.setToolTipText(null);
                d_undoBtn.setEnabled(false);
            } else {
                d_undoBtn.setToolTipText(undoText + " " + STACK_UNDO.peek().getText());
                d_undoBtn.setEnabled(true);
            }
            if (STACK_REDO.size() == 0) {
                d_redoBtn.setToolTipText(null);
                d_redoBtn.setEnabled(false);
            } else {
                d_redoBtn.setToolTipText(redoText + " " + STACK_REDO.peek().getText());
                d_redoBtn.setEnabled(true);
            }
        }

    }

    /**
     * Snapshot of the three tables. Each Point3d is deep-copied, so later table edits cannot
     * change a stored snapshot. A null array stays null, but the pivot must be non-null.
     */
    public class VehicleShapeUndoItem {

        private Point3d[] vehicleShape;
        private Point3d[] attachedAgentsPositions;
        private Point3d pivot;
        private String d_text;

        public VehicleShapeUndoItem(Point3d[] vehicleShape, Point3d[] attachedAgentsPositions, Point3d pivot,
                String text) {
            this.vehicleShape = clone(vehicleShape);
            this.attachedAgentsPositions = clone(attachedAgentsPositions);
            this.pivot = new Point3d(pivot);
            d_text = text;
        }

        /**
         * A copied array of the same length with new Point3d objects; a null input returns null.
         */
        private Point3d[] clone(Point3d[] input) {
            if (input == null) {
                return null;
            }
            Point3d[] output = new Point3d[input.length];
            for (int i = 0; i < input.length; i++) {
                output[i] = new Point3d(input[i]);
            }
            return output;
        }

        public String getText() {
            return d_text;
        }
    }
}
