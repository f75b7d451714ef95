package merlin.mv.gui;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Observable;
import java.util.Observer;
import java.util.Set;
import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

import merlin.Intl;
import merlin.MerlinApp;
import merlin.actions.AMerlinOp;
import merlin.actions.CompElementActions;
import merlin.actions.UIHook;
import merlin.actions.Undo;
import merlin.actions.floorextract.GenerateModelFromBIM;
import merlin.data.ICompElement;
import merlin.data.IOpacity;
import merlin.data.IRestorable;
import merlin.data.MerlinData;
import merlin.data.MerlinSelectionModel;
import merlin.data.Opacity;
import merlin.data.egress.Floor;
import merlin.data.egress.agents.EgressAgent;
import merlin.data.egress.agents.EgressAgentComp;
import merlin.data.egress.geom.EgressCorridor;
import merlin.data.egress.geom.EgressDoor;
import merlin.data.egress.geom.IEgressOccupiable;
import merlin.data.material.Material;
import merlin.gui.APropEditPanel;
import merlin.gui.MaterialBtn;
import merlin.gui.MerlinUDF;
import merlin.gui.stat.CompactCurvePnl;
import merlin.gui.value.IValEditor;
import merlin.util.MerlinProps;

import org.jscience.physics.units.NonSI;
import org.jscience.physics.units.SI;
import org.jscience.physics.units.Unit;
import melvotra.gui.GridBagHelper;
import melvotra.gui.HTMLBtn;
import melvotra.gui.Modifiable;
import melvotra.gui.colorscheme.ColorButton;
import melvotra.gui.guiDialog;
import melvotra.gui.guiIntField;
import melvotra.gui.guiMultiStateCheckBox;
import melvotra.gui.guiPanel;
import melvotra.gui.guiUnitDoubleField;
import melvotra.units.UnitDouble;
import melvotra.units.UnitDoubleVR;
import melvotra.util.EventChannel;
import melvotra.util.Events;
import melvotra.util.IEventObserver;
import melvotra.util.IObservable;
import melvotra.util.IObserver;
import melvotra.util.stat.IDistributedVal;
import melvotra.util.theUtil;

/**
 * Property editor for the current selection. It keeps one list of section panels bound to the
 * selected elements and rebuilds them when the selection or the element tree changes.
 */
public class SelectionEditorPanel extends APropEditPanel<MerlinProps> implements IEventObserver
{
	private MerlinData d_md;
	private List<EditorPanel> d_activePanels;
	
	/**
	 * Adapts a property stored as a plain double in a fixed storage unit to a UnitDouble for the
	 * field.
	 */
	private static class DToUDProp<ObjT> implements CompElementActions.IObjectProp<ObjT, UnitDouble>
	{
		private final Unit d_storageUnit;
		private final CompElementActions.IObjectProp<ObjT, Double> d_dProp;
		
		public DToUDProp(Unit storageUnit, CompElementActions.IObjectProp<ObjT, Double> dProp)
		{
			d_storageUnit = storageUnit;
			d_dProp = dProp;
		}
		
		@Override
		public Object get(MerlinData md, Collection<? extends ObjT> objs)
		{
			Object v = d_dProp.get(md, objs);
			// Any value that is not a Double, such as a mixed-value marker, is passed through
			// unchanged.
			return (v instanceof Double) ? new UnitDouble(((Double)v).doubleValue(), d_storageUnit) : v;
		}

		@Override
		public void set(MerlinData md, Collection<? extends ObjT> objs, UnitDouble newVal)
		{
			// The field value is converted into the storage unit before it is written. For
			// example, with METER storage, 150 cm is written as 1.5.
			d_dProp.set(md, objs, newVal.getValue(d_storageUnit));
		}
	}
	
	public static class UDPropConnection extends NumberPropConn<UnitDouble>
	{
		public UDPropConnection(CompElementActions.IObjectProp<ICompElement, UnitDouble> prop, guiUnitDoubleField control)
		{
			super(prop, control, UnitDouble.class);
		}
	}
	
