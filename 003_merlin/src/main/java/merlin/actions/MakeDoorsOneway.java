/*
 * Sets a one-way travel direction on the doors and corridors that link the selected rooms to rooms
 * outside the selection. The action is enabled only while at least one room is selected, and this
 * is re-checked on each room selection event. Under a read lock, run sorts each room's non-exit
 * doors and corridors into shared (both rooms selected) and non-shared sets. It then asks through
 * a reused modal dialog for exit-only or enter-only and whether to overwrite existing one-way
 * settings, and computes a direction for each non-shared component. The read lock is released
 * before the write lock is taken, and all new directions are applied in one undo step.
 */
package merlin.actions;

import java.awt.Window;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;

import javax.swing.AbstractButton;
import javax.swing.JOptionPane;

import merlin.Intl;
import merlin.MerlinApp;
import merlin.data.MerlinData;
import merlin.data.egress.geom.EgressCorridor;
import merlin.data.egress.geom.EgressDoor;
import merlin.data.egress.geom.EgressDoorDir;
import merlin.data.egress.geom.EgressRoom;
import merlin.data.egress.geom.IEgressComp;
import merlin.data.egress.geom.IEgressConnector;
import merlin.data.egress.geom.IEgressOccupiable;

import melvotra.geometry.LineSeg3D;
import melvotra.geometry.objs.LineSeg;
import melvotra.gui.GridBagHelper;
import melvotra.gui.TitleSeparator;
import melvotra.gui.guiButtonGroup;
import melvotra.gui.guiCheckBox;
import melvotra.gui.guiDialog;
import melvotra.gui.guiRadioButton;
import melvotra.util.Events;
import melvotra.util.IEventObserver;
import melvotra.util.LinkedIdentityHashMap;
import melvotra.util.LinkedIdentityHashSet;
import melvotra.util.theUtil;

/**
 * Mark doors and stairs as being non-bidirectional.
 */
public class MakeDoorsOneway extends AMerlinOp implements IEventObserver {
	/**
	 * The 'main menu' hook
	 */
	public static final UIHook UI_HOOK = new UIHook(new MakeDoorsOneway(), Intl.intl("Make Doors One-way..."));
	
	/**
	 * Created on the first run and then reused, so the radio button and checkbox choices carry
	 * over to later runs.
	 */
	private OptionsDlg d_dlg;
	
	/**
	 * Ctor for {@link #UI_HOOK}.
	 */
	public MakeDoorsOneway() {
		// Registering for EgressRoom selection changes and calling update once sets the initial
		// enabled state.
		SelectionObserver.add(this, EgressRoom.class);
		update(null);
	}
	
	@Override
	public void update(Events events) {
		Collection<EgressRoom> rooms = MerlinApp.getApp().getData().selection.getSelected(EgressRoom.class);
		setEnabled(! rooms.isEmpty());
	}
	
