package merlin.mv.gui;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.ItemEvent;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Observable;
import java.util.Observer;
import java.util.Set;
import java.util.concurrent.CancellationException;
import java.util.function.Predicate;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import javax.swing.DefaultListCellRenderer;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import merlin.Intl;
import merlin.MerlinApp;
import merlin.actions.CompElementActions;
import merlin.actions.CreateElevator;
import merlin.actions.Undo;
import merlin.data.Composite;
import merlin.data.ICompElement;
import merlin.data.ImportType;
import merlin.data.ImportedGeom;
import merlin.data.MerlinData;
import merlin.data.egress.Floor;
import merlin.data.egress.agents.OccProfile;
import merlin.data.egress.agents.OccProfile.CompRestrictions;
import merlin.data.egress.elevators.Elevator;
import merlin.data.egress.elevators.ITimingModel;
import merlin.data.egress.geom.EgressCorridor;
import merlin.data.egress.geom.EgressDoorDir;
import merlin.data.egress.geom.IEgressConnector;
import merlin.data.egress.geom.IEgressOccupiable;
import merlin.data.egress.geom.SpeedModifier;
import merlin.gui.APropEditPanel;
import merlin.gui.BasicFloorComboBox;
import merlin.gui.MerlinComboBox;
import merlin.gui.MerlinUDF;
import merlin.gui.NewElevatorDlg;
import merlin.gui.PriorityChooser;
import merlin.gui.SetChooser;
import merlin.gui.guiUtil;
import merlin.util.MerlinProps;
import merlin.util.MerlinUtil;
import melvotra.gui.GridBagHelper;
import melvotra.gui.IListenerStripper;
import melvotra.gui.guiComboBox;
import melvotra.gui.guiDialog;
import melvotra.gui.guiLabel;
import melvotra.gui.guiMultiStateCheckBox;
import melvotra.gui.guiPanel;
import melvotra.gui.guiTextField;
import melvotra.gui.guiUnitDoubleField;
import melvotra.units.UnitDouble;
import melvotra.util.DoubleVR;
import melvotra.util.Events;
import melvotra.util.IEventObserver;
import melvotra.util.IdentityHashSet;
import melvotra.util.LinkedIdentityHashSet;
import melvotra.util.Pair;
import melvotra.util.Predicates;
import melvotra.util.theUtil;

public class SelectionEditorPanel extends APropEditPanel<MerlinProps> implements IEventObserver {

	public static class ComboPropConn<T> extends APropConnection<guiComboBox<T>> {
		private final String d_actionName;

		public ComboPropConn(CompElementActions.IObjectProp<ICompElement, T> prop,
				guiComboBox<T> control) {
			this(Intl.intl("Set Property"), prop, control);
		}

		public ComboPropConn(String actionName,
				CompElementActions.IObjectProp<ICompElement, T> prop,
				guiComboBox<T> control) {
			super(prop, control);

			d_actionName = actionName;

			control.addItemListener(this);
			if (control instanceof MerlinComboBox)
				setUpdateLock(((MerlinComboBox<?>) control).getUpdateLock());
		}

		@Override
		public void itemStateChanged(ItemEvent e) {
			if (e.getStateChange() == ItemEvent.SELECTED) {
				// ignore selection changes while the update lock is held
				if (isLocked())
					return;

				// Deferred to the event queue, so the commit runs after the combo box has finished
				// its own selection handling.
				SwingUtilities.invokeLater(new Runnable() {
					@Override
					public void run() {
						onControlChanged();
					}
				});
			}
		}

		@Override
		public void initFromProp(Object prop, Collection<? extends ICompElement> objs,
				guiComboBox<T> comp) {
			// Listeners are removed while the control is filled from the model, so that setting
			// the selection is not taken as a user edit. They are restored afterwards.
			IListenerStripper ls = guiUtil.stripListeners(comp);

			Object val = ((CompElementActions.IObjectProp<ICompElement, ?>) prop)
					.get(MerlinApp.getApp().getData(),
							(Collection<? extends ICompElement>) objs);
			// When the objects differ, or the property does not apply, no item is selected.
			if (val == ICompElement.NON_UNIFORM
					|| val == ICompElement.NOT_SUPPORTED)
				comp.setSelectedItem(null);
			else
				comp.setSelectedItem(val);

			comp.setModified(false);

			ls.restore();
		}