	/**
	 * A section of the editor. It fans bind, release, commit and update out to every connection
	 * added to it.
	 */
	public static class EditorPanel extends guiPanel implements IPropConnection
	{
		private List<IPropConnection> d_conns = new LinkedList<>();
		private Collection<ICompElement> d_objs = Collections.emptyList();
		
		@Override
		public void update(Events events)
		{
			for(IPropConnection conn : d_conns)
				conn.update(events);
		}
		
		@Override
		public void commit()
		{
			for(IPropConnection conn : d_conns)
				conn.commit();
		}

		protected void addConnection(IPropConnection conn)
		{
			d_conns.add(conn);
		}
		
		@Override
		public void bind(Collection<ICompElement> objs)
		{
			d_objs = objs;
			for(IPropConnection conn : d_conns)
				conn.bind(objs);
		}
		
		@Override
		public void release()
		{
			for(IPropConnection conn : d_conns)
				conn.release();
			// After release the section reports an empty collection, never the old selection.
			d_objs = Collections.emptyList();
		}
		
		public Collection<ICompElement> getObjects() { return d_objs; }
	}
	
	public interface IPropConnection extends IEventObserver
	{
		void bind(Collection<ICompElement> objs);
		void release();
		void commit();
	}
	
	private static ColorButton newColorButton()
	{
		ColorButton cb = new ColorButton(1);
		cb.setText(Intl.intl("<multiple>"));
		// reduce side margins to allow for smaller minimum size
		Insets margin = cb.getMargin();
		cb.setMargin(new Insets(margin.top, 3, margin.bottom, 3));
		return cb;
	}
	
	/**<summary>If the remaining space is not enough for N rows then add the previous panel to the list and create a new panel.</summary> */
	private static GridBagHelper prepareNewPropRow(GridBagHelper gb, List<EditorPanel> panels, int rowsToAdd)
	{
		// Each section panel holds at most three rows. When the current row plus the rows to add
		// would pass three, the full panel is stored and a fresh one is started. For example, at
		// row 2, adding 2 rows gives 4, which is more than 3, so a new panel is started.
		if(gb.getCurrentRow() + rowsToAdd > 3)
		{
			panels.add((EditorPanel)gb.getPanel());
			EditorPanel panel = new EditorPanel();
			gb = new GridBagHelper(panel);
			gb.d_rowSpace = 1;
		}
		// The caller must keep using the returned helper, because it may now point at a new panel.
		return gb;
	}
	
	private static void finalizePropPnl(GridBagHelper gb, List<EditorPanel> panels)
	{
		// A panel with no rows is never added, so no empty section appears.
		if(gb.getCurrentRow() > 0)
			panels.add((EditorPanel)gb.getPanel());
	}
	
	public void updatePanels()
	{
		MerlinSelectionModel sel = d_md.selection;
		
		// Old panels are released before new ones are chosen, so their connections stop pointing
		// at the previous selection.
		for(EditorPanel panel : d_activePanels)
		{
			panel.release();
		}
		Set<ICompElement> objs = sel.getSelected(ICompElement.class);
		// The same set is bound to every active panel, so all sections edit the same elements.
		d_activePanels = getActivePanels(objs);
		for(EditorPanel pp : d_activePanels)
		{
			pp.bind(objs);
		}
	}
	
	private void updateLayout()
	{
		// The rebuild is queued on the Swing event thread. It reads d_activePanels when it runs,
		// not when it is queued.
		SwingUtilities.invokeLater(new Runnable()
		{
			@Override
			public void run()
			{
				removeAll();
				for(EditorPanel panel : d_activePanels)
				{
					addSeparator();
					addSection(panel);
				}
				
				revalidate();
				repaint();
			}
			
		});
	}
	
	@Override
	public void update(Events events)
	{
		for(EventChannel<?> channel : events.getChannels())
		{
			if(((EventChannel)channel).containsChange(MerlinData.SELECTION_CHANGED)
					|| ((EventChannel)channel).containsChange(MerlinData.CHILD_ADDED)
					|| ((EventChannel)channel).containsChange(MerlinData.CHILD_REMOVED))
			{
				// Rebuilding once is enough however many channels report a change, hence the
				// break.
				updatePanels();
				updateLayout();
				break;
			}
		}
		// This runs after any rebuild, so events reach the newly bound panels.
		for(EditorPanel panel : d_activePanels)
			panel.update(events);
	}
	
