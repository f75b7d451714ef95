package merlin.mv.gui;
import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import javax.swing.JComponent;
import javax.swing.SwingUtilities;
import javax.vecmath.Vector3d;

import merlin.Intl;
import merlin.MerlinApp;
import merlin.actions.CompElementActions;
import merlin.actions.Undo;
import merlin.data.Composite;
import merlin.data.ICompElement;
import merlin.data.MerlinData;
import merlin.data.camera.Camera;
import merlin.data.egress.geom.EgressCorridor;
import merlin.data.egress.scripting.Behavior;
import merlin.data.egress.scripting.IBehaviorAction;
import merlin.data.egress.scripting.IWaitUntilSrc;
import merlin.gui.APropEditPanel;
import merlin.gui.MerlinUDF;
import merlin.gui.value.IValEditor;
import merlin.util.MerlinProps;
import merlin.util.MerlinUtil;

import org.jscience.physics.units.NonSI;
import org.jscience.physics.units.SI;
import org.jscience.physics.units.Unit;
import melvotra.gui.GridBagHelper;
import melvotra.gui.HTMLBtn;
import melvotra.gui.Modifiable;
import melvotra.gui.TitleSeparator;
import melvotra.gui.Validateable;
import melvotra.gui.guiDialog;
import melvotra.gui.guiDoubleField;
import melvotra.gui.guiLabel;
import melvotra.gui.guiMultiStateCheckBox;
import melvotra.gui.guiPanel;
import melvotra.gui.guiUnitDoubleField;
import melvotra.gui.guiValueField;
import melvotra.units.UnitDouble;
import melvotra.units.UnitDoubleVR;
import melvotra.util.Events;
import melvotra.util.IEventObserver;
import melvotra.util.IPropertySet;
import melvotra.util.LinkedIdentityHashSet;
import melvotra.util.stat.IDistributedVal;
import melvotra.util.theUtil;

/**
 * This class is the property editor for Merlin.
 */
public class SelectionEditorPanel extends APropEditPanel<MerlinProps> implements IEventObserver
{
	/** Panel with the one-way setting and a button showing additional stair and ramp information */
	private static class CorridorExtraPnl2 extends EditorPanel
	{
		public CorridorExtraPnl2 ()
		{
			HTMLBtn extraInfoBtn = new HTMLBtn(Intl.intl("Additional Info"));

			IPropConnection vmProp = new ViewMoreProp(extraInfoBtn);
			addConnection(vmProp);

			OnewayComboBox ocb = new OnewayComboBox();
			addConnection(new ComboPropConn<>(new OnewayProp(), ocb));

			GridBagHelper gb = new GridBagHelper(this);
			gb.d_rowSpace = 1;
			gb.addRow(Intl.intl("One-way:"), ocb, 0);
			gb.addRow(extraInfoBtn, 0);
		}

		private static class ViewMoreProp implements IPropConnection, ActionListener
		{
			public ViewMoreProp (HTMLBtn btn)
			{
				d_parent = btn;
				btn.addActionListener(this);
			}

			@Override
			public void actionPerformed (ActionEvent e)
			{
				BoundsSect bounds = new BoundsSect();
				RoomInfoSect roomInfo = new RoomInfoSect();

				guiDialog dlg = new guiDialog(SwingUtilities.getWindowAncestor(d_parent), Intl.intl("Stair and Ramp Information"), 16);
				guiPanel mainPnl = dlg.getDialogPane();
				GridBagHelper gb = new GridBagHelper(mainPnl);

				gb.addFilledRow(new TitleSeparator(Intl.intl("Bounds")));
				gb.indent();
				bounds.addToLayout(gb);
				gb.unindent();

				gb.addFilledRow(new TitleSeparator(Intl.intl("Occupancy")));
				gb.indent();
				roomInfo.addToLayout(gb);
				
				gb.finalizeRows();

				// The dialog sections are bound to the selection that was current when the button
				// was pressed.
				bounds.bind(d_objs);
				roomInfo.bind(d_objs);
				dlg.setResizable(true);
				// The dialog is modal, so this call blocks until the dialog is closed.
				dlg.doModal();
			}

			@Override
			public void update (Events events)
			{}

			@Override
			public void commit ()
			{}