		@Override
		public void setProp(Object prop, Collection<? extends ICompElement> objs, guiComboBox<T> comp) {
			// A fixed-list combo with no selection has nothing to apply. An editable combo may
			// still carry typed text.
			if (!comp.isEditable() && comp.getSelectedIndex() < 0)
				return;

			setPropRecursive(d_actionName,
					(CompElementActions.IObjectProp) prop, objs, comp
							.getSelectedItem());
			// Reloads the control from the stored value, so that it shows what was actually set.
			initFromProp(prop, objs, comp);
		}
	}

	public static class UDPropConnection extends NumberPropConn<UnitDouble> {
		public UDPropConnection(CompElementActions.IObjectProp<ICompElement, UnitDouble> prop, guiUnitDoubleField control) {
			super(prop, control, UnitDouble.class);
		}
	}

	private static class ProfileFilterConn extends APropConnection<SetChooser<OccProfile>> {
		private MerlinData md;
		public ProfileFilterConn(Object prop, SetChooser<OccProfile> control, MerlinData md) {
			super(prop, control);
			this.md = md;

			control.addObserver((o,arg) -> commit());
		}

		@Override
		public void setProp(Object prop, Collection<? extends ICompElement> objs, SetChooser<OccProfile> comp) {
			Set<OccProfile> selectedProfiles = (Set<OccProfile>)comp.getObjs();
			Set<OccProfile> unSelectedProfiles = (Set<OccProfile>)comp.getUnselectedObjs();

			// create an undo entry
			Undo.begin(Intl.intl("Edit Restricted Profiles"));
			// One restore entry covers every profile, since both loops below may change any of
			// them.
			Undo.insertUndoEntry_propRestore(md,
				md.profiles.flatten(OccProfile.class), OccProfile.PROP_RESTRICTED_COMPONENTS);

			// accept the objects in the selected profiles and reject them in the others
			for (OccProfile prof : selectedProfiles) {
				// The restrictions are cloned and then set back as a whole, so the property change
				// (and its undo entry) sees a new value rather than an edit in place.
				CompRestrictions restrictedComps = ((CompRestrictions)prof.getProperty(OccProfile.PROP_RESTRICTED_COMPONENTS)).clone();

				for (ICompElement obj : objs) {
					// Objects whose type the restrictions cannot hold are skipped rather than
					// accepted or rejected.
					if (CompRestrictions.isAcceptableType(obj.getClass()))
						restrictedComps.accept(obj);
				}

				prof.setProperty(OccProfile.PROP_RESTRICTED_COMPONENTS, restrictedComps);
			}

			for (OccProfile prof : unSelectedProfiles) {
				CompRestrictions restrictedComps = ((CompRestrictions)prof.getProperty(OccProfile.PROP_RESTRICTED_COMPONENTS)).clone();

				for (ICompElement obj : objs) {
					if (CompRestrictions.isAcceptableType(obj.getClass()))
						restrictedComps.reject(obj);
				}

				prof.setProperty(OccProfile.PROP_RESTRICTED_COMPONENTS, restrictedComps);
			}

			Undo.end(md);
		}

		@Override
		public void initFromProp(Object prop, Collection<? extends ICompElement> objs, SetChooser<OccProfile> comp) {
			Set<OccProfile> selectedProfs = new LinkedHashSet<OccProfile>();
			boolean firstObj = true;

			for (ICompElement obj : objs) {
				for (OccProfile prof : MerlinApp.getApp().getData().profiles.flatten(OccProfile.class)) {
					CompRestrictions restrictedComps = prof.getProperty(OccProfile.PROP_RESTRICTED_COMPONENTS);

					// Only the first object seeds the set; later objects are only checked against
					// it.
					if (firstObj && restrictedComps.isAccepted(obj))
						selectedProfs.add(prof);

					// A later object that disagrees with the first about any profile leaves the
					// chooser in its mixed state (null) and stops at once. Agreement on every
					// profile shows the shared set.
					if (!firstObj && ((restrictedComps.isAccepted(obj) && !selectedProfs.contains(prof))
								|| (!restrictedComps.isAccepted(obj) && selectedProfs.contains(prof)))) {
						comp.setObjs(null);
						return;
					}
				}

				firstObj = false;
			}

			comp.setObjs(selectedProfs);
		}
	}