	// ------------------------------------------------------------------------
	private static class OpacityConn extends UDPropConnection
	{
		public OpacityConn(guiUnitDoubleField fld)
		{
			super(new OpacityUDProp(), fld);
			
			// An empty field is allowed so that a mixed selection can be shown without a number.
			fld.setEmptyAllowed(true);
			fld.setValueRange(UnitDoubleVR.between(0, 100, NonSI.PERCENT, true, true));
			fld.setColumns(5);
		}
		
		private static class OpacityUDProp implements CompElementActions.IObjectProp<ICompElement, UnitDouble>
		{
			/**
			 * Opacity is stored as a fraction from 0 to 1 and shown as a percent from 0 to 100.
			 */
			private final CompElementActions.IObjectProp<ICompElement, IOpacity> d_opacity = new CompElementActions.DefProp<>(MerlinData.OPACITY);
			
			@Override
			public Object get(MerlinData md, Collection<? extends ICompElement> objs)
			{
				Object val = d_opacity.get(md, objs);
				// A value that is not an IOpacity, such as a mixed selection, is returned as-is so
				// the field can show it.
				if(!(val instanceof IOpacity))
					return val;
				Double cval = (double)((IOpacity)val).getValue();
				// For example, a stored 0.25 is shown as 25%.
				return new UnitDouble(cval * 100, NonSI.PERCENT);
			}

			@Override
			public void set(MerlinData md, Collection<? extends ICompElement> objs, UnitDouble newVal)
			{
				UnitDouble udval = newVal;
				// For example, an entry of 40% is stored as 0.4f.
				IOpacity opacityVal = new Opacity((float)(udval.getValue(NonSI.PERCENT) * 0.01));
				d_opacity.set(md, objs, opacityVal);
			}
		}
	}
	
	// ------------------------------------------------------------------------
	private static class ColorComp extends JPanel implements Modifiable
	{
		public final guiMultiStateCheckBox checkBox;
		public final ColorButton btn;
		
		public ColorComp(guiMultiStateCheckBox colorCB, ColorButton cb)
		{
			checkBox = colorCB;
			btn = cb;
		}
		
		@Override
		public boolean isModified()
		{
			// The check box is optional. When it is absent, only the button decides the modified
			// state.
			return (checkBox != null && checkBox.isModified()) || btn.isModified();
		}

		@Override
		public void setModified(boolean modified)
		{
			if(checkBox != null)
				checkBox.setModified(modified);
			btn.setModified(modified);
		}
		
	}
	
	// ------------------------------------------------------------------------
	/**<summary> Connection between a color button and the color property that it represents.
	 * </summary>
	 */
	private static class ColorConn extends APropConnection<ColorButton> implements Observer
	{
		public ColorConn(ColorButton cb) { this(cb, MerlinData.COLOR); }
		public ColorConn(ColorButton cb, Object prop)
		{
			super(new CompElementActions.DefProp<ICompElement, Color>(prop), cb);
			cb.addObserver(this);
		}
		
		@Override
		public void update(Observable o, Object arg) { onControlChanged(); }
		
		@Override
		public void initFromProp(Object prop, Collection<? extends ICompElement> objs, ColorButton comp)
		{
			Object val = ((CompElementActions.IObjectProp<ICompElement, Color>)prop).get(MerlinApp.getApp().getData(), objs);
			// No color shows white. A non-Color value means the selection is mixed, so the button
			// gets null.
			if(val == null)
				comp.setColor(Color.WHITE);
			else if(val instanceof Color)
				comp.setColor((Color)val);
			else
				comp.setColor(null);
			comp.setModified(false);
		}

		@Override
		public void setProp(Object prop, Collection<? extends ICompElement> objs, ColorButton comp)
		{
			Color color = comp.getColor();
			// A null color means nothing was chosen, so no property is written.
			if(color != null)
			{
				setPropRecursive(Intl.intl("Set Color"), (CompElementActions.IObjectProp<ICompElement,Color>)prop, objs, color);
			}
			// TODO: support unsetting Color
		}
	}
	