			@Override
			public void bind (Collection<ICompElement> objs)
			{
				// The selection is only remembered here; it is used later when the dialog opens.
				d_objs = objs;
			}

			@Override
			public void release ()
			{
				d_objs = null;
			}
			
			private final Component d_parent;
			private Collection<ICompElement> d_objs;
		}
	}
 	
	/**
	 * Edits the width, flow rate and state of a corridor's top or bottom door
	 */
	private static class CorridorDoorPnl extends EditorPanel 
	{
		public CorridorDoorPnl (Object doorProp)
		{
			d_doorProp = doorProp;

			guiUnitDoubleField fldWid = new MerlinUDF(6);
			// EgressCorridor.DOOR_STAIR_WIDTH is shown in the field as the STAIR_WIDTH text
			// instead of a number.
			fldWid.aliasValue(EgressCorridor.DOOR_STAIR_WIDTH, new String[] { Intl.intl("STAIR_WIDTH") });
			IPropConnection connWid = new UDPropConnection(new CompElementActions.DefProp<>(EgressCorridor.DoorInfo.WIDTH), fldWid);
			addConnection(connWid);

			GridBagHelper gb = new GridBagHelper(this);
			gb.addRow(Intl.intl("Width:"), fldWid, 0, 1.0);
			addFlowrate(this, gb);
			addCorridorDoorState(this, gb);
			gb.finalizeRows();
		}

		@Override
		public void bind (Collection<ICompElement> objs)
		{
			d_boundDoors = new ArrayList<>();
			for (EgressCorridor corr : theUtil.filter(objs, EgressCorridor.class))
			{
				// Each door is taken from a clone, so edits made in the panel do not touch the
				// live corridor until save() writes the door back.
				corr = (EgressCorridor)corr.clone();
				// Any door property other than TOP_DOOR selects the bottom door.
				EgressCorridor.DoorInfo di = d_doorProp == EgressCorridor.TOP_DOOR ? corr.getTopDoor() : corr.getBottomDoor();
				d_boundDoors.add(di);
			}
			// The connections are bound to the cloned DoorInfo objects rather than to the
			// corridors, so child fields edit the door directly.
			super.bind((Collection)d_boundDoors);
		}

		public void save (MerlinData md, Collection<ICompElement> objs)
		{
			// A null list means bind() was never called or release() has already run, so there is
			// nothing to write back.
			if (d_boundDoors == null)
				return;

			Collection<EgressCorridor> corridors = theUtil.filter(objs, EgressCorridor.class);
			// The undo entry is recorded before any corridor is changed, so that undo restores the
			// old doors.
			Undo.insertUndoEntry_propRestore(md, corridors, d_doorProp);
			
			// Doors are matched to corridors by position, so objs must filter to the same
			// corridors, in the same order, as the collection given to bind().
			assert corridors.size() == d_boundDoors.size();
			int ix = 0;
			for (EgressCorridor corr : corridors)
				corr.setProperty(d_doorProp, d_boundDoors.get(ix++));
		}

		@Override
		public void release ()
		{
			super.release();
			d_boundDoors = null;
		}

		private final Object d_doorProp;
		private List<ICompElement> d_boundDoors;
	}

	
	private static class WaitConn<T extends IWaitUntilSrc> extends APropConnection<JComponent>
	{
		public WaitConn (Object prop, IValEditor<T> editor)
		{
			super(prop, editor.getComponent());
			d_editor = editor;
			// onControlChanged() is triggered only when the editor component is not Validateable
			// or its data validates, so invalid input never reaches the model.
			d_editor.addValueListener((e) -> {
				 if (!(editor.getComponent() instanceof Validateable) || ((Validateable)editor.getComponent()).validateData(true, true))
					 onControlChanged();
			});
			// The connection registers itself as an observer of the application's data events when
			// it is constructed.
			MerlinApp.getApp().getData().getEvents().addObserver(this);
		}

		@Override
		public void initFromProp (Object prop, Collection<? extends ICompElement> objs, JComponent comp)
		{
			Object waitObj = Composite.getProperty(prop, objs);
			// A non-uniform or unsupported value does not match the editor's type, so null is
			// passed to the editor instead.
			T waitSrc = d_editor.getType().isInstance(waitObj) ? d_editor.getType().cast(waitObj) : null;
			d_editor.setValue(waitSrc);
			// Clearing the modified flag after loading keeps the loaded value from being treated
			// as a user edit.
			if (comp instanceof Modifiable)
				 ((Modifiable)comp).setModified(false);
		}

