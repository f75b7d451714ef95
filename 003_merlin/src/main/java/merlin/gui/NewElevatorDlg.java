/*
 * Dialog that gathers the settings for a new elevator: name, nominal load, base room, travel
 * direction, bottom and top floor bounds, timing, call distance and double-deck flag. validateData
 * rejects inconsistent input before the getters are read. load presets name, base room and nominal
 * load from a chosen room and widens explicit floor bounds to include that room's floor. TimingPnl
 * maps between its fields and an ITimingModel, choosing an acceleration or a velocity model from
 * its check box.
 */
package merlin.gui;

import java.awt.Window;
import java.util.function.Predicate;

import javax.vecmath.Vector3d;

import merlin.Intl;
import merlin.data.MerlinData;
import merlin.data.egress.Floor;
import merlin.data.egress.elevators.Elevator;
import merlin.data.egress.elevators.ElevatorRoom;
import merlin.data.egress.elevators.ElevatorUtil;
import merlin.data.egress.elevators.ITimingModel;
import merlin.data.egress.geom.EgressRoom;
import merlin.geom.Geometry;
import merlin.unitsystem.SIUS;

import org.jscience.physics.units.SI;

import melvotra.gui.GridBagHelper;
import melvotra.gui.LinkStatus;
import melvotra.gui.TitleSeparator;
import melvotra.gui.guiCheckBox;
import melvotra.gui.guiDialog;
import melvotra.gui.guiDoubleField;
import melvotra.gui.guiPanel;
import melvotra.gui.guiTextField;
import melvotra.gui.guiUnitDoubleField;
import melvotra.units.UnitDouble;
import melvotra.util.DoubleVR;

@SuppressWarnings("serial")
public class NewElevatorDlg extends guiDialog {

    // a null top floor selection means the highest floor, a null bottom floor selection the lowest floor
    
    private final guiTextField d_name = new guiTextField(Intl.intl("Elevator"));
    private final MerlinComboBox<EgressRoom> d_roomCB;
    private final guiDoubleField d_x, d_y, d_z;
    private final guiUnitDoubleField d_nominalLoad;
    private final guiUnitDoubleField d_callDistance;
    private final MerlinComboBox<Floor> d_topFloorCB;
    private final MerlinComboBox<Floor> d_bottomFloorCB;
    private final TimingPnl d_timingPnl;
    private final guiCheckBox d_doubleDeck;

