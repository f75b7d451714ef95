/*
 * Edits one zone: it shows the zone's read-only name, lets the user change its color and bounding
 * box, and lists every other zone with an editable leakage area to it. init loads all of these
 * from the zone and clears the modified flag. preview writes color and box into a scratch zone
 * after validation. commit runs that same write plus the leak update as a single task on the
 * application's task manager. Leak areas live in the inner table model until saved, when they
 * replace the zone's existing leaks in a bridge list; the outer zone is never written.
 */
package eltabex.gui.zones;

import java.awt.Dimension;
import java.awt.GridBagLayout;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

import javax.swing.table.AbstractTableModel;

import org.jscience.physics.units.Unit;

import eltabex.Intl;
import eltabex.PyroMod;
import eltabex.EltaBex;
import eltabex.domain.GeomUtil;
import eltabex.domain.bridge.BridgeList;
import eltabex.domain.zones.Leak;
import eltabex.domain.zones.LeakUtil;
import eltabex.domain.zones.Zone;
import eltabex.geom.Geometry;
import eltabex.gui.geom.AABoxGeomEditor;
import eltabex.util.Util;

import melvotra.geometry.AABox;
import melvotra.geometry.objs.AABoxGeom;
import melvotra.gui.GridBagUtil;
import melvotra.gui.IEditor;
import melvotra.gui.TitleSeparator;
import melvotra.gui.colorscheme.ColorButton;
import melvotra.gui.guiLabel;
import melvotra.gui.guiPanel;
import melvotra.gui.guiTextField;
import melvotra.gui.table.guiTable;
import melvotra.gui.table.guiTableEditor;
import melvotra.units.UnitAABox;
import melvotra.units.UnitDouble;
import melvotra.util.AOneTimeTask;
import melvotra.util.LinkedIdentityHashMap;
import melvotra.util.SortCache;
import melvotra.util.Task;

public class ZonePnl extends guiPanel implements IEditor<Zone> {
    private static final long serialVersionUID = -1186846390114269095L;

    private final guiTextField d_nameFld;
    private final ColorButton d_colorBtn;
    private final AABoxGeomEditor d_boxPnl;
    private final LeakTblMdl d_leakTblMdl;
    private final guiTable d_leakTable;
    private final PyroMod d_mediator;

    public ZonePnl(PyroMod mediator) {
        super(new GridBagLayout());
        d_mediator = mediator;

        final guiLabel nameLbl = new guiLabel(Intl.intl("Name:"));
        d_nameFld = new guiTextField();
        // The name is only displayed; save never writes it back to the zone.
        d_nameFld.setEditable(false);

        final guiLabel colorLbl = new guiLabel(Intl.intl("Color:"));
        d_colorBtn = new ColorButton();
        // Pinning the minimum to the preferred size stops GridBagLayout from shrinking the color
        // button when space is tight.
        d_colorBtn.setMinimumSize(d_colorBtn.getPreferredSize());

        d_boxPnl = new AABoxGeomEditor(false, true);

        TitleSeparator geomLbl = new TitleSeparator(Intl.intl("Bounding Box"));
        TitleSeparator leakLbl = new TitleSeparator(Intl.intl("Leakage Areas"));

        d_leakTblMdl = new LeakTblMdl();
        d_leakTable = new guiTable(d_leakTblMdl, 0);
        guiTableEditor tblEditor = new guiTableEditor(d_leakTable, 0);
        d_leakTable.setPreferredScrollableViewportSize(new Dimension(300, 100));

        // The counter is incremented before each row is placed, so the first row used is row 1.
        int row = 0;
        row++;
        GridBagUtil.add(this, nameLbl, 0, row, 1, 1,
            0, 0, 6, 0, 0, 0.0, 0.0, 17);
        GridBagUtil.add(this, d_nameFld, 1, row, 1, 1,
            0, 6, 6, 0, 2, 1.0, 0.0, 17);

        row++;
        GridBagUtil.add(this, colorLbl, 0, row, 1, 1,
            0, 0, 6, 0, 0, 0.0, 0.0, 17);
        GridBagUtil.add(this, d_colorBtn, 1, row, 1, 1,
            0, 6, 6, 0, 0, 0.0, 0.0, 17);

        row++;
        GridBagUtil.add(this, leakLbl, 0, row, 2, 1,
            0, 0, 6, 0, 2, 1.0, 0.0, 17);

        row++;
        GridBagUtil.add(this, tblEditor, 0, row, 2, 1,
            0, 12, 6, 0, 1, 1.0, 1.0, 17);

        row++;
        GridBagUtil.add(this, geomLbl, 0, row, 2, 1,
            0, 0, 6, 0, 2, 1.0, 0.0, 17);

        row++;
        GridBagUtil.add(this, d_boxPnl, 0, row, 2, 1,
            0, 12, 0, 0, 2, 1.0, 0.0, 17);
    }