		@Override
		public void setProp (Object prop, Collection<? extends ICompElement> objs, JComponent comp)
		{
			setProp(prop, objs, d_editor.getValue());
		}
		
		public void setProp (Object prop, Collection<? extends ICompElement> objs, Object val)
		{
			// A null value, such as one coming from an empty or mixed editor, is ignored so the
			// property is never cleared.
			if (val != null)
			{
				// The undo entry and the write share one undo group, so the edit is undone as a
				// single step.
				Undo.begin(Intl.intl("Edit Property"));
				Undo.insertUndoEntry_propRestore(MerlinApp.getApp().getData(), objs, prop);
				Composite.setProperty(prop, val, objs);
				Undo.end(MerlinApp.getApp().getData());
			}
		}

		private final IValEditor<T> d_editor;
	}
	
	private static class CurveConn<T extends IDistributedVal<UnitDouble>> extends APropConnection<JComponent>
	{
		public CurveConn (Object prop, IValEditor<T> editor)
		{
			super(prop, editor.getComponent());
			d_editor = editor;
			
			PropertyChangeListener listener = (e) -> {
				 if (!(editor.getComponent() instanceof Validateable) || ((Validateable)editor.getComponent()).validateData(true, true))
					 onControlChanged();
			};

			editor.addValueListener(listener);
			MerlinApp.getApp().getData().getEvents().addObserver(this);
		}

		@Override
		public void initFromProp (Object prop, Collection<? extends ICompElement> objs, JComponent comp)
		{
			Object curveObj = Composite.getProperty(prop, objs);
			// A value that is not of the editor's curve type is shown as null.
			T curve = d_editor.getType().isInstance(curveObj) ? d_editor.getType().cast(curveObj) : null;
			d_editor.setValue(curve);
			if (comp instanceof Modifiable)
				 ((Modifiable)comp).setModified(false);
		}
		
		public void setProp (Object prop, Collection<? extends ICompElement> objs, Object val)
		{
			// A null value, such as one coming from an empty or mixed editor, is ignored so the
			// property is never cleared.
			if (val != null)
			{
				Undo.begin(Intl.intl("Edit Property"));
				Undo.insertUndoEntry_propRestore(MerlinApp.getApp().getData(), objs, prop);
				Composite.setProperty(prop, val, objs);
				Undo.end(MerlinApp.getApp().getData());
			}
		}

		@Override
		public void setProp (Object prop, Collection<? extends ICompElement> objs, JComponent comp)
		{
			setProp(prop, objs, d_editor.getValue());
		}

		private final IValEditor<T> d_editor;
	}

	/**
	 * This is the camera controllable section
	 */
	private static class CameraControlSect extends EditorPanel
	{
		public CameraControlSect ()
		{
			guiMultiStateCheckBox controlCB = new guiMultiStateCheckBox(Intl.intl("Security Camera"));
			controlCB.setToolTipText(Intl.intl("Treats the camera as a security camera that can be controlled during the simulation."));
			BoolPropConnection connControl = new BoolPropConnection((new CompElementActions.DefProp<>(Camera.PROP_SECURITY)), controlCB);
			addConnection(connControl);

			GridBagHelper gb = new GridBagHelper(this);
			gb.addRow(controlCB);
		}
	}

	/**
	 * This is the camera control orientation section
	 */
	private static class CameraOrientSect extends EditorPanel
	{
		public CameraOrientSect ()
		{ 
			// All three pan-axis fields share this column width.
			int numCols = 5;
			guiDoubleField xfld = new guiDoubleField();
			xfld.setColumns(numCols);
			addConnection(new DoublePropConn(new VectorProp(Camera.PROP_PTZ_ORIENT, 0), xfld));

			guiDoubleField yfld = new guiDoubleField();
			yfld.setColumns(numCols);
			addConnection(new DoublePropConn(new VectorProp(Camera.PROP_PTZ_ORIENT, 1), yfld));

			guiDoubleField zfld = new guiDoubleField();
			zfld.setColumns(numCols);
			addConnection(new DoublePropConn(new VectorProp(Camera.PROP_PTZ_ORIENT, 2), zfld));

			GridBagHelper gb = new GridBagHelper(this);
			gb.d_rowSpace = 1;
			gb.addRow(Intl.intl("Pan Axis (X):"), xfld, 0);
			gb.addRow(Intl.intl("Pan Axis (Y):"), yfld, 0);
			gb.addRow(Intl.intl("Pan Axis (Z):"), zfld, 0);
		}
 	}