	@Override
	public void run(MerlinApp app, MerlinData md) {
		// Filled while the read lock is held and applied later under the write lock, so it is
		// declared outside both try blocks.
		Map<IEgressComp, EgressDoorDir> toMakeOneway;
		md.beginRead();
		try {
			Set<EgressRoom> rooms = md.selection.getSelected(EgressRoom.class);
			// Components whose two rooms are both selected go here. They are never passed to
			// calcDirections, so their direction is left alone. This set is needed only so
			// classifyConnections can skip components it has already seen.
			Set<IEgressComp> shared = new LinkedIdentityHashSet<IEgressComp>();
			Set<IEgressComp> nonShared = new LinkedIdentityHashSet<IEgressComp>();
			
			getPotentialOnewayComponents(rooms, nonShared, shared);
			// For example, if every door of the selected rooms is an exit or leads to another
			// selected room, nothing qualifies and only the warning is shown.
			if (nonShared.isEmpty()) {
				String msg = Intl.intl("There are no doors/stairs that can be made one-way with the current selection.");
				String title = Intl.intl("Cannot Make One-way");
				JOptionPane.showMessageDialog(app.getActiveFrame(), msg, title, JOptionPane.WARNING_MESSAGE);
				return;
			}
			
			// Non-shared components whose TRAVEL_DIR already holds a direction other than ALL.
			Collection<IEgressComp> onewayComps = theUtil.filter(nonShared, new OnewayFilter());
			boolean showOverwrite = ! onewayComps.isEmpty();
			
			if (d_dlg == null) {
				d_dlg = new OptionsDlg(app.getMainFrame());
			}
			// The overwrite checkbox is shown only when such components exist. When it is hidden,
			// onewayComps is empty, so its value has no effect on removeAll below.
			d_dlg.setOnewayVisible(showOverwrite);
			// Any result other than 1 cancels. The finally block still releases the read lock.
			if (d_dlg.doModal() != 1) {
				return;
			}
			if (! d_dlg.getOverwrite()) {
				// Without overwrite, components that are already one-way are dropped, so they keep
				// their current direction.
				nonShared.removeAll(new ArrayList<IEgressComp>(onewayComps));
			}
			// getEnter true requests directions into the selected rooms, and false requests
			// directions out of them.
			toMakeOneway = calcDirections(rooms, nonShared, d_dlg.getEnter());
		} finally {
			md.endRead();
		}
		
		md.beginWrite();
		Undo.begin(Intl.intl("Make Doors One-way"));
		try {
			// Records the current TRAVEL_DIR of every component about to change, before any value
			// is overwritten, so the undo step can restore them.
			Undo.insertUndoEntry_propRestore(md, toMakeOneway.keySet(), IEgressConnector.TRAVEL_DIR);
			for (Map.Entry<IEgressComp, EgressDoorDir> entry: toMakeOneway.entrySet()) {
				entry.getKey().setProperty(IEgressConnector.TRAVEL_DIR, entry.getValue());
			}
		} finally {
			// Runs in finally, so a failing setProperty still closes the undo step and releases
			// the write lock.
			Undo.end(md);
			md.endWrite();
		}
	}
	
	/**
	 * Visits doors and then corridors for each selected room. Both sets are shared across all
	 * rooms, so a component reached from two rooms is classified only once.
	 */
	private static void getPotentialOnewayComponents(Set<EgressRoom> rooms, Set<IEgressComp> nonShared, Set<IEgressComp> shared) {
		for (EgressRoom room: rooms) {
			classifyConnections(rooms, room.getDoors(), nonShared, shared);
			classifyConnections(rooms, room.getCorridors(), nonShared, shared);
		}
	}
	
	private static void classifyConnections(Set<EgressRoom> rooms,
			Collection<? extends IEgressComp> comps, Set<IEgressComp> nonShared,
			Set<IEgressComp> shared) {
		for (IEgressComp comp: comps) {
			// Exit doors are skipped, as is anything already classified. For example, a door
			// between selected rooms A and B goes into shared on the visit from A and is skipped
			// on the visit from B.
			if ((comp instanceof EgressDoor && ((EgressDoor)comp).isExit()) || nonShared.contains(comp) || shared.contains(comp)) {
				continue;
			}
			IEgressOccupiable room1, room2;
			if (comp instanceof EgressDoor) {
				EgressDoor door = ((EgressDoor)comp);
				room1 = door.getRoom1();
				room2 = door.getRoom2();
			} else if (comp instanceof EgressCorridor) {
				EgressCorridor corr = ((EgressCorridor)comp);
				room1 = corr.getDoor1().getRoom();
				room2 = corr.getDoor2().getRoom();
			} else {
				// Components that are neither doors nor corridors are ignored.
				continue;
			}
			// A door from selected room A to unselected room C is non-shared; a door from A to
			// selected room B is shared.
			if (rooms.contains(room1) && rooms.contains(room2)) {
				shared.add(comp);
			} else {
				nonShared.add(comp);
			}
		}
	}
	