	// ------------------------------------------------------------------------
	private static class ColorDefProp extends CompElementActions.DefProp<ICompElement, Boolean>
	{
		public ColorDefProp() { super(MerlinData.COLOR); }
		
		@Override
		protected Object get(MerlinData md, Object prop, ICompElement obj)
		{
			Object val = obj.getProperty(prop);
			// Reports false when no color is set and true for any Color. Other values are passed
			// through so a mixed state reaches the check box.
			if(val == null)
				return false;
			if(val instanceof Color)
				return true;
			return val;
		}

		@Override
		protected void set(MerlinData md, Object prop, ICompElement obj, Boolean newVal)
		{
			Color newColor = getNewColor(md, prop, obj, newVal);
			obj.setProperty(prop, newColor);
		}
		
		private Color getNewColor(MerlinData md, Object prop, ICompElement obj, Boolean newVal)
		{
			// Unchecking clears the color, and checking sets it to white.
			if(!newVal)
				return null;
			return Color.WHITE;
		}
	}
	
	// -------------------------------------------------------------------------
	private static class MaterialConn extends APropConnection<MaterialBtn> implements IObserver
	{
		public MaterialConn(MaterialBtn btn)
		{
			super(new MaterialProp(), btn);
			btn.addObserver(this, true);
		}
		
		public void update(IObservable source, Object arg) { onControlChanged(); }
		
		@Override
		public void setProp(Object prop, Collection<? extends ICompElement> objs, MaterialBtn comp)
		{
			Material mat = comp.getMaterial();
			setPropRecursive(Intl.intl("Set Material"), (CompElementActions.IObjectProp)prop, objs, mat);
		}

		@Override
		public void initFromProp(Object prop, Collection<? extends ICompElement> objs, MaterialBtn comp)
		{
			Object val = ((CompElementActions.IObjectProp)prop).get(MerlinApp.getApp().getData(), objs);
			// A non-null value that is not a Material means the selection is mixed. A null value
			// goes to setMaterial as null.
			if(!(val instanceof Material) && val != null)
				comp.setMultiple();
			else
				comp.setMaterial((Material)val);
			comp.setModified(false);
		}
	}
	
	private static class DoorSect1 extends EditorPanel
	{
		public DoorSect1()
		{
			// Add Ui control
			guiUnitDoubleField fldWid = new MerlinUDF(6);
			// The width is stored as a plain double in meters and edited as a UnitDouble.
			IPropConnection connWid = new UDPropConnection(new DToUDProp<ICompElement>(SI.METER, new DoorWidthProp(EgressDoor.WIDTH)), fldWid);
			addConnection(connWid);
			
			guiPanel p = new guiPanel();
			GridBagHelper gb = new GridBagHelper(p);
			gb.d_rowSpace = 2;
			gb.addRow(Intl.intl("Width:"), fldWid, 0, 1.0);
			addFlowrate(this, gb);
			{
				addConnectorState(this, gb);
			}
			
			setLayout(new BorderLayout());
			add(p, BorderLayout.CENTER);
		}		
	}

	private static class DoorSect2 extends EditorPanel
	{
		public DoorSect2()
		{
			@SuppressWarnings("rawtypes")
			IValEditor<IDistributedVal<UnitDouble>> delayPnl = new CompactCurvePnl(Intl.intl("Wait Time"), 1);
			addConnection(new CurveConn<>(EgressDoor.WAIT_TIME, delayPnl));
			
			guiPanel p = new guiPanel();
			GridBagHelper gb = new GridBagHelper(p);
			gb.d_rowSpace = 2;
			{
				gb.addRow(Intl.intl("Wait Time:"), delayPnl);
			}
			
			setLayout(new BorderLayout());
			add(p, BorderLayout.CENTER);
		}
	}
	
	private static class DoorWidthProp extends CompElementActions.DefProp<ICompElement, Double>
	{
		public DoorWidthProp(Object prop) { super(prop); }
		
		@Override
		protected void saveState(MerlinData md, Object prop, Collection<? extends ICompElement> objs, Double newVal)
		{
			// Record undo state for the objects that hold the value locally
			List<ICompElement> modObjs = CompElementActions.flattenToLocallyDefined(prop, objs);
			Undo.insertUndoEntry_restore(md, theUtil.filter(modObjs, IRestorable.class));
		}
	}
	