	/**
	 * A property editing one component (0 = x, 1 = y, otherwise z) of a vector property.
	 */
	private static class VectorProp extends CompElementActions.DefProp<ICompElement, Double>
	{
		public VectorProp (Object prop, int ix)
		{
			super(prop);
			d_ix = ix;
		}

		@Override
		protected Object get (MerlinData md, Object prop, ICompElement obj)
		{
			Object val = obj.getProperty(prop);
			if (val instanceof Vector3d)
			{
				Vector3d vec = (Vector3d)val;
				// Index 0 selects x and 1 selects y; any other index selects z.
				switch (d_ix)
				{
					case 0:
						return vec.x;
					case 1:
						return vec.y;
					default:
						return vec.z;
				}
			}
			// Special values such as non-uniform are passed through
			return val;
		}

		@Override
		protected void set (MerlinData md, Object prop, ICompElement obj, Double newVal)
		{
			// This assumes every bound object holds a Vector3d here; a non-uniform marker or a
			// null would fail the cast or the copy.
			Vector3d vec = (Vector3d)obj.getProperty(prop);
			Vector3d newVec = new Vector3d(vec);
			switch (d_ix)
			{
				case 0:
					newVec.x = newVal;
					break;
				case 1:
					newVec.y = newVal;
					break;
				default:
					newVec.z = newVal;
					break;
			}
			// The property is written only when the chosen component actually changed, which
			// avoids needless property events for an unchanged value.
			if (!newVec.equals(vec))
				obj.setProperty(prop, newVec);
		}

		private final int d_ix;
	}

	/**
	 * The limits section for the camera section
	 */
	private static class CameraLimitsSect extends EditorPanel
	{
		public CameraLimitsSect ()
		{
			// This is a six-item row per spec: the minimum, maximum and speed fields each come
			// with their own label.
			GridBagHelper gb = new GridBagHelper(this, false);
			gb.d_rowSpace = 1;

			addPTZSpec(gb, Intl.intl("Pan"), Camera.PROP_PAN_INFO,
					7, SI.RADIAN, UnitDoubleVR.UNBOUNDED, 
					14, SI.RADIAN.divide(SI.SECOND), UnitDoubleVR.above(0.0d, SI.RADIAN.divide(SI.SECOND), true));
			addPTZSpec(gb, Intl.intl("Tilt"), Camera.PROP_TILT_INFO,
					7, SI.RADIAN, UnitDoubleVR.between(-90.0d, 90.0d, NonSI.DEGREE_ANGLE, true, true),
					14, SI.RADIAN.divide(SI.SECOND), UnitDoubleVR.above(0.0d, SI.RADIAN.divide(SI.SECOND), true));
			addPTZSpec(gb, Intl.intl("Zoom"), Camera.PROP_ZOOM_INFO,
					10, Unit.ONE, UnitDoubleVR.above(1.0d, Unit.ONE, true),
					15, Unit.ONE.divide(SI.SECOND), UnitDoubleVR.above(0.0d, Unit.ONE.divide(SI.SECOND), true));
		}

		private void addPTZSpec (GridBagHelper gb, String name, IPropertySet.Prop<Camera.PTZSpec> prop,
				int rangeUnitType, Unit rangeStoreUnit, UnitDoubleVR rangeRange,
				int speedUnitType, Unit speedStoreUnit, UnitDoubleVR speedRange)
		{
			guiUnitDoubleField minFld = newField(rangeUnitType, rangeRange);
			addConnection(new UDPropConnection(new CameraRangeProp(prop, rangeStoreUnit, 0), minFld));

			guiUnitDoubleField maxFld = newField(rangeUnitType, rangeRange);
			addConnection(new UDPropConnection(new CameraRangeProp(prop, rangeStoreUnit, 1), maxFld));

			guiUnitDoubleField speedFld = newField(speedUnitType, speedRange);
			addConnection(new UDPropConnection(new CameraRangeProp(prop, speedStoreUnit, 2), speedFld));
			
			gb.addRow(getBoldLbl(name), Intl.intl("Min:"), minFld, Intl.intl("Max:"), maxFld, Intl.intl("Max Speed:"), speedFld);
		}