    public NewElevatorDlg(final Window owner, final MerlinData md) {
        super(owner, Intl.intl("New Elevator"), 9);

        // Rooms that are already ElevatorRoom instances are left out of the base-room list.
        Predicate<EgressRoom> roomFilter = new Predicate<EgressRoom>() {
            @Override
            public boolean test(EgressRoom o) {
                return !(o instanceof ElevatorRoom);
            }
        };
        
        // Labels rooms as "floor->room", for example "Level 2->Lobby", which tells apart
        // same-named rooms on different floors; because the default sorter uses getName, entries
        // also sort by floor name first.
        d_roomCB = new MerlinComboBox<EgressRoom>(md, EgressRoom.class, roomFilter) {
        	@Override
        	protected String getName(MerlinData md, Object o) {
        		if (o instanceof EgressRoom) {
					Floor floor = ElevatorUtil.getFloor(md, (EgressRoom) o);
					return floor.getName() + "->" + super.getName(md, o);
        		}
        		return super.getName(md, o);
        	}
        };
        d_x = new guiDoubleField(0.0);
        d_y = new guiDoubleField(0.0);
        // Default travel direction is (0, 0, 1), along positive Z.
        d_z = new guiDoubleField(1.0);
        d_x.setColumns(7);
        d_y.setColumns(7);
        d_z.setColumns(7);
        d_nominalLoad = new guiUnitDoubleField(SIUS.unit(9));
        // The null entry of each floor box stands for the extreme floor, labelled "[highest]" or
        // "[lowest]".
        d_topFloorCB = new BasicFloorComboBox(md, Intl.intl("[highest]"));
        d_bottomFloorCB = new BasicFloorComboBox(md, Intl.intl("[lowest]"));
        d_timingPnl = new TimingPnl();
        d_callDistance = new MerlinUDF(0, DoubleVR.above(0.0, true));
        d_doubleDeck = new guiCheckBox(Intl.intl("Double-Deck"), false);
        
        GridBagHelper gb = new GridBagHelper(getDialogPane());
        gb.addRow(Intl.intl("Name:"), d_name, 1.0, 0);
        gb.addRow(Intl.intl("Nominal Load:"), d_nominalLoad, 0);
        gb.addRow(Intl.intl("Elevator Geometry:"), d_roomCB, 0);
        gb.addRow(Intl.intl("Travel Direction:"),
        		Intl.intl("X:"), d_x,
        		Intl.intl("Y:"), d_y,
        		Intl.intl("Z:"), d_z);
        gb.addFilledRow(new TitleSeparator(Intl.intl("Elevator Bounds")));
        gb.indent();
        gb.addRow(Intl.intl("Bottom Floor:"), d_bottomFloorCB, 0);
        gb.addRow(Intl.intl("Top Floor:"), d_topFloorCB, 0);
        gb.unindent();
        gb.addFilledRow(new TitleSeparator(Intl.intl("Elevator Timing")));
        gb.indent();
        d_timingPnl.addToLayout(gb);
        gb.addRow(Intl.intl("Call Distance:"), d_callDistance, 0);
        gb.unindent();
        gb.addFilledRow(new TitleSeparator(Intl.intl("Elevator Type")));
        gb.addIdentRow(d_doubleDeck, 1.0, 0);
        gb.finalizeRows();

        // Runs after the layout, once every field exists.
        init(md);
    }

    @Override
    public boolean validateData(final boolean showWarn, final boolean allowModify) {
        // Checks run in order and stop at the first failure; showWarn only decides whether a
        // message is shown, and the result is false either way.
        if (!super.validateData(showWarn, allowModify)) return false;
        if (((EgressRoom) d_roomCB.getSelectedItem()).getDoors().isEmpty()) {
            if (showWarn) {
                String msg = Intl.intl("The base room must contain doors that will connect with each floor.");
                showInvalidEntryMessage(this, msg);
            }
            return false;
        }
        // The order is checked only when both bounds are explicit floors; a null bound means the
        // extreme floor and needs no check. Example: bottom and top both at 10 m give compareTo 0,
        // which is rejected.
        UnitDouble bottom = getLoc(d_bottomFloorCB);
        UnitDouble top = getLoc(d_topFloorCB);
        if (bottom != null && top != null && bottom.compareTo(top) >= 0) {
            if (showWarn) {
                String msg = Intl.intl("The top floor must be above the bottom floor.");
                showInvalidEntryMessage(this, msg);
            }
            return false;
        }
        // A null selection counts as not empty, so the extreme-floor choices always pass these two
        // checks.
        if (isSelFloorEmpty(d_bottomFloorCB)) {
            if (showWarn) {
                String msg = Intl.intl("The bottom floor must not be empty.");
                showInvalidEntryMessage(this, msg);
            }
            return false;
        }
        if (isSelFloorEmpty(d_topFloorCB)) {
            if (showWarn) {
                String msg = Intl.intl("The top floor must not be empty.");
                showInvalidEntryMessage(this, msg);
            }
            return false;
        }
        // An all-zero vector is rejected because getTravelDir normalizes the direction and a zero
        // vector has no direction.
        if (((Double) d_x.getValue()).doubleValue() == 0.0 && ((Double) d_y.getValue()).doubleValue() == 0.0
                && ((Double) d_z.getValue()).doubleValue() == 0.0) {
            if (showWarn) {
                String msg = Intl.intl("The travel direction must be non-zero.");
                showInvalidEntryMessage(this, msg);
            }
            return false;
        }
        return true;
    }
    
