/*
 * Edits per-floor elevator timing in a five-column table: floor, delay, combined open and close
 * time, pickup time and discharge time. The constructor fills one row per floor, sorted by working
 * elevation. Reset can recompute the times from a timing model measured against the elevator's
 * discharge room. validateData requires each row to be either completely filled or completely
 * empty. getLevelData converts the filled rows back into level data and splits the combined open
 * and close time evenly.
 */
package merlin.gui;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridBagLayout;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableColumnModel;
import javax.vecmath.Point3d;

import merlin.Intl;
import merlin.actions.CreateElevator;
import merlin.data.egress.Floor;
import merlin.data.egress.elevators.Elevator;
import merlin.data.egress.elevators.ElevatorRoom;
import merlin.data.egress.elevators.ITimingModel;

import org.jscience.physics.units.SI;

import melvotra.gui.Application;
import melvotra.gui.GridBagHelper;
import melvotra.gui.guiDialog;
import melvotra.gui.guiPanel;
import melvotra.gui.table.guiDefaultTableModel;
import melvotra.gui.table.guiTable;
import melvotra.units.UnitDouble;

/**
 * Level data input for elevators
 * 
 */
public class ElevatorLevelDlg extends guiDialog
{
    private guiTable d_table;
    /**
     * Placed on the left of the rebuilt button bar, apart from OK and Cancel.
     */
    private JButton d_btnReset = new JButton(Intl.intl("Reset..."));

    /**
     * Constructor
     * 
     * @param parent parent window
     * @param data level data
     * @param elevator if non-<code>null</code>, elevator being edited
     */
    public ElevatorLevelDlg(Window parent, Map<Floor, Elevator.LevelData> data,
        final Elevator elevator)
    {
        super(parent, Intl.intl("Elevator Levels"), OK | CANCEL);
        // The default button bar is rebuilt before the content is added so that Reset sits in it.
        updateButtonBar();

        setResizable(true);

        guiDefaultTableModel model =
                new guiDefaultTableModel(data.size(), 5, false, data.size(), false, 4);
        model.setColumnClass(UnitDouble.class);
        model.setColumnClass(0, Floor.class);

        //sort by elevation
        List<Map.Entry<Floor, Elevator.LevelData>> sortedFloors = new ArrayList<>(data.entrySet());
        // Sorting ascending by working elevation puts the lowest floor in row 0.
        Collections.sort(sortedFloors, (o1, o2) -> o1.getKey().getWorkingZ()
                .compareTo(o2.getKey().getWorkingZ()));

        for (int m = 0; m < sortedFloors.size(); m++)
        {
            Elevator.LevelData ls = sortedFloors.get(m).getValue();
            model.setValueAt(sortedFloors.get(m).getKey(), m, 0);
            // A floor without level data keeps columns 1 to 4 empty, which validation accepts and
            // getLevelData skips.
            if (ls != null)
            {
                model.setValueAt(ls.delay, m, 1);
                // Open and close are shown as one sum and split again in getLevelData; for
                // example, open 2 s and close 3 s show as 5 s and are read back as 2.5 s each.
                model.setValueAt(ls.openTime.add(ls.closeTime), m, 2);
                model.setValueAt(ls.pickupTime, m, 3);
                model.setValueAt(ls.dischargeTime, m, 4);
            }
        }

        d_table = new guiTable(model, ListSelectionModel.SINGLE_SELECTION);
        d_table.setDefaultRenderer(Floor.class, new DefaultTableCellRenderer()
        {
            @Override
            public Component getTableCellRendererComponent(JTable table, Object value,
                boolean isSelected, boolean hasFocus, int row, int column)
            {
                super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
                setText(((Floor) value).getName());
                return this;
            }
        });
        d_table.setDefaultRenderer(UnitDouble.class, new guiTable.UnitDoubleRenderer());
        d_table.setDefaultEditor(UnitDouble.class, new guiTable.UnitDoubleEditor(SI.SECOND));
        // The floor column identifies the row, so only the four time columns are editable.
        d_table.setColumnEditable(0, false);

        TableColumnModel tcm = d_table.getColumnModel();
        tcm.getColumn(0).setHeaderValue(Intl.intl("Floor"));
        tcm.getColumn(1).setHeaderValue(Intl.intl("Delay"));
        tcm.getColumn(2).setHeaderValue(Intl.intl("Open+Close Time"));
        tcm.getColumn(3).setHeaderValue(Intl.intl("Pickup Time"));
        tcm.getColumn(4).setHeaderValue(Intl.intl("Discharge Time"));

        d_table.autoSizeColumns();

        d_btnReset.addActionListener(new ActionListener()
        {
            @Override
            public void actionPerformed(ActionEvent e)
            {
                // Without a single elevator there is no one discharge room to measure distances
                // from, so the reset is refused.
                if (elevator == null)
                {
                    JOptionPane
                            .showMessageDialog(
                                    Application.getApp().getActiveFrame(),
                                    Intl.intl("Cannot compute level data for multiple discharge floors.  Please reset elevators individually."),
                                    Intl.intl("Selection error"), JOptionPane.ERROR_MESSAGE);
                    return;
                }

                guiDialog timingDlg = new guiDialog(ElevatorLevelDlg.this,
                        Intl.intl("Elevator Timing"), OK | CANCEL);

                NewElevatorDlg.TimingPnl timingPnl = new NewElevatorDlg.TimingPnl();
                timingDlg.getDialogPane().add(timingPnl);

                // The timing panel starts from the last timing model used when creating an
                // elevator.
                timingPnl.load(CreateElevator.getLastTimingModel());

                if (timingDlg.doModal() == OK)
                {
                    ITimingModel timMdl = timingPnl.save();
                    // A null model from the panel leaves the table untouched.
                    if (timMdl != null)
                    {
                        // Compute each level's times from its distance to the discharge room;
                        // the delay column is left unchanged.
                        Point3d basePt = elevator.getDischargeRoom().getBounds().getMin();
                        // Rows are written by position in the order getDeepMembers returns the
                        // rooms, not matched by floor. The delay column is left as it is.
                        int m = 0;
                        for (ElevatorRoom er : elevator.getDeepMembers(ElevatorRoom.class))
                        {
                            Point3d erPt = er.getBounds().getMin();
                            // Straight-line distance between the minimum corners of the room
                            // bounds; for example, rooms 3.5 units apart get timMdl.getTime(3.5)
                            // seconds for both pickup and discharge.
                            double dist = erPt.distance(basePt);
                            UnitDouble time = new UnitDouble(timMdl.getTime(dist), SI.SECOND);
                            d_table
                                    .getModel()
                                    .setValueAt(
                                            new UnitDouble(timMdl.getOpenCloseTimes()[0]
                                                    + timMdl.getOpenCloseTimes()[1], SI.SECOND), m, 2);
                            d_table.getModel().setValueAt(time, m, 3);
                            d_table.getModel().setValueAt(time, m, 4);
                            m++;
                        }
                    }
                }
            }});

        JScrollPane tablesp = new JScrollPane(d_table);
        // Keeps the natural width but fixes the preferred height at 200 pixels so the scroll pane
        // does not size to every row.
        tablesp.setPreferredSize(new Dimension(tablesp.getPreferredSize().width, 200));
        getDialogPane().add(tablesp, BorderLayout.CENTER);
    }