	private static class FloorSect extends EditorPanel
	{
		public FloorSect()
		{
			MerlinUDF workingZFld = new MerlinUDF(0);
			
			MerlinUDF zminFld = new MerlinUDF(0);
			// The alias lets the field show CURR_FLOOR or NEXT_FLOOR by name instead of its raw
			// number.
			zminFld.aliasValue(Floor.CURR_FLOOR, new String[]{Intl.intl("CURR_FLOOR"), ""});
			MerlinUDF zmaxFld = new MerlinUDF(0);
			zmaxFld.aliasValue(Floor.NEXT_FLOOR, new String[]{Intl.intl("NEXT_FLOOR"), ""});
			
			addConnection(new UDPropConnection(new CompElementActions.DefProp<ICompElement,UnitDouble>(Floor.WORKING_Z), workingZFld));
			addConnection(new UDPropConnection(new CompElementActions.DefProp<ICompElement,UnitDouble>(Floor.ZMIN_FILTER), zminFld));
			addConnection(new UDPropConnection(new CompElementActions.DefProp<ICompElement,UnitDouble>(Floor.ZMAX_FILTER), zmaxFld));
			
			GridBagHelper gb = new GridBagHelper(this);
			gb.d_rowSpace = 3;
			gb.addRow(Intl.intl("Working Z:"), workingZFld, 1.0, 0);
			gb.addRow(Intl.intl("Z Min Filter:"), zminFld, 1.0, 0);
			gb.addRow(Intl.intl("Z Max Filter:"), zmaxFld, 1.0, 0);
		}
	}
	
	/** Pass true to use the global action, false to use the context action.
	 */
	private static class GenerateModelSect extends EditorPanel
	{
		public GenerateModelSect(boolean global)
		{
			JButton btn;
			if (global)
				btn = new JButton(GenerateModelFromBIM.UI_HOOK_GLOBAL);
			else
				btn = new JButton(GenerateModelFromBIM.UI_HOOK_CONTEXT);
			GridBagHelper gb = new GridBagHelper(this);
			gb.addRow(btn, 1.0, 0);
		}
	}

	private static class OccCountSect extends EditorPanel
	{
		private guiIntField occCountFld = new guiIntField(0);

		public OccCountSect(MerlinData md)
		{
			occCountFld.setEditable(false);
	
			GridBagHelper gb = new GridBagHelper(this);
			gb.d_rowSpace = 3;
			gb.addRow(Intl.intl("Occupant Count: "));
			gb.addRow(occCountFld, 1.0);
		}

		@Override
		public void bind(Collection<ICompElement> objs)
		{
			// Connections are bound first, and then the read-only count is refreshed for the new
			// selection.
			super.bind(objs);
			occCountFld.setValue(numEgressAgents(objs));
		}

		public int numEgressAgents(Collection<ICompElement> entities)
		{
			int result = 0;
			// Counts agents recursively. Any element that is not an EgressAgent is treated as an
			// EgressAgentComp, and its members are counted.
			for (ICompElement entity : entities)
			{
				if (entity instanceof EgressAgent)
					result += 1;
				else
				{
					EgressAgentComp cgroup = (EgressAgentComp)entity;
					result += numEgressAgents(cgroup.getMembers());
				}
			}
			return result;
		}
	}

	private static class CorridorSect extends EditorPanel
	{
		public CorridorSect()
		{
			guiUnitDoubleField fldWidth = new MerlinUDF(6);
			IPropConnection connWidth = new UDPropConnection(new CorridorDoorWidthProp(), fldWidth);
			addConnection(connWidth);
			
			CorridorDoorAction topDoorAction = new CorridorDoorAction(this, Intl.intl("Top Door Properties"), EgressCorridor.TOP_DOOR);
			HTMLBtn topDoorBtn = new HTMLBtn(Intl.intl("Edit"));
			topDoorBtn.addActionListener(topDoorAction);
			addConnection(topDoorAction);

			CorridorDoorAction bottomDoorAction = new CorridorDoorAction(this, Intl.intl("Bottom Door Properties"), EgressCorridor.BOTTOM_DOOR);
			HTMLBtn bottomDoorBtn = new HTMLBtn(Intl.intl("Edit"));
			bottomDoorBtn.addActionListener(bottomDoorAction);
			addConnection(bottomDoorAction);
			
			GridBagHelper gb = new GridBagHelper(this);
			gb.d_rowSpace = 1;
			gb.addRow(Intl.intl("Width:"), fldWidth);
			gb.addRow(Intl.intl("Top Door:"), topDoorBtn, 0);
			gb.addRow(Intl.intl("Bottom Door:"), bottomDoorBtn, 0);
		}
	}
	
