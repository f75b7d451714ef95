package merlin.mv.gui;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

import merlin.Intl;
import merlin.MerlinApp;
import merlin.actions.CompElementActions;
import merlin.actions.RenameAction;
import merlin.actions.Undo;
import merlin.actions.Visibility;
import merlin.data.Composite;
import merlin.data.ICompElement;
import merlin.data.MerlinData;
import merlin.data.NamedMerlinObj;
import merlin.gui.APropEditPanel;
import merlin.gui.value.AValEditor;
import merlin.util.MerlinProps;
import org.jscience.physics.units.Unit;
import melvotra.gui.guiDoubleField;
import melvotra.gui.guiIntField;
import melvotra.gui.guiMultiStateCheckBox;
import melvotra.gui.guiPanel;
import melvotra.gui.guiTextField;
import melvotra.gui.guiUnitDoubleField;
import melvotra.gui.guiValueField;
import melvotra.units.UnitDouble;
import melvotra.util.Events;
import melvotra.util.IEventObserver;
import melvotra.util.stat.IUrn;

/** Panel used to edit properties of one or more selected elements, which may
 *  include a mixture of types of elements.
 *  <p>
 *  This is responsible for maintaining connections between GUI fields
 *  and properties of objects, and it updates the values as they change.
 *  For the remaining elements of the implementation, see the enclosed classes.
 *  */