	/**
	 * Elevators are gathered directly and from inside composites. Identity hashing keeps each
	 * instance once even if it is reached twice, and the linked set keeps the first-seen order.
	 */
	private static Set<Elevator> getElevators(Collection<? extends ICompElement> objs) {
		Set<Elevator> elevators = new LinkedIdentityHashSet<Elevator>();

		for (ICompElement obj : objs) {
			if (obj instanceof Elevator)
				elevators.add((Elevator)obj);
			else if (obj instanceof Composite)
				elevators.addAll(((Composite)obj).getDeepMembers(Elevator.class));
		}

		return elevators;
	}

	private static <T> Collection<T> filter(Collection<?> objs, Class<T> clazz) {
		return theUtil.filter(objs, clazz);
	}

	public static class EditorPanel extends guiPanel implements IPropConnection {
		/**
		 * Connections are updated, committed, bound and released in the order they were added.
		 */
		private List<IPropConnection> d_conns = new LinkedList<IPropConnection>();
		private Collection<ICompElement> d_objs = Collections.emptyList();

		public void update(Events changes) {
			for (IPropConnection conn : d_conns)
				conn.update(changes);
		}

		public void commit() {
			for (IPropConnection conn : d_conns)
				conn.commit();
		}

		protected void addConnection(IPropConnection conn) {
			d_conns.add(conn);
		}

		public void bind(Collection<ICompElement> objs) {
			d_objs = objs;

			for (IPropConnection conn : d_conns)
				conn.bind(objs);
		}

		public void release() {
			for (IPropConnection conn : d_conns)
				conn.release();

			// After release the panel reports an empty selection, not the previous objects.
			d_objs = Collections.emptyList();
		}

		public Collection<ICompElement> getObjects() {
			return d_objs;
		}
	}

	private static class SceneGeomPnl extends EditorPanel {
		public SceneGeomPnl() {
			guiTextField objType = new guiTextField();
			addConnection(new TextPropConnection(ImportedGeom.PROP_OBJECT_TYPE, objType));

			objType.setEnabled(false);

			guiComboBox<ImportType> importTypes = guiUtil.newCombo(
					(ImportType type) -> {
						// A null entry shows as an empty label with no description.
						if (type == null)
							return new Pair<String,String>("", null);
						return new Pair<String,String>(type.name, type.desc);
					},
					Stream.of(ImportType.values()).sorted(
							(ImportType t1, ImportType t2) -> {
								// IGNORED is always sorted first; the other types follow by name,
								// ignoring case.
								if (t1 == t2)
									return 0;
								if (t1 == ImportType.IGNORED)
									return -1;
								if (t2 == ImportType.IGNORED)
									return 1;
								return t1.name.compareToIgnoreCase(t2.name);
							}).collect(Collectors.toList()));
			// The double cast goes through Object because DefProp is built raw here and has to be
			// viewed with the typed property interface.
			addConnection(new ComboPropConn<ImportType>((CompElementActions.IObjectProp<ICompElement, ImportType>)(Object)new CompElementActions.DefProp(ImportedGeom.PROP_IMPORTED_TYPE),
						importTypes));

			GridBagHelper gb = new GridBagHelper(this);
			gb.d_rowSpace = 3;

			guiLabel typelbl = new guiLabel(Intl.intl("Object Type:"));
			typelbl.setToolTipText(Intl.intl("The object type as specified in the imported file."));
			guiLabel itypelbl = new guiLabel(Intl.intl("Import Type:"));
			itypelbl.setToolTipText("<html>"
					+ Intl.intl("The object type used when generating model elements.<br>This is determined automatically if imported from an IFC file."));
			gb.addRow(new Object[] {typelbl, objType, 1.0, 0});
			gb.addRow(new Object[] {itypelbl, importTypes, 1.0, 0});
		}
	}