    private boolean isSelFloorEmpty(MerlinComboBox<Floor> floorcb) {
        Floor selFloor = (Floor) floorcb.getSelectedItem();
        // Only an explicitly chosen floor with no deep members is empty.
        return (selFloor == null) ? false : selFloor.getDeepMembers().isEmpty();
    }
    
    private UnitDouble getLoc(MerlinComboBox<Floor> floorcb) {
        Floor floor = (Floor) floorcb.getSelectedItem();
        // Null stands for "no explicit bound" and is passed through by validateData and load.
        return (floor != null) ? floor.getWorkingZ() : null;
    }

    private void init(final MerlinData md) {
        // Both bounds start at null, that is the lowest and highest floor.
        d_bottomFloorCB.setSelectedItem(null);
        d_topFloorCB.setSelectedItem(null);
        d_timingPnl.load(ITimingModel.DEF_MODEL);
        // Builds a fresh UnitDouble from the default's raw value and unit rather than passing the
        // default object itself.
        setCallDistance(new UnitDouble(Elevator.DEFAULT_ELEVATOR_CALL_DIST.getRawValue(),
                Elevator.DEFAULT_ELEVATOR_CALL_DIST.getUnit()));
    }

    /**
     * Requires baseRoom to lie on a floor known to ElevatorUtil, since its working Z is used
     * without a null check.
     */
    public void load(final MerlinData md, String name, final EgressRoom baseRoom) {
        d_name.setText(name);
        d_roomCB.setSelectedItem(baseRoom);

        Floor dischargeFloor = ElevatorUtil.getFloor(md, baseRoom);
        UnitDouble discharge = dischargeFloor.getWorkingZ();
        UnitDouble top = getLoc(d_topFloorCB);
        UnitDouble bottom = getLoc(d_bottomFloorCB);
        // Explicit bounds are widened to include the discharge floor: with discharge at 12 m and
        // top at 8 m, the top becomes the discharge floor. Null bounds already cover every floor
        // and are left alone.
        if (top != null && discharge.compareTo(top) > 0) {
            d_topFloorCB.setSelectedItem(dischargeFloor);
        }
        if (bottom != null && discharge.compareTo(bottom) < 0) {
            d_bottomFloorCB.setSelectedItem(dischargeFloor);
        }

        UnitDouble elevArea = baseRoom.getArea();
        double rawDefNomLoad = Elevator.getNominalLoad(elevArea, 1.0);
        // Rounds to two decimals and then truncates to a whole number: 1234.567 becomes 123457 /
        // 100.0 = 1234.57, then 1234.
        double adjDefNomLoad = (int) (Math.round(rawDefNomLoad * 100) / 100.0);
        UnitDouble nomLoad = new UnitDouble(adjDefNomLoad, SIUS.unit(9));
        setNominalLoad(nomLoad);
    }

    /**
     * Holds the timing fields. It can lay them out in its own grid or add the same rows to another
     * GridBagHelper, as the dialog does. The acceleration field is linked to its check box, which
     * selects between an AccelModel and a VelModel.
     */
    public static class TimingPnl extends guiPanel {
        private final guiCheckBox d_accelCB = new guiCheckBox(Intl.intl("Acceleration:"));
        private final MerlinUDF d_accel = new MerlinUDF(8, DoubleVR.above(0.0, false));
        private final MerlinUDF d_vel = new MerlinUDF(5, DoubleVR.above(0.0, false));
        private final MerlinUDF d_openCloseTime = new MerlinUDF(1, DoubleVR.above(0.0, true));

        public TimingPnl() {
            LinkStatus.link(d_accelCB, d_accel);
            GridBagHelper gb = new GridBagHelper(this);
            addToLayout(gb);
            gb.finalizeRows();
        }

