package merlin.mv.gui;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.IdentityHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JSeparator;
import javax.swing.event.ListDataEvent;
import javax.swing.event.ListDataListener;

import static merlin.Intl.intl;
import merlin.MerlinApp;
import merlin.actions.AMerlinOp;
import merlin.actions.CompElementActions;
import merlin.actions.NewGroup;
import merlin.actions.SetWorkingGroup;
import merlin.actions.UIHook;
import merlin.actions.Undo;
import merlin.data.GeomComposite;
import merlin.data.ICompElement;
import merlin.data.MerlinData;
import merlin.data.egress.Floor;
import merlin.data.egress.FloorComposite;
import merlin.data.egress.FloorSort;
import merlin.data.egress.elevators.Elevator;
import merlin.data.egress.geom.EgressBlockage;
import merlin.data.egress.geom.EgressDoorDir;
import merlin.data.egress.geom.IEgressConnector;
import merlin.data.material.Material;
import merlin.data.value.IVariant;
import merlin.gui.APropEditPanel;
import merlin.gui.BasicFloorComboBox;
import merlin.gui.ElevatorLevelDlg;
import merlin.gui.MaterialBtn;
import merlin.gui.MerlinUDF;
import merlin.gui.NodeComboBox;
import merlin.gui.NodeComboModel;
import merlin.gui.PriorityChooser;
import merlin.gui.value.DiscreteVarEditor;
import merlin.gui.value.IVariantEditor;
import merlin.unitsystem.UnitSystem;
import merlin.util.MerlinProps;
import melvotra.gui.Application;
import melvotra.gui.GridBagHelper;
import melvotra.gui.HTMLBtn;
import melvotra.gui.guiComboBox;
import melvotra.gui.guiDialog;
import melvotra.gui.guiDoubleField;
import melvotra.gui.guiLabel;
import melvotra.gui.guiPanel;
import melvotra.gui.guiUnitDoubleField;
import melvotra.gui.guiValueField;
import melvotra.units.UnitDouble;
import melvotra.util.DoubleVR;
import melvotra.util.EventChannel;
import melvotra.util.Events;
import melvotra.util.IEventObserver;
import melvotra.util.IObservable;
import melvotra.util.IObserver;
import melvotra.util.Predicates;
import melvotra.util.theUtil;

public class SelectionEditorPanel extends APropEditPanel<MerlinProps> implements IEventObserver {

	/**
	 * Links a blockage texture property to a material button. The button notifies this object when
	 * the user picks a material.
	 */
	private static class BlockageMaterialConn extends APropConnection<MaterialBtn> implements IObserver {

		public BlockageMaterialConn(CompElementActions.IObjectProp<ICompElement, Material> prop, MaterialBtn btn) {
			super(prop, btn);
			btn.addObserver(this, false);
		}

		public void update(IObservable o, Object arg) {
			onControlChanged();
		}

		@Override
		public void initFromProp(Object prop, Collection<? extends ICompElement> objs, MaterialBtn comp) {
			Object val = ((CompElementActions.IObjectProp<ICompElement, ?>)prop).get(MerlinApp.getApp().getData(), objs);
			// A non-Material value, such as mixed values across the selection, shows as no
			// material. The button is then marked unmodified so that loading is not treated as an
			// edit.
			if (val == null || val instanceof Material)
				comp.setMaterial((Material)val);
			else
				comp.setMaterial(null);
			comp.setModified(false);
		} // initFromProp

		@Override
		public void setProp(Object prop, Collection<? extends ICompElement> objs,
		                       MaterialBtn comp) {
			Material tex = comp.getMaterial();
			// A null material is never written, so clearing the button leaves the objects'
			// textures unchanged.
			if (tex != null)
				setPropRecursive(intl("Set Texture"), (CompElementActions.IObjectProp<ICompElement, Material>)prop, objs, tex);
		} // BlockageMaterialConn.setProp

	} // class BlockageMaterialConn

	/**
	 * Edits an IVariant-valued property through a modal dialog. The modified flag is tracked
	 * locally, because the button has no edit state of its own.
	 */
	private static class VariantProp<ValType> extends APropConnection<HTMLBtn> {

		private final String d_propDesc;

		private final IVariantEditor<ValType> d_varEditor;

		private IVariant<ValType> d_currVal;

		private boolean d_modified;