	private static class ProfileFilterPnl extends EditorPanel {
		public ProfileFilterPnl(MerlinData md) {
			SetChooser<OccProfile> profileChooser = new SetChooser<OccProfile>(md,
					Intl.intl("Accepted Profiles"), Intl.intl("none"), false, false, md.profiles,
						OccProfile.class, Predicates.alwaysTrue());

			addConnection(new ProfileFilterConn(
					new CompElementActions.DefProp<>(
							OccProfile.PROP_RESTRICTED_COMPONENTS), profileChooser, md));

			GridBagHelper gb = new GridBagHelper(this);
			gb.add(new Object[] {
				Intl.intl("Accepted Profiles:"), profileChooser
			});
		}
	}

	private static class ElevatorPriorityConn extends APropConnection<PriorityChooser<Floor>> {
		public ElevatorPriorityConn(Object prop, PriorityChooser<Floor> chooser) {
			super(prop, chooser);

			getControl().getComm().addObserver(new Observer() {
				@Override public void update(Observable o, Object arg) {
					onControlChanged();
				}
			});
		}

		@Override
		public void initFromProp(Object prop, Collection<? extends ICompElement> objs,
				PriorityChooser<Floor> comp) {
			// The filter uses the servable floors only when all bound elevators share one set.
			// Otherwise no floor passes.
			Object availFloorsObj = Composite.getProperty(Elevator.PROP_SERVABLE_FLOORS, getObjs());
			Set<Floor> availFloors = (availFloorsObj instanceof Set<?>) ? (Set<Floor>)availFloorsObj : Collections.<Floor>emptySet();
			comp.setFilter(new Predicate<Floor>() {
				@Override public boolean test(Floor o) { return availFloors.contains(o); }
			});

			Object priority = Composite.getProperty(prop, objs);
			// A value that is not a list, such as a non-uniform value, clears the priority shown.
			comp.setPriority((priority instanceof List<?>) ? (List<Floor>)priority : null);
			comp.setModified(false);
		}

		@Override
		public void setProp(Object prop, Collection<? extends ICompElement> objs,
				PriorityChooser<Floor> comp) {
			List<Floor> floorPriority = comp.getPriority();
			// A null priority means there is nothing uniform to store, so nothing is written.
			if (floorPriority == null)
				return;

			// count out the non-default floors in the floor list
			int defaultIndex = 0;
			// Finds the last place where the list rises in working Z. Example: Z order 10, 5, 20,
			// 15 rises only from 5 to 20, so defaultIndex is 2. Floors from that index on are
			// treated as the default tail.
			for (int m=0; m<floorPriority.size()-1; ++m) {
				Floor f1 = floorPriority.get(m);
				Floor f2 = floorPriority.get(m+1);
				if (f1.getWorkingZ().compareTo(f2.getWorkingZ()) < 0)
					defaultIndex = m+1;
			}

			// No rise means every floor is already in the default order, so an empty priority list
			// is stored. When the rise ends at the last floor, the whole list is kept, not a
			// trimmed copy.
			if (defaultIndex == 0)
				floorPriority = Collections.emptyList();
			else if (defaultIndex < floorPriority.size()-1)
				floorPriority = floorPriority.subList(0, defaultIndex);

			setProp(prop, objs, floorPriority);
			initFromProp(prop, objs, comp);
		}

		public void setProp(Object prop, Collection<? extends ICompElement> objs, Object val) {
			// The priority is set for every object inside a single undo entry.
			@SuppressWarnings("unchecked") List<Floor> floorPriority = (List<Floor>)val;
			MerlinData md = MerlinApp.getApp().getData();
			Undo.begin(Intl.intl("Edit Floor Priority"));
			Undo.insertUndoEntry_propRestore(md, objs, prop);
			Composite.setProperty(prop, floorPriority, objs);
			Undo.end(md);
		}
	}

	private static class ElevatorPnl extends EditorPanel {
		@Override
		public void bind(Collection<ICompElement> objs) {
			// Non-elevator selections are reduced to their elevators, so every connection in this
			// panel works only on elevators.
			super.bind(SelectionEditorPanel.getElevators(objs));
		}
	}

