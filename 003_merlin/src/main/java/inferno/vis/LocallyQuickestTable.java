/*
 * Shows, for one occupant, how the locally quickest steering rated each candidate target, read
 * from the debug objects that the props store under the LOCQUICKEST keys. update fetches the
 * target info, costs, evaluations and best target. When the info, evaluations and best target are
 * all present, addRows rebuilds d_values with one row per target info entry, filling each row
 * through addRow and bolding the best target's row via the HIGHLIGHTED_ROW client property. The
 * table sits in a scroll pane below a label naming the occupant, and getPanel hands out the whole
 * panel.
 */
package inferno.vis;

import inferno.data2.IProps;
import inferno.data2.Occupant;
import inferno.sim.KB;
import inferno.sim.steering.locallyquickest.ILocalTarget;
import inferno.sim.steering.locallyquickest.LocallyQuickest.AdditionalTimeEstType;
import inferno.sim.steering.locallyquickest.LocallyQuickest.TargetCostComparer;
import inferno.sim.steering.locallyquickest.LocallyQuickest.TargetEval;
import inferno.sim.steering.locallyquickest.LocallyQuickest.TargetInfo;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Font;
import java.io.Serializable;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

import melvotra.util.Global;

/**
 * LocallyQuickestTable
 * <p/>
 * Table showing the locally quickest target evaluation of a selected occupant,
 * wrapped in a panel with a label naming the occupant.
 *
 */
public class LocallyQuickestTable extends AbstractTable {

    /**
     * Assigned in the constructor and used by update for the props and by addRow for the elevator
     * model.
     */
    private KB d_kb;

    private String d_selectedAgentName;

    private JPanel d_panel;

    private JLabel d_label;

    /**
     * Next row that addRow writes; update resets it to 0 when target info is found, and addRow
     * advances it once per row.
     */
    private int d_rowIndex;

    /**
     * The implicit super() call has already run initModel and built d_table by the time this body
     * runs, so the table can be wrapped in a scroll pane here.
     */
    public LocallyQuickestTable(KB kb) {
        d_panel = new JPanel(new BorderLayout());
        d_label = new JLabel("Showing results for: ");
        d_label.setFont(d_label.getFont().deriveFont(Font.BOLD));

        d_kb = kb;

        d_panel.add(d_label, BorderLayout.NORTH);
        d_panel.add(new JScrollPane(d_table), BorderLayout.CENTER);
    }

    public void initModel(String style) throws SecurityException,
            ClassNotFoundException {

        // set up the column names and a single empty row
        d_columnNames = new String[]{"local target",
                "global target",
                "local dist",
                "global dist",
                "total dist",
                "local time",
                "global time",
                "total time"};

        // Starts with one empty row so the base model can read a column count from row 0.
        d_values = new Object[1][d_columnNames.length];

    }

    /**
     * Updates the table from the debug data of the occupant passed in, or
     * resets the table if no data is given.
     */
    public void update(List<Object> data) {
        // Check if data was passed in
        if (data != null) {
            IProps props = d_kb.getProps();

            // The first list element must be an Occupant; any other type throws a
            // ClassCastException here.
            Occupant occ = (Occupant) data.get(0);

            Serializable ser = props.getDbgObj(occ, "LOCQUICKEST_TARGETINFO");

            List<TargetCostComparer> targetCosts = null;
            Map<ILocalTarget, TargetInfo> locQuickData = null;
            Map<ILocalTarget, TargetEval> targetEvals = null;
            ILocalTarget best = null;

            // Target costs are optional: when they are absent, findTcc returns null and every row
            // is filled from its TargetEval instead.
            Serializable ser0 = props.getDbgObj(occ, "LOCQUICKEST_TARGETCOSTS");
            if (ser0 != null) {
                targetCosts = (List<TargetCostComparer>) ser0;
            }


            if (ser != null) {
                locQuickData = (Map<ILocalTarget, TargetInfo>) ser;
                d_rowIndex = 0;
            }

            Serializable ser2 = props
                    .getDbgObj(occ, "LOCQUICKEST_TARGETEVALS");
            if (ser2 != null) {
                targetEvals = (Map<ILocalTarget, TargetEval>) ser2;
            }

            Serializable ser3 = props
                    .getDbgObj(occ, "LOCQUICKEST_BEST");
            if (ser3 != null) {
                best = (ILocalTarget) ser3;
            }

            // Rows are rebuilt only when the info, evaluations and best target all exist;
            // otherwise the previous rows and label stay, and the table is only repainted.
            if (locQuickData != null && best != null && targetEvals != null) {
                addRows(occ, locQuickData, targetCosts, best, targetEvals);

                d_selectedAgentName = occ.name;

                updateLabel();
            }
            d_table.repaint();

        } else {
            // no data so reset table
            d_values = new Object[1][d_columnNames.length];
            // Clearing the name leaves the label showing only its prefix.
            d_selectedAgentName = "";

            updateLabel();

            d_table.repaint();
        }

    }

    private void addRows(Occupant occ,
                         Map<ILocalTarget, TargetInfo> locQuickData,
                         List<TargetCostComparer> targetCosts, ILocalTarget best,
                         Map<ILocalTarget, TargetEval> targetEvals) {

        // Clears the previous highlight first, so if no entry equals best, no row is bold.
        d_table.putClientProperty("HIGHLIGHTED_ROW", -1);
        // One row per target info entry, filled in the map's iteration order.
        d_values = new Object[locQuickData.size()][d_columnNames.length];
        for (Entry<ILocalTarget, TargetInfo> entry : locQuickData.entrySet()) {
            addRow(occ, entry.getKey(), entry.getValue(), findTcc(entry.getKey(),
                            targetCosts), best, targetEvals.get(entry.getKey())
            );
        }

    }