        public void addToLayout(final GridBagHelper gb) {
            gb.addRow(d_accelCB, d_accel, 0);
            gb.addRow(Intl.intl("Max Velocity:"), d_vel, 0);
            gb.addRow(Intl.intl("Open+Close Time:"), d_openCloseTime, 0);
        }

        /**
         * The AModel test is independent of the branches below, so a model can set the door time
         * and the speed fields in one call; a model that matches none of the types leaves the
         * fields unchanged.
         */
        public void load(final ITimingModel model) {
            if (model instanceof ITimingModel.AModel) {
                ITimingModel.AModel am = (ITimingModel.AModel) model;
                d_openCloseTime.setValue(new UnitDouble(am.openDoorTime
                        + am.closeDoorTime, SI.SECOND));
            }
            if (model instanceof ITimingModel.AccelModel) {
                ITimingModel.AccelModel am = (ITimingModel.AccelModel) model;
                d_accelCB.setSelected(true);
                d_accel.setValue(new UnitDouble(am.accel, Geometry.ACCEL_UNIT));
                d_vel.setValue(new UnitDouble(am.maxVel, Geometry.VEL_UNIT));
            } else if (model instanceof ITimingModel.VelModel) {
                ITimingModel.VelModel vm = (ITimingModel.VelModel) model;
                d_accelCB.setSelected(false);
                d_vel.setValue(new UnitDouble(vm.vel, Geometry.VEL_UNIT));
            }
        }

        /**
         * Splits the combined door time evenly: 6 s becomes 3 s to open and 3 s to close. Values
         * are converted to seconds and to the Geometry units first.
         */
        public ITimingModel save() {
            double openClose = ((UnitDouble) d_openCloseTime.getValue())
                    .getValue(SI.SECOND);
            if (d_accelCB.isSelected()) {
                return new ITimingModel.AccelModel(((UnitDouble) d_accel
                        .getValue()).getValue(Geometry.ACCEL_UNIT),
                        ((UnitDouble) d_vel.getValue())
                                .getValue(Geometry.VEL_UNIT), openClose * 0.5,
                        openClose * 0.5);
            } else {
                return new ITimingModel.VelModel(((UnitDouble) d_vel.getValue())
                        .getValue(Geometry.VEL_UNIT), openClose * 0.5,
                        openClose * 0.5);
            }
        }
    }

    /**
     * Returns the bottom floor first and then the top floor; either entry may be null, meaning the
     * lowest or highest floor.
     */
    public Floor[] getFloorBounds() {
        return new Floor[] {
                (Floor) d_bottomFloorCB.getSelectedItem(),
                (Floor) d_topFloorCB.getSelectedItem() };
    }
    
    public EgressRoom getBaseRoom() {
        return (EgressRoom) d_roomCB.getSelectedItem();
    }
    
    public ITimingModel getTimingModel() {
        return d_timingPnl.save();
    }

    public String getName() {
        return d_name.getText();
    }

    /**
     * Returns a unit vector, for example (0, 3, 4) becomes (0, 0.6, 0.8); validateData makes sure
     * it is not all zero.
     */
    public Vector3d getTravelDir() {
        Vector3d dir = new Vector3d(((Double) d_x.getValue()).doubleValue(), ((Double) d_y.getValue()).doubleValue(),
                ((Double) d_z.getValue()).doubleValue());
        dir.normalize();
        return dir;
    }

    public UnitDouble getNominalLoad() {
        return (UnitDouble) d_nominalLoad.getValue();
    }

    public void setNominalLoad(final UnitDouble nominalLoad) {
        d_nominalLoad.setValue(nominalLoad);
    }

    public UnitDouble getCallDistance() {
        return (UnitDouble) d_callDistance.getValue();
    }

    public void setCallDistance(final UnitDouble callDistance) {
        d_callDistance.setValue(callDistance);
    }
    
    public boolean isDoubleDeck() {
    	return d_doubleDeck.isSelected();
    }
}