public class SelectionEditorPanel extends APropEditPanel<MerlinProps> 
	implements IEventObserver
{
	/**
	 * Connection between a GUI component and a property of a set of objects
	 */	
	public interface IPropConnection extends IEventObserver {
		/**
		 * Connect to a set of objects
		 * @param objs Objects containing the property
		 */		
		public void bind(Collection<ICompElement> objs);
		/**
		 * Detaches from the objects given to bind.
		 */
		public void release();
		/**
		 * Writes any pending control value to the bound objects.
		 */
		public void commit();
	}
	/**
	 * Maintain a list of implementations of "IPropConnection" and
	 * pass events, binding, release and commit on to them
	 */
	public static class EditorPanel extends guiPanel implements IPropConnection {
		private List<IPropConnection> d_conns = new LinkedList<IPropConnection>();
		private Collection<ICompElement> d_objs = Collections.emptyList();
		@Override
		public void update(Events events) {
			for (IPropConnection conn : d_conns) {
				conn.update(events);
			}
		}
		@Override
		public void commit() {
			for (IPropConnection conn : d_conns) {
				conn.commit();
			}
		}
		protected void addConnection(IPropConnection conn) {
			d_conns.add(conn);
		}
		@Override
		public void bind(Collection<ICompElement> objs) {
			// The collection is kept so getObjects can report the current binding. Release resets
			// it to an empty list, never to null.
			d_objs = objs;
			for (IPropConnection conn : d_conns) {
				conn.bind(objs);
			}
		}
		@Override
		public void release() {
			// Child connections are released before the objects are dropped, so they detach from
			// the same collection they were bound to.
			for (IPropConnection conn : d_conns) {
				conn.release();
			}
			d_objs = Collections.emptyList();
		}
		public Collection<ICompElement> getObjects() {
			return d_objs;
		}
	}
	/**
	 * Connection for the visibility of elements
	 */
	private static class VisPropConnection extends BoolPropConnection {
		public VisPropConnection(guiMultiStateCheckBox control) {
			super(new CompElementActions.DefProp<ICompElement,Boolean>(MerlinData.VISIBILITY) {
				@Override
				public void set(MerlinData md, Collection<? extends ICompElement> objs, Boolean newVal) {
					Collection<?> showTr = Collections.emptyList();
					Collection<?> hideTr = Collections.emptyList();
					if (newVal)
						showTr = objs;
					else
						hideTr = objs;
					// Only one of the two collections is non-empty. The selection is shown or
					// hidden as a whole, with the other list left empty.
					Visibility.setVisibility(MerlinApp.getApp().getData(),showTr,hideTr,true);
				}		
			}, control);
		}		
	}
	/**
	 * Adapts a Double property, stored in the given unit, to a UnitDouble property
	 */
	private static class DToUDProp<ObjT> implements CompElementActions.IObjectProp<ObjT,UnitDouble> {
		/**
		 * The unit the wrapped Double property is stored in. It is used both to wrap values that
		 * are read and to convert values that are written.
		 */
		private final Unit d_storageUnit;
		private final CompElementActions.IObjectProp<ObjT,Double> d_dProp;
		public DToUDProp(Unit storageUnit, CompElementActions.IObjectProp<ObjT,Double> dProp) {
			d_storageUnit = storageUnit;
			d_dProp = dProp;
		}
		@Override
		public Object get(MerlinData md, Collection<? extends ObjT> objs)
		{
			Object v = d_dProp.get(md,objs);
			// Results other than a Double, such as null or a mixed-value result, pass through
			// unwrapped. The connections then show them as empty.
			return (v instanceof Double) ? 
				new UnitDouble(((Double)v).doubleValue(),d_storageUnit) : v;			
		}
		@Override
		public void set(MerlinData md, Collection<? extends ObjT> objs, UnitDouble newVal) {
			// Converts back to the storage unit before writing. For example, 2 km with a metre
			// storage unit is stored as 2000.0.
			d_dProp.set(md,objs,newVal.getValue(d_storageUnit));
		}
	}
	public static class UDPropConnection extends NumberPropConn<UnitDouble> {
		public UDPropConnection(CompElementActions.IObjectProp<ICompElement,UnitDouble> prop, guiUnitDoubleField control) {
			super(prop,(guiValueField)control,UnitDouble.class);
		}
	}
	public static class DoublePropConn extends NumberPropConn<Double> {
		public DoublePropConn(CompElementActions.IObjectProp<ICompElement,Double> prop, guiDoubleField control) {
			super(prop,(guiValueField)control,Double.class);
		}
	}
	public static class IntPropConn extends NumberPropConn<Integer> {
		public IntPropConn(CompElementActions.IObjectProp<ICompElement,Integer> prop, guiIntField control) {
			super(prop,(guiValueField)control,Integer.class);
		}
	}
	/**
	 * Connection between a numeric value field and a property of type NT
	 */
	public static class NumberPropConn<NT> extends APropConnection<guiValueField<NT>> {
		private final Class<NT> d_type;
		public NumberPropConn(CompElementActions.IObjectProp<ICompElement,NT> prop, guiValueField<NT> control, Class<NT> type) {
			super(prop,control);
			d_type = type;
			// Empty is allowed so that a selection with differing values can be shown as a blank
			// field rather than a misleading number.
			control.setEmptyAllowed(true);
			control.addFocusListener(this);
			control.addKeyListener(this);
		}
		@Override
		public void initFromProp(Object prop, Collection<? extends ICompElement> objs, guiValueField<NT> comp) {
			Object val = ((CompElementActions.IObjectProp)prop).get(MerlinApp.getApp().getData(),objs);
			initFromVal(val,comp);
		}
		public void initFromVal(Object val, guiValueField<NT> comp) {
			// A value of another type, such as a marker for mixed values across the selection,
			// shows as an empty field.
			if (d_type.isInstance(val))
				comp.setValue(d_type.cast(val));
			else
				comp.setValue(null);
			comp.setModified(false);
		}
		@Override
		public void setProp(Object prop, Collection<? extends ICompElement> objs, guiValueField<NT> comp) {
			// When validation fails, the field is reset to its last accepted value and nothing is
			// written. An empty field passes validation because empty values are allowed, but the
			// null check below keeps it from clearing the property.
			if (comp.validateData(false,true)) {
				if (comp.getValue() != null) {
					apply((CompElementActions.IObjectProp)prop,objs,(NT)comp.getValue());
					// Reloads from the objects after writing, so the field shows what was actually
					// stored and its modified flag is cleared.
					initFromProp(prop,objs,comp);
				}
			} else {
				((guiValueField)comp).setValue(comp.getValue());
			}
			comp.selectAll();
		}
		protected void apply(CompElementActions.IObjectProp<ICompElement,NT> prop, Collection<? extends ICompElement> objs, NT val) {
			setPropRecursive(Intl.intl("Set Property"),prop,objs,val);
		}
	}
	public static class TextPropConnection extends APropConnection<guiTextField> {
		public TextPropConnection(Object prop, guiTextField control) {
			super(prop,control);
			control.addFocusListener(this);
			control.addKeyListener(this);
		}
		@Override
		public void initFromProp(Object prop, Collection<? extends ICompElement> objs, guiTextField comp) {
			Object val = Composite.getProperty(prop,objs);
			if (val instanceof String) {
				String s = (String)val;
				comp.setValue(s);
				comp.setCaretPosition(0);
			} else {
				comp.setText("");
			}
			comp.setModified(false);
		}
		@Override
		public void setProp(Object prop, Collection<? extends ICompElement> objs, guiTextField comp) {
			// Writes only when the user has actually changed non-empty, valid text. Leaving the
			// field unedited, or clearing it, does not blank the property on every selected
			// object.
			if (!comp.getText().isEmpty() && comp.isModified() && comp.validateData(false,true)) {
				MerlinData md = MerlinApp.getApp().getData();
				assert md != null;
				setProp(prop,objs,comp.getValue());
				comp.setModified(false);
			}
			comp.selectAll();
		}
		public void setProp(Object prop, Collection<? extends ICompElement> objs, Object newText) {
			MerlinData md = MerlinApp.getApp().getData();
			// The old values are recorded inside the same undo group before the property is set,
			// so that one undo restores every object.
			Undo.begin(Intl.intl("Set Property"));
			Undo.insertUndoEntry_propRestore(md,objs,prop);
			Composite.setProperty(prop,newText,objs);
			Undo.end(md);
		}
	}
	public static class NamePropConnection extends TextPropConnection {
		public NamePropConnection(guiTextField control) {
			super(NamedMerlinObj.NAME,control);
		}
		/**
		 * This overload takes a MerlinData first, so it does not override either
		 * TextPropConnection.setProp. Those still write through Composite.setProperty.
		 */
		protected void setProp(MerlinData md, Object prop, Collection<ICompElement> objs, String newText) {
			RenameAction.rename(md,objs,newText);
		}
	}
	/**
	 * Connection between a distribution editor and a property holding an IUrn
	 */
	public static class DistributionConn<T> extends APropConnection<AValEditor<IUrn<T>>> {
		private final String setPropMsg;
		public DistributionConn(Object prop, AValEditor<IUrn<T>> comp, String setPropMsg) {
			super(prop,comp);
			this.setPropMsg = setPropMsg;
			// Distribution edits are written as soon as the editor reports a change, not on focus
			// loss or a key press.
			comp.addValueListener(e -> onControlChanged());
		}
		@Override
		public void setProp(Object prop, Collection<? extends ICompElement> objs, AValEditor<IUrn<T>> comp) {
			IUrn<?> dist = comp.getValue();
			setPropRecursive(setPropMsg,(CompElementActions.IObjectProp)prop,objs,dist);
		}
		@Override
		public void initFromProp(Object prop, Collection<? extends ICompElement> objs, AValEditor<IUrn<T>> comp) {
			Object val = ((CompElementActions.IObjectProp)prop).get(MerlinApp.getApp().getData(),objs);
			if (val instanceof IUrn)
				comp.setValue((IUrn)val);
			else
				comp.setValue(null);
			comp.setModified(false);
		}
	}
	public static class BoolPropConnection extends APropConnection<guiMultiStateCheckBox> {
		public BoolPropConnection(CompElementActions.IObjectProp<ICompElement,Boolean> prop, guiMultiStateCheckBox control) {
			super(prop,control);
			control.addItemListener(this);			
		}
		@Override
		public void setProp(Object prop, Collection<? extends ICompElement> objs, guiMultiStateCheckBox comp) {
			// state 2 is the mixed state, which sets nothing
			if (comp.getState() != 2) {
				Boolean newval = (comp.isSelected()) ? Boolean.TRUE : Boolean.FALSE;
				apply((CompElementActions.IObjectProp)prop,objs,newval);
			}			
		}
		public void apply(CompElementActions.IObjectProp<ICompElement,Boolean> prop, Collection<? extends ICompElement> objs, Boolean val) {
			setPropRecursive(Intl.intl("Set Property"),prop,objs,val);			
		}
		@Override
		public void initFromProp(Object prop, Collection<? extends ICompElement> objs, guiMultiStateCheckBox comp)
		{
			Object val = ((CompElementActions.IObjectProp)prop).get(MerlinApp.getApp().getData(),objs);
			if (val instanceof Boolean) {
				// A single shared Boolean shows as a plain two-state box. Anything else switches
				// the box to three-state mode and shows the mixed state.
				comp.setMode(0);
				Boolean b = (Boolean)val;
				if (b)
					comp.setSelected(true);
				else
					comp.setSelected(false);			
			} else {				
				comp.setMode(1);
				comp.setState(2);
				// Re-announces the mixed state to every item listener, this connection included.
				// Its setProp then sees state 2 and writes nothing, so no value is set on the
				// objects.
				ItemEvent evt = new ItemEvent(comp.getModel(),
					2000,comp.getModel(),2);
				for (ItemListener il : comp.getItemListeners()) {
					il.itemStateChanged(evt);
				}
			}
			comp.setModified(false);
		}
	}

	/**
	 * Set prop on the objects as a single undoable action
	 * 
	 * @param actionName Name of the undo action
	 * @param prop Property to set
	 * @param objs Objects containing the property
	 * @param newVal New value
	 */
	public static <ObjT extends ICompElement, PropT> void setPropRecursive(String actionName, CompElementActions.IObjectProp<ObjT,PropT> prop, Collection<? extends ObjT> objs, PropT newVal) {
		// The set runs between begin and end, so all changes made by prop.set, including those on
		// many objects, form one undo step.
		Undo.begin(actionName);		
		MerlinData md = MerlinApp.getApp().getData();
		prop.set(md,objs,newVal);
		Undo.end(MerlinApp.getApp().getData());
	}

}