    @Override
    public guiPanel getEditorPanel() {
        return this;
    }

    @Override
    public Zone preview(Zone previewObj) {
        // Invalid input yields null instead of a preview, and only color and box are copied here;
        // leak areas are previewed separately through previewLeakTblMdl.
        if (!validateData(false, false)) return null;
        save(previewObj);
        return previewObj;
    }

    /**
     * Loads zone data from the zone object into the GUI.
     */
    @Override
    public void init(Zone dataObj) {
        // Editing is disabled for a missing zone and for the outer zone, which commit and save
        // also refuse to change; for null the fields keep their previous contents.
        setEnabled(dataObj != null && !dataObj.isOuter());
        if (dataObj != null) {
            d_nameFld.setText(dataObj.getName());
            d_colorBtn.setColor(dataObj.getColor());
            // The box editor receives bounds computed from the zone by GeomUtil, wrapped as an
            // axis-aligned box geometry.
            d_boxPnl.load(new AABoxGeom(GeomUtil.getBounds(dataObj)));
            d_leakTblMdl.load(dataObj, d_mediator);
        }
        // Reset last so the values just loaded count as unmodified.
        setModified(false);
    }

    /**
     * Executes a task which transfers zone data from the GUI to the
     * zone object.
     */
    @Override
    public Zone commit(final Zone dataObj) {
        // The outer zone is returned untouched and no task is run.
        if (dataObj.isOuter()) return dataObj;
        // Color, box and leak changes are grouped into one task and executed together under the
        // "Edit Zone" label.
        Task t = new AOneTimeTask() {
            @Override
            public void run() {
                save(dataObj);
                d_leakTblMdl.save(dataObj, EltaBex.getApp().getMediator().getBridges());
            }
        };
        EltaBex.getApp().getMediator().getTaskManager().exec(t,
            Intl.intl("Edit Zone"));
        setModified(false);
        return dataObj;
    }

    protected void save(Zone dataObj) {
        if (dataObj.isOuter()) return;
        dataObj.setColor(d_colorBtn.getColor());
        AABoxGeom boxGeom = d_boxPnl.save();
        // The edited geometry is reduced to its axis-aligned bounding box and stored in the length
        // unit Geometry.LU.
        dataObj.setBox(new UnitAABox(boxGeom.getBoundingBox(new AABox()),
            Geometry.LU));
    }

    /**
     * Writes only the leak table into the given bridge list, so leak changes can be previewed
     * without running commit.
     */
    public void previewLeakTblMdl(Zone zone, BridgeList bridges) {
        d_leakTblMdl.save(zone, bridges);
    }

    /**
     * Table of every other zone and its leak area to the edited zone; rows come from d_sortedZones
     * and areas from d_leaks, and a zone with no entry reads as zero.
     */
    private static class LeakTblMdl extends AbstractTableModel {
        private static final long serialVersionUID = 7104561013331363347L;

        private static final int COL_ZONE = 0;
        private static final int COL_LEAK_AREA = 1;

        /**
         * All areas are shown, entered and stored in this unit from the application's unit system.
         */
        private final Unit d_areaUnit = EltaBex.getApp().getUnitSystem().getUnit(68);