		private static guiUnitDoubleField newField (int unitType, UnitDoubleVR range)
		{
			guiUnitDoubleField fld = new MerlinUDF(unitType, range);
			fld.setColumns(7);
			return fld;
		}

		private static guiLabel getBoldLbl (final String text)
		{
			return new guiLabel("<html><b>" + text + "</b></html>");
		}

		@Override
		public void bind (Collection<ICompElement> objs)
		{
			// Selected groups are flattened down to their cameras, so the limit fields act only on
			// Camera objects.
			objs = new ArrayList<>(MerlinUtil.flatten(objs, Camera.class));

			super.bind(objs);
			d_boundObjs = objs;
			updateEnabled();
		}

		@Override
		public void release ()
		{
			super.release();
			// Resetting to an empty list rather than null lets updateEnabled() still run after
			// release, and it then disables the section.
			d_boundObjs = Collections.EMPTY_LIST;
		}

		@Override
		public void update (Events events)
		{
			super.update(events);
			// The security flag may change through another section, so the enabled state is
			// recomputed on every update.
			updateEnabled();
		}

		private void updateEnabled ()
		{
			Object oval = Composite.getProperty(Camera.PROP_SECURITY, d_boundObjs);
			boolean isSecurity = oval instanceof Boolean && (Boolean)oval == true;
			// The limits are editable when every bound camera is a security camera, or when the
			// flag is mixed across the selection.
			setEnabled(isSecurity || oval == ICompElement.NON_UNIFORM);
		}

		private Collection<? extends ICompElement> d_boundObjs = Collections.EMPTY_LIST;
	}
	
	/**
	 * A property for manipulating one value (min, max or max speed) of a camera pan/tilt/zoom range property.
	 */
	private static class CameraRangeProp extends CompElementActions.DefProp<ICompElement, UnitDouble>
	{
		public CameraRangeProp (IPropertySet.Prop<Camera.PTZSpec> prop, Unit storeUnit, int ix)
		{
			super(prop);
			d_storeUnit = storeUnit;
			d_ix = ix;
		}

		private static double[] asList (Camera.PTZSpec range)
		{
			return new double[] { range.rangeMin, range.rangeMax, range.maxSpeed };
		}

		private static Camera.PTZSpec newSpec (double[] list)
		{
			return new Camera.PTZSpec(list[0], list[1], list[2]);
		}

		@Override
		protected Object get (MerlinData md, Object prop, ICompElement obj)
		{
			// Returning NOT_SUPPORTED for objects other than cameras keeps them from affecting the
			// combined value.
			if (!(obj instanceof Camera))
				return ICompElement.NOT_SUPPORTED;

			Camera cam = (Camera)obj;
			IPropertySet.Prop<Camera.PTZSpec> rprop = (IPropertySet.Prop<Camera.PTZSpec>)prop;
			Camera.PTZSpec spec = cam.get(rprop);
			// The stored double is wrapped in d_storeUnit so the field can convert it for display.
			// For example, tilt values are stored in radians even though their allowed range is
			// given in degrees.
			return new UnitDouble(asList(spec)[d_ix], d_storeUnit);
		}

		@Override
		protected void set (MerlinData md, Object prop, ICompElement obj, UnitDouble newVal)
		{
			if (!(obj instanceof Camera))
				return;
			IPropertySet.Prop<Camera.PTZSpec> rprop = (IPropertySet.Prop<Camera.PTZSpec>)prop;
			Camera cam = (Camera)obj;
			Camera.PTZSpec spec = cam.get(rprop);
			double[] newSpecList = asList(spec);
			// Only the slot at d_ix (0 = min, 1 = max, 2 = max speed) is replaced; the other two
			// keep their current values.
			newSpecList[d_ix] = newVal.getValue(d_storeUnit);
			Camera.PTZSpec newSpec = newSpec(newSpecList);
			// An unchanged spec is not written back, so no property change is fired.
			if (spec.equals(newSpec))
				return;
			cam.set(rprop, newSpec);
		}
		
