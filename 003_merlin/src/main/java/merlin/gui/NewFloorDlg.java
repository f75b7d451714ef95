package merlin.gui;

import java.util.Arrays;
import java.util.Comparator;

import javax.swing.JFrame;
import javax.swing.JOptionPane;

import merlin.Intl;
import merlin.MerlinApp;
import merlin.data.MerlinData;
import merlin.data.egress.Floor;
import merlin.data.egress.FloorSort;
import merlin.util.MerlinUtil;

import melvotra.gui.GridBagHelper;
import melvotra.gui.guiCheckBox;
import melvotra.gui.guiDialog;
import melvotra.units.UnitDouble;

/**
 * A dialog for creating new floors
 */
public class NewFloorDlg extends guiDialog {
    /**
     * The field is built before the constructor body runs so that predictNextFloorLoc can fill it
     * with a suggested elevation.
     */
    private final MerlinUDF d_zlocFld = new MerlinUDF(0);
    private final guiCheckBox d_setActiveCB;
    private final guiCheckBox d_sortCompsCB;

    /**
     * Creates a new instance
     * @param parent the owner frame
     */
    public NewFloorDlg(JFrame parent) {
        super(parent, Intl.intl("New Floor"), 9);
        d_zlocFld.setValue(predictNextFloorLoc());
        d_setActiveCB = new guiCheckBox(Intl.intl("Set as active floor."));
        d_sortCompsCB = new guiCheckBox(Intl.intl("Resort existing egress components into new floor."));

        GridBagHelper gb = new GridBagHelper(getDialogPane());
        gb.addRow(Intl.intl("Enter Floor Location:"), d_zlocFld);
        gb.addRow(d_setActiveCB, 2);
        gb.addRow(d_sortCompsCB, 2);
        gb.finalizeRows();
    }

    /**
     * Suggests the next elevation by repeating the gap between the two highest floors. With floors
     * at 0 and 3 the suggestion is 6. With exactly one floor it adds the minimum auto floor
     * distance to that floor's Z. It needs at least one floor.
     */
    private UnitDouble predictNextFloorLoc() {
        MerlinData md = MerlinApp.getApp().getData();
        UnitDouble defDist = md.floorSortOptions.get(FloorSort.MIN_AUTO_FLOOR_DIST);

        // With a single floor there is no gap to repeat, so the configured minimum distance is
        // used.
        if (md.floors.getMembers().size() == 1) {
            Floor existing = md.floors.getMembers().iterator().next();
            UnitDouble loc = existing.getWorkingZ();
            return loc.add(defDist);
        }

        assert (md.floors.getMembers().size() > 1);

        // Floors are sorted by working Z, so the last two entries are the highest and the next
        // highest whatever order getMembers returns.
        Floor[] floors = md.floors.getMembers().toArray(new Floor[md.floors.getMembers().size()]);
        Arrays.sort(floors, new Comparator<Floor>() {
            public int compare(Floor o1, Floor o2) {
                return o1.getWorkingZ().compareTo(o2.getWorkingZ());
            }
        });

        UnitDouble lastloc = floors[floors.length - 1].getWorkingZ();
        UnitDouble nextLastLoc = floors[floors.length - 2].getWorkingZ();
        UnitDouble newloc = lastloc.add(lastloc.sub(nextLastLoc));

        // Two floors at the same Z give a zero gap, so the suggestion would land on an existing
        // floor. The minimum distance is used in that case.
        if (newloc.equals(lastloc)) {
            return lastloc.add(defDist);
        } else {
            return newloc;
        }
    }

    /**
     * Verifies data in the dialog's fields
     * @param showWarn true to warn the user, false not to
     * @param allowModify true to allow modifying the data, false not to
     * @return true if no problems with the data, false otherwise
     */
    @Override
    public boolean validateData(boolean showWarn, boolean allowModify) {
        // Base checks run first. A location that matches an existing floor is rejected even when
        // no warning is shown.
        if (!super.validateData(showWarn, allowModify)) {
            return false;
        }

        MerlinData md = MerlinApp.getApp().getData();

        UnitDouble loc = d_zlocFld.getValue();

        // This uses deep members, so floors nested below the top level are checked too. The match
        // is exact equality of working Z, so a nearby but unequal elevation passes.
        for (Floor floor : md.floors.getDeepMembers(Floor.class)) {
            if (floor.getWorkingZ().equals(loc)) {
                if (showWarn) {
                    String msg = String.format(Intl.intl("A floor already exists at Z=%s."),
                            MerlinUtil.format(loc, 0));
                    String title = Intl.intl("Invalid Location");
                    JOptionPane.showMessageDialog(this, msg, title, JOptionPane.ERROR_MESSAGE);
                }
                return false;
            }
        }

        return true;
    }

    /**
     * Sets the new floor's elevation
     * @param loc the new floor's elevation
     */
    public void setFloorLoc(UnitDouble loc) {
        d_zlocFld.setValue(loc);
    }

    /**
     * Sets the resort components into new floor check box
     * @param autoResort true to check the resort components into new floor check box, false to uncheck it
     */
    public void setAutoResort(boolean autoResort) {
        d_sortCompsCB.setSelected(autoResort);
    }

    /**
     * @return true if the set as active floor check box is checked, false if not
     */
    public boolean setActive() {
        return d_setActiveCB.isSelected();
    }

    /**
     * @return the new floor's elevation
     */
    public UnitDouble getFloorLoc() {
        return d_zlocFld.getValue();
    }

    /**
     * @return true if the resort existing components into new floor check box is checked, false if not
     */
    public boolean getAutoResort() {
        return d_sortCompsCB.isSelected();
    }
}