        private SortCache<Zone> d_sortedZones;
        /**
         * Keyed by zone identity; a zone is present only with a positive area, so an absent key
         * means no leak to that zone.
         */
        private Map<Zone, UnitDouble> d_leaks = new LinkedIdentityHashMap<Zone, UnitDouble>();

        public LeakTblMdl() {
            d_sortedZones = new SortCache<Zone>(Collections.<Zone>emptyList());
        }

        public void load(final Zone zone, PyroMod mediator) {
            // Every zone except the edited one becomes a row, ordered by Util.sort.
            Collection<Zone> zones = mediator.getZoneMgr().flatten(new Predicate<Zone>() {
                @Override
                public boolean test(Zone o) {
                    return o != zone;
                }
            });
            d_sortedZones = new SortCache<Zone>(Util.sort(zones));

            d_leaks.clear();
            // Each leak is recorded under the zone on its other side; if two leaks lead to the
            // same zone, the later one's area overwrites the earlier.
            for (Leak leak : LeakUtil.getLeaks(mediator, zone)) {
                Zone otherZone = leak.otherZone(zone);
                d_leaks.put(otherZone, leak.area);
            }

            fireTableDataChanged();
        }

        public void save(Zone zone, BridgeList bridges) {
            // All existing leaks of the zone are removed first and then one new Leak is added per
            // map entry, so the bridge list ends up matching the table; a zone cleared to zero
            // gets no leak.
            List<Leak> oldLeaks = new ArrayList<Leak>(LeakUtil.getLeaks(bridges, zone));
            bridges.removeAll(oldLeaks);

            List<Leak> newLeaks = new ArrayList<Leak>(d_leaks.size());
            for(Map.Entry<Zone, UnitDouble> entry : d_leaks.entrySet()) {
                Leak leak = new Leak(zone, entry.getKey(), entry.getValue());
                newLeaks.add(leak);
            }
            bridges.addAll(newLeaks);
        }

        @Override
        public int getRowCount() {
            return d_sortedZones.size();
        }

        @Override
        public int getColumnCount() {
            return 2;
        }

        @Override
        public Class<?> getColumnClass(int columnIndex) {
            switch (columnIndex) {
            case COL_ZONE:
                return String.class;
            case COL_LEAK_AREA:
                // Declaring Double lets the table pick a numeric editor for the area column.
                return Double.class;
            }
            return null;
        }

        @Override
        public String getColumnName(int column) {
            switch (column) {
            case COL_ZONE:
                return Intl.intl("Zone");
            case COL_LEAK_AREA:
                // The header carries the unit, so entered numbers are read in d_areaUnit.
                return Intl.intl("Leak Area") + " (" + d_areaUnit + ")";
            }
            return null;
        }

        @Override
        public boolean isCellEditable(int rowIndex, int columnIndex) {
            return columnIndex == COL_LEAK_AREA;
        }

        @Override
        public Object getValueAt(int rowIndex, int columnIndex) {
            Zone zone = d_sortedZones.get(rowIndex);
            switch (columnIndex) {
            case COL_ZONE:
                return zone.getName();
            case COL_LEAK_AREA:
                UnitDouble la = d_leaks.get(zone);
                // Zones without an entry show 0.0; stored areas are converted to d_areaUnit for
                // display.
                return la == null ? 0.0 : la.getValue(d_areaUnit);
            }
            return null;
        }

        @Override
        public void setValueAt(Object value, int rowIndex, int columnIndex) {
            if (columnIndex != COL_LEAK_AREA) return;
            // The cast relies on the area column's editor supplying Double values.
            Double val = (Double) value;
            // Negative values are ignored, leaving the previous area in place.
            if (val != null && val < 0) return;
            Zone zone = d_sortedZones.get(rowIndex);

            // Zero or empty clears the entry: entering 0 for a zone removes it, so save creates no
            // leak to it, while entering 2.5 stores 2.5 in d_areaUnit.
            if (val == null || val == 0) {
                d_leaks.remove(zone);
            } else {
                d_leaks.put(zone, new UnitDouble(val, d_areaUnit));
            }
            fireTableCellUpdated(rowIndex, columnIndex);
        }
    }
}