		private final Unit d_storeUnit;
		private final int d_ix;
	}

	/**
	 * An extended edit panel for panels that handle behaviors/behavior actions.
	 */
	private static abstract class ABehaviorSect extends EditorPanel
	{
		@Override
		public void bind (Collection<ICompElement> objs)
		{
			// Based on the behavior model, bind to behaviors
			// The actions are kept as well so sections can work on them directly
			d_actions = theUtil.filter(objs, IBehaviorAction.class);
			
			// An identity-based set that keeps insertion order stops a behavior from being bound
			// twice when both it and its actions are selected, while getBehavior() still returns
			// the first one.
			Set<Behavior> behaviors = new LinkedIdentityHashSet<>(theUtil.filter(objs, Behavior.class));
			for (IBehaviorAction action : theUtil.filter(objs, IBehaviorAction.class))
				behaviors.add((Behavior)MerlinApp.getApp().getData().hierarchy.getParent(action));
			
			d_behaviors = behaviors;
			// Connections edit the behaviors, while d_actions is kept for subclasses that work on
			// the actions directly.
			super.bind((Collection)d_behaviors);
			// This hook runs after the connections are bound, so subclasses see the bound state.
			updateBinding(objs);
		}

		protected Behavior getBehavior ()
		{
			// This returns null when nothing is bound; otherwise it returns the first behavior in
			// insertion order.
			return d_behaviors.isEmpty() ? null : d_behaviors.iterator().next();
		}

		protected IBehaviorAction getAction ()
		{
			return d_actions.isEmpty() ? null : d_actions.iterator().next();
		}

		protected void updateBinding (Collection<ICompElement> objs)
		{}
		
		protected Collection<Behavior> d_behaviors;
		protected Collection<IBehaviorAction> d_actions;
	}
	
	/**
	 * A Generic property editor panel that contains multiple sections.  This generic base class keeps all sections that have been
	 * added and can bind/release/commit/update on the child panels.
	 */
	public static class EditorPanel extends guiPanel implements IPropConnection
	{
		@Override
		public void update (Events events)
		{
			for (IPropConnection conn : d_conns)
				conn.update(events);
		}

		@Override
		public void commit ()
		{
			for (IPropConnection conn : d_conns)
				conn.commit();
		}

		protected void addConnection (IPropConnection conn)
		{
			d_conns.add(conn);
		}

		@Override
		public void bind (Collection<ICompElement> objs)
		{
			// The objects are stored before the children are bound, so getObjects() already
			// reflects the new selection.
			d_objs = objs;
			for (IPropConnection conn : d_conns)
				conn.bind(objs);
		}

		@Override
		public void release ()
		{
			for (IPropConnection conn : d_conns)
				conn.release();
			// After release, getObjects() returns an empty list, never null.
			d_objs = Collections.EMPTY_LIST;
		}

		public Collection<ICompElement> getObjects ()
		{
			return d_objs;
		}
		
		private List<IPropConnection> d_conns = new LinkedList<>();
		private Collection<ICompElement> d_objs = Collections.EMPTY_LIST;
	}
	
	/**
	 * This is the connection interface between one or more comp elements and the property editor panel.
	 *
	 * The parent EditorPanel class is only responsible for ensuring all children are notified of binding/unbinding/committing
	 * and update.  The child implementation is responsible for how these properties are bound.
	 */
	public static interface IPropConnection extends IEventObserver
	{
		public void bind (Collection<ICompElement> objs);
		public void release ();
		public void commit ();
	}

	public static class UDPropConnection extends NumberPropConn<UnitDouble>
	{
		public UDPropConnection (CompElementActions.IObjectProp<ICompElement, UnitDouble> prop, guiUnitDoubleField control)
		{
			// The cast lets the unit field use the generic value-field connection.
			super(prop, (guiValueField)control, UnitDouble.class);
		}
	}

	public static class DoublePropConn extends NumberPropConn<Double>
	{
		public DoublePropConn (CompElementActions.IObjectProp<ICompElement, Double> prop, guiDoubleField control)
		{
			super(prop, (guiValueField)control, Double.class);
		}
	}
}