    /**
     * Linear search by equals; a null list or no match gives null, which sends addRow to its
     * TargetEval branch.
     */
    private TargetCostComparer findTcc(ILocalTarget key,
                                       List<TargetCostComparer> targetCosts) {

        if (targetCosts == null)
            return null;

        for (TargetCostComparer tcc : targetCosts) {
            if (tcc.target.equals(key))
                return tcc;

        }
        return null;
    }

    private void addRow(Occupant occ, ILocalTarget target, TargetInfo targetInfo,
                        TargetCostComparer tcc, ILocalTarget best, TargetEval targetEval) {

        // E.g. if best is the third entry iterated, d_rowIndex is 2 here, so row 2 is drawn bold.
        if (target.equals(best))
            d_table.putClientProperty("HIGHLIGHTED_ROW", d_rowIndex);//(hack for highlighting rows)

        // colIndex advances with every write, so the values land in the order of d_columnNames:
        // the two targets, three distances, then three times.
        int colIndex = 0;
        d_table.setValueAt(target, d_rowIndex, colIndex++);
        d_table.setValueAt(targetInfo.target, d_rowIndex, colIndex++);


        if (tcc != null) {


            double tailDist = tcc.targetEval.getTailDist();
            double tailTime = tcc.targetEval.getTailTime(d_kb.getElevatorModel(), occ);
            // NONE gives the plain estimate and TRANSPORT_DOOR the one including transport door
            // time; v1 and v2 of each local estimate are shown as q and t.
            double locTimeEst = tcc.localTimeEst.getTotalTimeEst(AdditionalTimeEstType.NONE);
            double locQ = tcc.localTimeEst.getLocalTimeEstimate(AdditionalTimeEstType.NONE).v1;
            double locT = tcc.localTimeEst.getLocalTimeEstimate(AdditionalTimeEstType.NONE).v2;

            // E.g. a plain estimate of 12 (q 2, t 10) and a transport door estimate of 15 (q 5, t
            // 10) produce a local time cell of the form 12 (q: 2, t: 10) [elev: 15 (q: 5, t: 10)];
            // equal estimates drop the bracketed part.
            double locTimeElevatorEst = tcc.localTimeEst.getTotalTimeEst(AdditionalTimeEstType.TRANSPORT_DOOR);
            double locElQ = tcc.localTimeEst.getLocalTimeEstimate(AdditionalTimeEstType.TRANSPORT_DOOR).v1;
            double locElT = tcc.localTimeEst.getLocalTimeEstimate(AdditionalTimeEstType.TRANSPORT_DOOR).v2;


            d_table.setValueAt(Global.format(tcc.localDist), d_rowIndex, colIndex++);
            d_table.setValueAt(Global.format(tailDist), d_rowIndex, colIndex++);
            // Total distance is local plus tail, e.g. 12 and 30 give 42 before formatting.
            d_table.setValueAt(Global.format((tcc.localDist + tailDist)), d_rowIndex, colIndex++);

            //show the transport door estimate as well when it differs from the plain one
            if (locTimeEst != locTimeElevatorEst)
                d_table.setValueAt(Global.format(locTimeEst) + " (q: " + Global.format(locQ) + ", t: " + Global.format(locT) + ")" +
                        " [elev: " + Global.format(locTimeElevatorEst) + " (q: " + Global.format(locElQ) + ", t: " + Global.format(locElT) + ")" + "]", d_rowIndex, colIndex++);
            else
                d_table.setValueAt(Global.format(locTimeEst) + " (q: " + Global.format(locQ) + ", t: " + Global.format(locT) + ")", d_rowIndex, colIndex++);

            d_table.setValueAt(Global.format(tailTime), d_rowIndex, colIndex++);
            // The total time adds the tail time to the plain estimate, not to the transport door
            // one.
            d_table.setValueAt(Global.format(locTimeEst + tailTime), d_rowIndex, colIndex++);


        } else {
            // Without cost data, the tail distance and time come from the TargetEval alone, so
            // this branch needs a non-null targetEval.
            double tailDist = targetEval.getTailDist();
            double tailTime = targetEval.getTailTime(d_kb.getElevatorModel(), occ);

            // The path length and its sum with the tail distance are stored as raw numbers, unlike
            // the formatted cells of the other branch.
            d_table.setValueAt(targetEval.pathLenEst, d_rowIndex, colIndex++);
            d_table.setValueAt(Global.format(tailDist), d_rowIndex, colIndex++);
            d_table.setValueAt(targetEval.pathLenEst + tailDist, d_rowIndex, colIndex++);

            // Local and total time have no estimate here, so both cells read NA.
            d_table.setValueAt("NA", d_rowIndex, colIndex++);
            d_table.setValueAt(Global.format(tailTime), d_rowIndex, colIndex++);
            d_table.setValueAt("NA", d_rowIndex, colIndex++);


        }

        // Fires a full refresh after each row, then moves on to the next row index.
        d_tableModel.fireTableDataChanged();
        d_rowIndex++;
    }


    private void updateLabel() {
        String label = "Showing results for: " + d_selectedAgentName;

        d_label.setText(label);

    }

    /**
     * Callers embed this panel, which holds the label and the scrolled table, rather than the bare
     * table from getTable.
     */
    public Component getPanel() {
        return d_panel;
    }
}