	/**
	 * For each component, takes the edge on the selected room's side and asks EgressDoorDir.toDir
	 * for the direction into or out of that room. Shared components were already excluded, so only
	 * one side of each component is in the selection. Components of other types get no entry.
	 */
	private static Map<IEgressComp, EgressDoorDir> calcDirections(Set<EgressRoom> rooms, Collection<IEgressComp> objs, boolean into) {
		Map<IEgressComp, EgressDoorDir> result = new LinkedIdentityHashMap<IEgressComp, EgressDoorDir>();
		for (IEgressComp comp: objs) {
			LineSeg edge = null;
			if (comp instanceof EgressDoor) {
				EgressDoor door = ((EgressDoor)comp);
				if (rooms.contains(door.getRoom1())) {
					edge = convert(door.getEdge1());
				} else {
					edge = convert(door.getEdge2());
				}
			} else if (comp instanceof EgressCorridor) {
				EgressCorridor corr = ((EgressCorridor)comp);
				if (rooms.contains(corr.getDoor1().getRoom())) {
					edge = corr.getDoor1().getEdge();
				} else {
					edge = corr.getDoor2().getEdge();
				}
			}
			if (edge != null)
				result.put(comp, EgressDoorDir.toDir(edge, into));
		}
		return result;
	}
	
	/**
	 * Builds a LineSeg from the end points of the door's LineSeg3D, so door edges match the type
	 * that corridor door edges already have.
	 */
	private static LineSeg convert(LineSeg3D seg) {
		return new LineSeg(seg.p1, seg.p2);
	}
	
	/**
	 * True only when TRAVEL_DIR holds an EgressDoorDir other than ALL; a null or other value
	 * counts as not one-way.
	 */
	private static class OnewayFilter implements Predicate<IEgressComp> {
		@Override
		public boolean test(IEgressComp o) {
			Object travelDir = o.getProperty(IEgressConnector.TRAVEL_DIR);
			return (travelDir instanceof EgressDoorDir && (EgressDoorDir)travelDir != EgressDoorDir.ALL);
		}
		
	}
	
	private static class OptionsDlg extends guiDialog {
		private final guiRadioButton d_exitRB = new guiRadioButton(Intl.intl("Exit only"));
		private final guiRadioButton d_enterRB;
		private final guiCheckBox d_overwriteExistingOnewayCB;
		
		public OptionsDlg(Window parent) {
			super(parent, Intl.intl("Make Doors One-way"), 9);
			d_exitRB.setToolTipText(Intl.intl("Occupants will only be able to exit the selected rooms."));
			d_enterRB = new guiRadioButton(Intl.intl("Enter only"));
			d_enterRB.setToolTipText(Intl.intl("Occupants will only be able to enter the selected rooms."));
			// The button group makes the two radio buttons mutually exclusive, and the group
			// object itself is not kept.
			new guiButtonGroup(new AbstractButton[]{d_exitRB, d_enterRB});
			d_overwriteExistingOnewayCB = new guiCheckBox(Intl.intl("Overwrite existing one-way directions."));
			d_overwriteExistingOnewayCB.setToolTipText(Intl.intl("If selected, doors that are already have one-way markings will be overwritten."));
			
			GridBagHelper gb = new GridBagHelper(getDialogPane());
			gb.addRow(new Object[]{new TitleSeparator(Intl.intl("Direction:")), 0, 1.0});
			gb.indent();
			gb.addRow(new Object[]{d_exitRB, 0});
			gb.addRow(new Object[]{d_enterRB, 0});
			gb.unindent();
			gb.addRow(new Object[]{d_overwriteExistingOnewayCB});
			gb.finalizeRows();
			
			// Exit is selected only when the dialog is built, so a reused dialog keeps the user's
			// previous choice.
			d_exitRB.setSelected(true);
		}
		
		public void setOnewayVisible(boolean vis) {
			d_overwriteExistingOnewayCB.setVisible(vis);
			// pack resizes the dialog after the checkbox is shown or hidden.
			pack();
		}
		
		public boolean getEnter() {
			return d_enterRB.isSelected();
		}
		
		public boolean getOverwrite() {
			return d_overwriteExistingOnewayCB.isSelected();
		}
	}
	
}