	private static class ElevatorExtraPnl extends ElevatorPnl {

		public ElevatorExtraPnl() {
			super();

			guiComboBox<Floor> initFloorCB = new BasicFloorComboBox(MerlinApp.getApp().getData());
			// The call distance must be positive (0 is excluded).
			MerlinUDF callDistFld = new MerlinUDF(0, DoubleVR.above(0.0, true));
			callDistFld.setToolTipText(Intl.intl("The distance away from the elevator door at which an occupant can call the elevator."));

			// The call distance field is passed in, so it is given the same width as the floor
			// combo box.
			addConnection(new ElevatorFloorConn(
					new CompElementActions.DefProp<>(Elevator.PROP_INIT_FLOOR),
					initFloorCB, false, callDistFld));
			addConnection(new UDPropConnection(
					new CompElementActions.DefProp<>(Elevator.PROP_CALL_DISTANCE),
					callDistFld));
			
			guiMultiStateCheckBox doubleDeckCb = new guiMultiStateCheckBox(Intl.intl("Double-Deck"), false);
			doubleDeckCb.setToolTipText(String.format("<html>"
							+ Intl.intl("If checked, the elevator will use two decks to transport occupants.<br>Additionally to the discharge level, the level on top of the discharge level will also be used for discharge.") 
							+ "</html>"));
			addConnection(new BoolPropConnection(
					new CompElementActions.DefProp<>(Elevator.PROP_DOUBLE_DECK),
					doubleDeckCb));

			GridBagHelper gb = new GridBagHelper(this);
			gb.d_rowSpace = 1;
			gb.addRow(new Object[] {Intl.intl("Initial Floor:"), initFloorCB});
			gb.addRow(new Object[] {Intl.intl("Call Distance:"), callDistFld});
			gb.addRow(new Object[] {doubleDeckCb});
		}
	}