	private static class CorridorDoorWidthProp extends CompElementActions.DefProp<ICompElement, UnitDouble>
	{
		public CorridorDoorWidthProp() { super(EgressCorridor.WIDTH); }
		
		@Override
		protected void saveState(MerlinData md, Object prop, Collection<? extends ICompElement> objs, UnitDouble newVal)
		{
			// Record undo state for the objects that hold the value locally
			List<ICompElement> modObjs = CompElementActions.flattenToLocallyDefined(prop, objs);
			Undo.insertUndoEntry_restore(md, theUtil.filter(modObjs, IRestorable.class));
		}
	}
	
	private static class CorridorDoorAction implements IPropConnection, ActionListener
	{
		private final Component d_parent;
		private final String d_dlgTitle;
		private final Object d_doorProp;
		private Collection<ICompElement> d_objs;
		
		public CorridorDoorAction(Component parent, String dlgTitle, Object doorProp)
		{
			d_parent = parent;
			d_dlgTitle = dlgTitle;
			d_doorProp = doorProp;
		}
		
		@Override
		public void update(Events events)
		{
			
		}

		@Override
		public void bind(Collection<ICompElement> objs) { d_objs = objs; }
		
		@Override
		public void release() { d_objs = null; }
		
		@Override
		public void commit() { }

		@Override
		public void actionPerformed(ActionEvent e)
		{
			// No selection is bound after release, so the button does nothing then.
			if(d_objs == null)
				return;
			// On an ActionEvent:
			// 1. Create a dialog with an appropriate door editing Ui
			// 2. Bind that Ui to the door object
			// 3. After the dialog completes, generate an AMerlinOp that saves the Ui's state into the door objects
			CorridorDoorPnl pnl = new CorridorDoorPnl(d_doorProp);
			pnl.bind(d_objs);

			// The dialog works on its own panel, so the elements are changed only when the dialog
			// is confirmed.
			guiDialog dlg = new guiDialog(SwingUtilities.getWindowAncestor(d_parent), d_dlgTitle, 9);
			guiPanel mainPanel = dlg.getDialogPane();
			mainPanel.setLayout(new BorderLayout());
			mainPanel.add(pnl);
			
			// A result of 1 is the accepted case. In any other case the edits in the panel are
			// dropped.
			if(dlg.doModal() == 1)
			{
				AMerlinOp op = new AMerlinOp()
				{
					@Override
					public void run(MerlinApp app, MerlinData md)
					{
						// Undo begin/end brackets the write lock. Both are closed in finally, so a
						// failed save still ends the write and the undo group.
						Undo.begin(Intl.intl("Edit Door"));
						md.beginWrite();
						try
						{
							pnl.save(md, d_objs);
						} finally
						{
							md.endWrite();
							Undo.end(md);
						}
					}
				};
				// The operation is queued to run after the dialog has fully closed.
				SwingUtilities.invokeLater(()->UIHook.run(UIHook.getComponent(e), "SelectionEditorPane.CorridorDoorAction.actionPerformed", op, 16));
			}
		}
	}
	
	private static class CorridorExtraPnl1 extends EditorPanel
	{
		public CorridorExtraPnl1()
		{
			GridBagHelper gb = new GridBagHelper(this);
			gb.d_rowSpace = 1;
			addTagCheckBox(this, gb, IEgressOccupiable.TAGS, "safe");
			addSpeedModifier(this, gb);
			addCapacityEditor(this, gb);
		}
	}
}