		public VariantProp(String propDesc,
		                   CompElementActions.IObjectProp<ICompElement, IVariant<ValType>> prop,
		                   HTMLBtn btn, IVariantEditor<ValType> varEditor) {
			super(prop, btn);
			d_varEditor = varEditor;
			d_propDesc = propDesc;
			d_modified = false;
			btn.addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent e) {
					edit(prop);
				} // actionPerformed
			});
		} // VariantProp constructor

		private void edit(Object prop) {
			guiPanel editorPnl = d_varEditor.getEditorPanel(UnitSystem.getType(1, true));
			d_varEditor.load(editorPnl, d_currVal);

			JFrame parent = Application.getApp() != null ? Application.getApp().getActiveFrame() : null;
			String title = String.format(intl("Edit %s"), d_propDesc);

			guiDialog dlg = new guiDialog(parent, title, 9);

			guiPanel c = dlg.getDialogPane();
			c.setLayout(new BorderLayout());
			c.add(editorPnl, BorderLayout.CENTER);

			// A result of 1 is taken as the accept result of the modal dialog.
			if (dlg.doModal() == 1 && dlg.isModified()) {
				@SuppressWarnings("cast") // cast should not be necessary
				IVariant<ValType> newVal = (IVariant<ValType>)d_varEditor.save(editorPnl);
				// The value is committed only when the dialog was accepted, changed, produced a
				// non-null value, and differs from the current one. After the commit, the button
				// text is refreshed from the stored property.
				if (newVal != null && !theUtil.equal(d_currVal, newVal)) {
					d_modified = true;
					d_currVal = newVal;
					onControlChanged();
					initFromProp();
				}
			}

		} // VariantProp.edit

		@SuppressWarnings("unchecked") // cast should not be necessary
		@Override
		public void setProp(Object prop, Collection<? extends ICompElement> objs,
		                       HTMLBtn comp) {
			setPropRecursive(String.format(intl("Edit %s"), d_propDesc),
				(CompElementActions.IObjectProp<ICompElement, IVariant<ValType>>)prop, objs, d_currVal);
		} // VariantProp.setProp

		@SuppressWarnings("unchecked") // cast should not be necessary
		@Override
		public void initFromProp(Object prop, Collection<? extends ICompElement> objs, HTMLBtn comp) {
			Object value = ((CompElementActions.IObjectProp<ICompElement, ?>)prop).get(
				MerlinApp.getApp().getData(), objs);
			// A non-IVariant value, including the case where the selected objects disagree, is
			// treated as mixed and shown as "varies".
			d_currVal = (value instanceof IVariant) ? (IVariant<ValType>)value : null;
			if (d_currVal != null)
				comp.setText(d_varEditor.describe(d_currVal));
			else
				comp.setText("&lt;" + intl("varies") + "&gt;");

			setModified(comp, false);
		} // VariantProp.initFromProp

		@Override
		protected boolean isModified(HTMLBtn comp) {
			return d_modified;
		}

		@Override
		protected void setModified(HTMLBtn comp, boolean modified) {
			d_modified = modified;
		}

	}

	public static class UDPropConnection extends NumberPropConn<UnitDouble> {

		public UDPropConnection(
			CompElementActions.IObjectProp<ICompElement, UnitDouble> prop,
			guiUnitDoubleField control) {

			super(prop, (guiValueField<UnitDouble>)control, UnitDouble.class);

		}

	} // class UDPropConnection

	public static class DoublePropConn extends NumberPropConn<Double> {

		public DoublePropConn(
			CompElementActions.IObjectProp<ICompElement, Double> prop,
			guiDoubleField control) {

			super(prop, (guiValueField<Double>)control, Double.class);

		}

	} // class DoublePropConn

	/**
	 * Composite connection that fans bind, release, commit and update out to its child
	 * connections.
	 */
	public static class EditorPanel extends guiPanel implements IPropConnection {

		private List<IPropConnection> d_conns = new LinkedList<>();

		private Collection<ICompElement> d_objs = Collections.emptyList();

		@Override
		public void update(Events events) {
			// Each connection sees every event batch. The order is the order in which the
			// connections were added.
			for (IPropConnection conn : d_conns)
				conn.update(events);
		}

		@Override
		public void commit() {
			for (IPropConnection conn : d_conns) {
				conn.commit();
			} // for
		} // EditorPanel.commit

		protected void addConnection(IPropConnection conn) {
			d_conns.add(conn);
		}

		@Override
		public void bind(Collection<ICompElement> objs) {
			// The collection is stored as given, not copied, and is shared with every connection.
			d_objs = objs;
			for (IPropConnection conn : d_conns)
				conn.bind(objs);
		}

		@Override
		public void release() {
			for (IPropConnection conn : d_conns)
				conn.release();
			// After release, getObjects returns an empty list, never null.
			d_objs = Collections.emptyList();
		}

		public Collection<ICompElement> getObjects() {
			return d_objs;
		}

	}

	// Adds the "State" button for corridor doors.
	@SuppressWarnings("unused")
	private static void addCorridorDoorState(EditorPanel pnl, GridBagHelper gb) {
		HTMLBtn stateBtn = new HTMLBtn("");
		IVariantEditor<Boolean> varEditor = new DiscreteVarEditor<Boolean>(true, intl("Open"), false, intl("Closed"));
		pnl.addConnection(new VariantProp<Boolean>(intl("Door State"),
			new CompElementActions.DefProp<>(IEgressConnector.STATE), stateBtn,
			varEditor));
		gb.addRow(new Object[]{intl("State:"), stateBtn, 1.0, 0});
	} // addCorridorDoorState

	private static void addConnectorState(EditorPanel pnl, GridBagHelper gb) {
		HTMLBtn stateBtn = new HTMLBtn("");
		IVariantEditor<EgressDoorDir> varEditor = new DiscreteVarEditor<EgressDoorDir>(EgressDoorDir.getMap(Predicates.<EgressDoorDir>alwaysTrue()));
		pnl.addConnection(new VariantProp<EgressDoorDir>(intl("Door State"),
			new CompElementActions.DefProp<>(IEgressConnector.STATE), stateBtn,
			varEditor));
		gb.addRow(new Object[]{intl("State:"), stateBtn, 1.0, 0});
	} // addConnectorState

	private static class BlockageSect extends EditorPanel {

		public BlockageSect() {
			guiDoubleField fldFactor = new guiDoubleField(0.0);
			// The speed factor is limited to the closed range 0.0 to 1.0, with both ends allowed.
			fldFactor.setValueRange(DoubleVR.between(0.0, 1.0, true, true));
			addConnection(new DoublePropConn(new CompElementActions.DefProp<>(EgressBlockage.SPEED_FACTOR),
			    fldFactor));

			HTMLBtn stateBtn = new HTMLBtn("");
			IVariantEditor<Boolean> varEditor = new DiscreteVarEditor<Boolean>(true, intl("Blocking"), false, intl("Non-blocking"));
			addConnection(new VariantProp<Boolean>(intl("Blockage State"),
				new CompElementActions.DefProp<>(EgressBlockage.STATE), stateBtn,
				varEditor));

			guiPanel p = new guiPanel(new GridBagLayout());
			GridBagHelper gb = new GridBagHelper(p);
			gb.d_rowSpace = 1;

			gb.addRow(new Object[]{intl("Speed Factor:"), fldFactor, 1.0, 0});
			gb.addRow(new Object[]{intl("State:"), stateBtn, 1.0, 0});

			setLayout(new BorderLayout());
			add(p, BorderLayout.CENTER);
		} // BlockageSect constructor

	} // class BlockageSect

	private static class BlockageVisSect extends EditorPanel {

		public BlockageVisSect() {
			MaterialBtn btn = new MaterialBtn(true);
			btn.setPreferredSize(new Dimension(64, 64));
			addConnection(new BlockageMaterialConn(new CompElementActions.DefProp<>(EgressBlockage.TEXTURE), btn));

			GridBagHelper gb = new GridBagHelper(this);
			gb.addRow(new Object[]{intl("Material:"), btn});
		}

	} // class BlockageVisSect

	private static final guiLabel s_dmyLbl = new guiLabel("blah");

	/**
	 * This matches the component height to a reference label's preferred height minus 2 px, so the
	 * combo lines up with label rows.
	 */
	private static void adjustHeight(JComponent comp) {
		comp.setPreferredSize(new Dimension(
			comp.getPreferredSize().width, s_dmyLbl.getPreferredSize().height - 2));
	}

	private static class NewCompGroupPnl extends EditorPanel {

		private final MerlinData d_md;

		private final NodeComboBox<?> d_nodeCB;

		private final guiLabel d_nodeLbl;

		public NewCompGroupPnl(MerlinData md) {
			d_md = md;

			EgressNodeComboModel nodeModel = new EgressNodeComboModel(md);
			d_nodeCB = new NodeComboBox<GeomComposite>(nodeModel);
			Dimension prefSize = d_nodeCB.getPreferredSize();

			// Combos narrower than 300 px are forced to 120 px wide. Wider preferred sizes are
			// kept as they are.
			if (prefSize.width < 300) {
				prefSize.width = 120;
				d_nodeCB.setPreferredSize(prefSize);
			}

			adjustHeight(d_nodeCB);
			d_nodeLbl = new guiLabel(intl("Group:"));

			guiLabel title = new guiLabel(intl("New Egress Components"));
			title.setFont(title.getFont().deriveFont(Font.BOLD));

			GridBagHelper gb = new GridBagHelper(this, false);
			gb.d_rowSpace = 1;

			gb.addRow(new Object[]{ title, GridBagHelper.REMAINING });
			gb.addIdentRow(new Object[]{ d_nodeLbl, d_nodeCB });
			gb.finalizeRows();			

		} // constructor

		private void updateEnabledStatus() {
			// The group choice is disabled while floor auto-selection is on, and it is
			// re-evaluated on bind and on FloorSort events.
			boolean nodeEnabled = !d_md.floorSortOptions.get(FloorSort.AUTO_SELECT_FLOOR);
			d_nodeLbl.setEnabled(nodeEnabled);
			d_nodeCB.setEnabled(nodeEnabled);
		}

		@Override
		public void bind(Collection<ICompElement> objs) {
			super.bind(objs);
			updateEnabledStatus();
		}

		@Override
		public void update(Events events) {
			if (events.isAffected(FloorSort.class))
				updateEnabledStatus();
		}

	} // class NewCompGroupPnl

	private static class EgressNodeComboModel extends NodeComboModel<GeomComposite> {

		private static class RootFinder implements NodeComboModel.RootFinder<GeomComposite> {

			@Override
			public Collection<? extends GeomComposite<?>> getRoots(MerlinData md) {
				// The only root is the active floor, and it is itself listed as a selectable
				// group.
				return Arrays.asList(md.activeFloor());
			}

			@Override
			public boolean includeRoot() {
				return true;
			}

			@Override
			public Predicate<? super GeomComposite> getFilter(MerlinData md) {
				return Predicates.alwaysTrue();
			}

		} // class RootFinder

		private static final String NEW_GROUP_ITEM = intl("<Add New...>");

		private final MerlinData d_data;

		private final ListDataListener d_listener;

		public EgressNodeComboModel(MerlinData md) {
			super(md, GeomComposite.class, new RootFinder());
			d_data = md;
			d_listener = new ListDataListener() {
				// This fires on every contents change while attached. It sets the active floor's
				// working group to whatever node the model currently selects. Write lock and undo
				// block are both opened inside the op, and the lock is released in finally even if
				// the change throws.
				@Override public void contentsChanged(final ListDataEvent e) {
					AMerlinOp op = new AMerlinOp() {
						@Override
						public void run(MerlinApp app, MerlinData md) {
							md.beginWrite();
							try {
								Undo.begin(intl("Change Working Group"));
								@SuppressWarnings("unchecked") // should not be necessary
								NodeComboModel<GeomComposite> model = (NodeComboModel<GeomComposite>)e.getSource();
								SetWorkingGroup.setWorkingGroup(md, md.activeFloor(), model.getSelectedNode());
								Undo.end(md);
							}
							finally {
								md.endWrite();
							}
						} // run
					};
					UIHook.run(UIHook.getComponent(e),
					   "SelectionEditorPane.EgressNodeComboModel.ListDataListener.contentsChanged",
					   op, 20);
				} // EgressNodeComboModel.contentsChanged

				@Override public void intervalAdded(ListDataEvent e) { }
				@Override public void intervalRemoved(ListDataEvent e) { }
			}; // new ListDataListener

			md.getEvents().addObserver(this);
		} // constructor

		@Override
		protected Collection<?> getObjects() {
			// The list is sized for the two synthetic entries prepended ahead of the real nodes:
			// the add-new item and a separator. With 5 nodes, the capacity is 7.
			Collection<?> superObjs = super.getObjects();
			ArrayList<Object> objs = new ArrayList<Object>(superObjs.size() + 2);

			objs.add(NEW_GROUP_ITEM);
			objs.add(new JSeparator(JSeparator.HORIZONTAL));
			objs.addAll(superObjs);

			return objs;
		} // EgressNodeComboModel.getObjects

		@Override
		public void setSelectedItem(Object anObject) {
			// Reference comparison is intentional: NEW_GROUP_ITEM is the single string instance
			// inserted by getObjects. Choosing it runs the add-group op instead of changing the
			// selection, so the pseudo item never becomes the selected node.
			if (anObject == NEW_GROUP_ITEM) {
				AMerlinOp op = new AMerlinOp() {
					@Override
					public void run(MerlinApp app, MerlinData md) {
						Floor activeFloor = md.floors.getActive();
						NewGroup.addNewGroup(MerlinApp.getApp(), md, Arrays.asList(activeFloor), activeFloor);
					}
				};
				UIHook.run(null, "SelectionEditorPanel.EgressNodeComboModel.setSelectedItem",
				           op, 20);
			}
			else {
				super.setSelectedItem(anObject);
			}
		} // EgressNodeComboModel.setSelectedItem

		@Override
		public void update(Events events) {
			// The listener is detached while the model refreshes and reselects the working group.
			// Otherwise the resulting contentsChanged would start a "Change Working Group"
			// undoable operation for a change that came from the data.
			removeListDataListener(d_listener);
			super.update(events);

			boolean update = false;

			for (EventChannel<? extends FloorComposite> channel :
				events.getAffectedChannels(FloorComposite.class)) {
				if (channel.hasChangedObjs(FloorComposite.ACTIVE_FLOOR_CHANGED)) {
					update = true;
					break;
				} // if
			} // for

			for (EventChannel<? extends Floor> channel :
				events.getAffectedChannels(Floor.class)) {
				if (channel.hasChangedObjs(Floor.WORKING_GROUP_CHANGED)) {
					update = true;
					break;
				} // if
			} // for

			// The selection is resynchronized only when the active floor or a floor's working
			// group changed. Other events leave the user's current selection alone.
			if (update)
				setSelectedNode(d_data.activeFloor().getWorkingGeomGroup());

			addListDataListener(d_listener);
		} // EgressNodeComboModel.update

	} // class EgressNodeComboModel

	private static class ElevatorPnl extends EditorPanel {

		@SuppressWarnings("unchecked")
		@Override
		public void bind(Collection<ICompElement> objs) {
			// Only the elevators among the selected elements are bound. Other element types are
			// filtered out before the connections see them.
			super.bind((Collection<ICompElement>)(Collection<?>)getElevators(objs));
		}

	}

	private static class ElevatorDataPnl extends ElevatorPnl {

		public ElevatorDataPnl() {
			MerlinUDF sepFld = new MerlinUDF(9);
			sepFld.setToolTipText(intl("The approximate number of people in a full load."));
			addConnection(new UDPropConnection(new CompElementActions.DefProp<>(Elevator.PROP_NOMINAL_LOAD),
			                                   sepFld));

			MerlinUDF openDelayFld = new MerlinUDF(1);
			openDelayFld.setToolTipText(intl("The minimum time an elevator door stays open on a pickup floor."));
			addConnection(new UDPropConnection(new CompElementActions.DefProp<>(Elevator.PROP_OPEN_DELAY),
			                                   openDelayFld));

			MerlinUDF closeDelayFld = new MerlinUDF(1);
			closeDelayFld.setToolTipText(intl("The door closing delay after the last occupant goes through on a pickup floor."));
			addConnection(new UDPropConnection(new CompElementActions.DefProp<>(Elevator.PROP_CLOSE_DELAY),
			                                   closeDelayFld));

			GridBagHelper gb = new GridBagHelper(this);
			gb.d_rowSpace = 1;

			gb.addRow(new Object[]{ intl("Nominal Load:"), sepFld });
			gb.addRow(new Object[]{ intl("Open Delay:"), openDelayFld });
			gb.addRow(new Object[]{ intl("Close Delay:"), closeDelayFld });
		} // ElevatorDataPnl constructor

	} // class ElevatorDataPnl

	private static class ElevatorLevelPnl extends ElevatorPnl {

		private Set<Elevator> d_objs;

		public ElevatorLevelPnl() {
			guiComboBox<Floor> dischargeCB = new BasicFloorComboBox(MerlinApp.getApp().getData());
			addConnection(new ElevatorFloorConn(new CompElementActions.DefProp<>(Elevator.PROP_DISCHARGE_FLOOR),
			                                    dischargeCB, true));

			HTMLBtn levelBtn = new HTMLBtn(intl("Edit"));
			levelBtn.addActionListener(new LevelActionListener());

			MerlinData md = MerlinApp.getApp().getData();
			PriorityChooser<Floor> priorityChooser =
				new PriorityChooser<Floor>(md, intl("Floor Priority"), intl("top-down"),
				                           md.floors, Floor.class, null);

			priorityChooser.setSorter(new Comparator<Floor>() {
				// The sort is descending by working Z, so higher floors come first, matching the
				// "top-down" label. A null Z would throw.
				@Override public int compare(Floor o1, Floor o2) {
					// We assume no null values:
					return o2.getWorkingZ().compareTo(o1.getWorkingZ());
			}});

			addConnection(new ElevatorPriorityConn(Elevator.PROP_FLOOR_PRIORITY, priorityChooser));

			GridBagHelper gb = new GridBagHelper(this);
			gb.d_rowSpace = 1;

			gb.addRow(new Object[]{ intl("Discharge Floor:"), dischargeCB });
			gb.addRow(new Object[]{ intl("Floor Priority:"), priorityChooser });
			gb.addRow(new Object[]{ intl("Level Data:"), levelBtn });
		} // ElevatorLevelPnl constructor

		@Override
		public void bind(Collection<ICompElement> objs) {
			// The elevator subset is captured for the level dialog before the connections are
			// bound. release resets it to an empty set, so a later button press edits nothing.
			d_objs = getElevators(objs);
			super.bind(objs);
		}

		@Override
		public void release() {
			d_objs = Collections.emptySet();
			super.release();
		}

		private class LevelActionListener implements ActionListener {

			@Override
			public void actionPerformed(ActionEvent e) {
				MerlinData md = MerlinApp.getApp().getData();
				// Keys are compared by identity, not equals, so two distinct Floor objects stay
				// separate even when they compare equal.
				Map<Floor, Elevator.LevelData> levelData = new IdentityHashMap<Floor, Elevator.LevelData>();
				Elevator toPass = null;
				boolean uniqueDischarge = false;

				// Only a single-elevator selection passes an elevator to the dialog. The first
				// pass sets toPass, and any later pass clears it to null and keeps it null.
				for (Elevator elevator : d_objs) {
					if (!uniqueDischarge) {
						toPass = elevator;
						uniqueDischarge = true;
					}
					else if (uniqueDischarge)
						toPass = null;

					Map<Floor, Elevator.LevelData> eLevelData = elevator.getLevelData();

					for (Map.Entry<Floor, Elevator.LevelData> entry : eLevelData.entrySet()) {
						Floor floor = entry.getKey();
						Elevator.LevelData ld = entry.getValue();

						// This merges level data across all selected elevators per floor. The
						// first value seen for a floor is kept, and a later unequal value turns
						// the entry to null. Once an entry is null, it stays null even if later
						// elevators agree with each other.
						if (!levelData.containsKey(floor))
							levelData.put(floor, ld);
						else {
							Elevator.LevelData existing = levelData.get(floor);
							if (existing != null && !existing.equals(ld))
								levelData.put(floor, null);
						}
					}
				}

				ElevatorLevelDlg dlg = new ElevatorLevelDlg(MerlinApp.getApp().getActiveFrame(),
				                                            levelData, toPass);
				// Every selected elevator gets the same level data map from the dialog. The undo
				// entry that restores the old per-elevator values must be inserted before that
				// write.
				if (dlg.doModal() == 1) {
					// Updates are paused here and resumed only on the normal path. If an exception
					// escapes between the two calls, updates stay paused and the undo block stays
					// open.
					md.pauseUpdates();
					Undo.begin(intl("Edit Elevator Levels"));
					Undo.insertUndoEntry_propRestore(md, d_objs, Elevator.PROP_LEVEL_DATA);

					Map<Floor, Elevator.LevelData> newLevelData = dlg.getLevelData();
					for (Elevator elevator : d_objs)
						elevator.setLevelData(newLevelData);

					Undo.end(md);
					md.resumeUpdates();
				}
			}

		} // class LevelActionListener

	} // class ElevatorLevelPnl
}