	private static class OnewayComboBox extends guiComboBox<EgressDoorDir> {
		public OnewayComboBox() {
			super(new EgressDoorDir[] {EgressDoorDir.ALL, EgressDoorDir.EAST, EgressDoorDir.WEST, EgressDoorDir.NORTH, EgressDoorDir.SOUTH});
			setRenderer(new DefaultListCellRenderer() {
				@Override
				public Component getListCellRendererComponent(JList<?> list, Object value,
						int index, boolean isSelected, boolean cellHasFocus) {
					Component c = super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);

					String name = "";

					if (value != null) {
						switch ((EgressDoorDir)value) {
						case EAST: name = Intl.intl("+X"); break;
						case WEST: name = Intl.intl("-X"); break;
						case NORTH: name = Intl.intl("+Y"); break;
						case SOUTH: name = Intl.intl("-Y"); break;
						default:
							name = Intl.intl("<disabled>");
						}
					}

					setText(name);
					return c;
				}
			});
		}
	}

	private static class OnewayProp extends CompElementActions.DefProp<ICompElement,EgressDoorDir> {
		public OnewayProp() {
			super(IEgressConnector.TRAVEL_DIR);
		}

		public void set(MerlinData md, Collection<? extends ICompElement> objs, EgressDoorDir dir) {
			super.set(md, objs, dir);

			// Turning one-way travel off also resets any corridor that has a constant speed
			// modifier to the default modifier. The restore entry is added before the change so
			// that undo brings the modifier back.
			if (dir == EgressDoorDir.ALL) {
				Collection<EgressCorridor> corridors = MerlinUtil.flatten(objs, EgressCorridor.class);

				List<EgressCorridor> escalators = new ArrayList<EgressCorridor>();
				for (EgressCorridor corridor : corridors) {
					SpeedModifier mod = corridor.getSpeedModifier();

					if (mod.type == SpeedModifier.Type.CONSTANT)
						escalators.add(corridor);
				}

				if (!escalators.isEmpty()) {
					SpeedModifier newMod = SpeedModifier.DEFAULT;
					Undo.insertUndoEntry_propRestore(md, escalators, IEgressOccupiable.SPEED_MODIFIER);
					Composite.setProperty(IEgressOccupiable.SPEED_MODIFIER, newMod, escalators);
				}
			}
		}
	}

	private static class ElevatorFloorConn extends ComboPropConn<Floor> {
		private final boolean isDischargeConn;
		private Component[] sameWidthComps;

		public ElevatorFloorConn(CompElementActions.IObjectProp<ICompElement, Floor> prop, guiComboBox<Floor> control,
				boolean isDischargeConn, Component... sameWidthComps) {
			super(prop, control);

			this.isDischargeConn = isDischargeConn;
			this.sameWidthComps = sameWidthComps;
		}

		public void initFromProp(Object prop, Collection<? extends ICompElement> objs,
				guiComboBox<Floor> comp) {
			// Stays null until the first elevator is seen; after that it holds only the floors
			// that every elevator can serve.
			Set<Floor> allServableFloors = null;
			for (Elevator elevator : getElevators(objs)) {
				Collection<Floor> serveFloors = elevator.getServableFloors();

				if (allServableFloors == null)
					allServableFloors = new IdentityHashSet<Floor>(serveFloors);
				else
					allServableFloors.retainAll(serveFloors);
			}

			// With no elevators in the selection, this set is null.
			final Set<Floor> availFloors = allServableFloors;
			IListenerStripper ls = guiUtil.stripListeners(comp);
			((MerlinComboBox<Floor>)comp).setFilter(new Predicate<Floor>() {
					@Override public boolean test(Floor o) {
						return availFloors.contains(o);
					}
				});
			ls.restore();

			// Measured after the filter changes the items, so the matched widths follow the
			// current contents.
			int cbWdith = comp.getPreferredSize().width;

			for (Component c : sameWidthComps) {
				Dimension d = c.getPreferredSize();
				c.setPreferredSize(new Dimension(cbWdith, d.height));
			}

			// Runs last so that the selection is made against the filtered item list.
			super.initFromProp(prop, objs, comp);
		}

		@Override
		public void setProp(Object prop, Collection<? extends ICompElement> objs, guiComboBox<Floor> comp) {
			if (comp.getSelectedIndex() < 0)
				return;

			if (!isDischargeConn) {
				super.setProp(prop, objs, comp);
				return;
			}

			MerlinData md = MerlinApp.getApp().getData();

			ITimingModel newTimingModel = null;
			try {
				// prompt the user
				int option = JOptionPane.showConfirmDialog(MerlinApp.getApp().getActiveFrame(),
						Intl.intl("Would you like to re-calculate the floor pickup/discharge times?"),
						Intl.intl("Re-calculate Floor Timing?"), JOptionPane.YES_NO_CANCEL_OPTION);

				// prompt user for new timing model if appropriate
				if (option == JOptionPane.YES_OPTION) {
					guiDialog timingDlg = new guiDialog(MerlinApp.getApp().getActiveFrame(),
							Intl.intl("Elevator Timing"), 9);
					NewElevatorDlg.TimingPnl timingPnl = new NewElevatorDlg.TimingPnl();
					timingDlg.getDialogPane().add(timingPnl);
					timingPnl.load(CreateElevator.getLastTimingModel());
					// Any result other than 1 means the timing dialog was dismissed, and it is
					// handled the same as Cancel.
					if (timingDlg.doModal() != 1)
						throw new CancellationException();
					newTimingModel = timingPnl.save();
				} else if (option != JOptionPane.NO_OPTION)
					throw new CancellationException();
			} catch (CancellationException e) {
				// Puts the control back to the stored floor, so the abandoned choice is not left
				// on screen.
				initFromProp(prop, objs, comp);
				return;
			}

			// apply all changes in one undo entry
			Undo.begin(Intl.intl("Set Discharge Floor"));
			((CompElementActions.IObjectProp) prop).set(md, objs,
					comp.getSelectedItem());
			if (newTimingModel != null)
			{
				// Only elevators that were selected directly get new times; elevators inside
				// composites are not included.
				for (Elevator elevator : filter(objs, Elevator.class)) {
					CreateElevator.distributeFloorTimes(md, elevator, newTimingModel);
				}
			}
			// Runs inside the undo group, before it closes.
			initFromProp(prop, objs, comp);
			Undo.end(md);
		}
	}

}