    private void updateButtonBar()
    {
        guiPanel buttonPanel = getButtonPanel();
        buttonPanel.removeAll();
        buttonPanel.setLayout(new GridBagLayout());
        buttonPanel.setBorder(BorderFactory.createEmptyBorder(6, 11, 11, 10));
        GridBagHelper gbh = new GridBagHelper(buttonPanel);
        gbh.addRow(d_btnReset, Box.createHorizontalGlue(), 1d, getButton(OK), getButton(CANCEL));
        // OK stays the default button after the rebuild, so Enter still confirms the dialog.
        getRootPane().setDefaultButton(getButton(OK));
    }

    @Override
    public boolean validateData(boolean showWarn, boolean allowModify)
    {
        if (!super.validateData(showWarn, allowModify))
            return false;

        for (int m = 0; m < d_table.getModel().getRowCount(); m++)
        {
            int emptyCount = 0;
            // Counts nulls in the four time columns only; the floor column is always set.
            for (int n = 1; n < 5; n++)
            {
                Object val = d_table.getModel().getValueAt(m, n);
                if (val == null)
                    emptyCount++;
            }

            // A row with none of four or all four empty passes; for example, a row with two empty
            // cells is rejected.
            if ((emptyCount > 0) && (emptyCount < 4))
            {
                // Highlighting the offending row's time cells happens only when modification is
                // allowed.
                if (allowModify)
                {
                    d_table.setRowSelectionInterval(m, m);
                    d_table.setColumnSelectionInterval(1, 4);
                }

                if (showWarn)
                    showInvalidEntryMessage(this,
                            Intl.intl("Each row must be completely filled in or empty."));
                return false;
            }
        }
        return true;
    }

    /**
     * Returns map from floor to level data
     * 
     * @return the map
     */
    public Map<Floor, Elevator.LevelData> getLevelData()
    {
        // Floors are keyed by identity rather than by equals.
        Map<Floor, Elevator.LevelData> levelData = new IdentityHashMap<>();

        for (int m = 0; m < d_table.getModel().getRowCount(); m++)
        {
            Floor floor = (Floor) d_table.getModel().getValueAt(m, 0);
            UnitDouble delay = (UnitDouble) d_table.getModel().getValueAt(m, 1);
            UnitDouble openClose = (UnitDouble) d_table.getModel().getValueAt(m, 2);
            UnitDouble pickup = (UnitDouble) d_table.getModel().getValueAt(m, 3);
            UnitDouble discharge = (UnitDouble) d_table.getModel().getValueAt(m, 4);
            // openClose is not tested here because a row that passed validation with delay, pickup
            // and discharge set has every cell filled.
            if (delay != null && pickup != null && discharge != null)
            {
                UnitDouble halfOpenClose =
                        new UnitDouble(openClose.getValueNoUnit() / 2, openClose.getUnit());
                levelData.put(floor, new Elevator.LevelData(halfOpenClose, halfOpenClose, pickup, discharge,
                        delay));
            }
        }

        return levelData;
    }
}
