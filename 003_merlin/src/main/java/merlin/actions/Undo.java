/*
 * Records reversible edits to the Merlin data and replays them as undo and redo. Callers bracket
 * an action with begin and end. In between, the insertUndoEntry_* methods wrap each change as an
 * UndoOp and add it to the one shared CURRENT_OP composite. The outermost end completes that
 * composite and pushes it onto the undo stack. Each UndoOp.perform applies its change and returns
 * the op that reverses it, so undo moves an op to the redo stack and redo moves it back, both
 * under the data write lock. Two nested action classes watch the resulting UndoStatus events to
 * update the Undo and Redo UI hooks.
 */
package merlin.actions;

import melvotra.util.BoundedStack;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.Arrays;
import java.util.Collection;
import java.util.Map;
import java.util.Stack;

import javax.swing.Icon;

import merlin.Intl;
import merlin.MerlinApp;
import merlin.data.Composite;
import merlin.data.ICompElement;
import merlin.data.IRestorable;
import merlin.data.MerlinData;
import merlin.data.MerlinSelectionModel;

import melvotra.util.Events;
import melvotra.util.IEventObserver;
import melvotra.util.LinkedIdentityHashMap;

public class Undo
{
    // --------------------------------------------------
    //
    // fields
    //
    // --------------------------------------------------

    private static final int STACK_SIZE = 10;
    /**
     * Finished actions, newest on top, in two stacks each created with capacity STACK_SIZE; the
     * undo stack feeds undo and the redo stack is filled only by undo.
     */
    private static final BoundedStack<CompositeUndo> STACK_UNDO = new BoundedStack<CompositeUndo>(STACK_SIZE);
    private static final BoundedStack<CompositeUndo> STACK_REDO = new BoundedStack<CompositeUndo>(STACK_SIZE);
    /**
     * Composite collecting entries for the action currently between begin and end; it is null
     * outside any begin/end span and after insertEntry_breakChain.
     */
    private static CompositeUndo CURRENT_OP = null;
    /**
     * One entry per open begin, holding CURRENT_OP.marker() at that moment (0 when there was no
     * op); its depth is the nesting level, and it emptying marks the outermost end.
     */
    private static final Stack<Integer> CURRENT_OP_MARKERS = new Stack<Integer>();
    private static boolean ACCEPTING = true; // if false, insertEntry calls are ignored until outstanding begins are ended
    
    /**
     * Object passed along with UNDO_STATUS to the events' changed call in fireChangeEvt.
     */
    public static final Object UNDO_REDO = "Undo.UNDO_REDO";
    
    // --------------------------------------------------
    //
    // Undo/Redo
    //
    // --------------------------------------------------
    
    public static boolean canUndo()
    {
        return STACK_UNDO.size() > 0;
    }

    /**
     * Builds the menu label from the localized "Undo %s" format and the name of the op on top of
     * the undo stack, falling back to plain "Undo" when the stack is empty.
     */
    public static String getUndoName()
    {
        return !canUndo() ? Intl.intl("Undo")
                : String.format(Intl.intl("Undo %s"), STACK_UNDO.peek().getName());
    }

    public static boolean canRedo()
    {
        return STACK_REDO.size() > 0;
    }

    public static String getRedoName()
    {
        return !canRedo() ? Intl.intl("Redo")
                : String.format(Intl.intl("Redo %s"), STACK_REDO.peek().getName());
    }

    public static class UndoStatus {} // event raised when undo status has changed
    public static final UndoStatus UNDO_STATUS = new UndoStatus();
    
    /**
     * Reports UNDO_STATUS as changed; UndoAction and RedoAction react by testing
     * isAffected(UndoStatus.class).
     */
    private static void fireChangeEvt(MerlinData md)
    {
        md.getEvents().changed(UNDO_STATUS, UNDO_REDO);
    }
    
    /**
     * Pops the newest action, performs it against the current selection and pushes the inverse it
     * returns onto the redo stack. The undo stack is not cleared, so repeated calls walk back
     * through history.
     */
    public static void undo(MerlinData md)
    {
        md.beginWrite();
        try
        {
            // Returning here still runs the finally block, so the write lock taken above is always
            // released, and no event fires when there is nothing to undo.
            if (!canUndo()) return;
            UndoOp undoTo = STACK_UNDO.pop();
            UndoOp currentState = undoTo.perform(md.selection);
            // The cast relies on CompositeUndo.perform returning a CompositeUndo, because the
            // stacks only hold that type.
            STACK_REDO.push((CompositeUndo)currentState);
            fireChangeEvt(md);
        }
        finally
        {
            md.endWrite();
        }
    }
    
    /**
     * Mirror of undo. The inverse is pushed straight onto the undo stack rather than through
     * pushNewOp, so the remaining redo entries survive.
     */
    public static void redo(MerlinData md)
    {
        md.beginWrite();
        try
        {
            if (!canRedo()) return;
            UndoOp redoTo = STACK_REDO.pop();
            UndoOp currentState = redoTo.perform(md.selection);
            STACK_UNDO.push((CompositeUndo)currentState);
            fireChangeEvt(md);
        }
        finally
        {
            md.endWrite();
        }
    }
    
    /**
     * A freshly recorded action makes the redo history meaningless, so the redo stack is emptied
     * whenever a new op is stored.
     */
    private static void pushNewOp(CompositeUndo op)
    {
        STACK_UNDO.push(op);
        STACK_REDO.clear();
    }

    /**
     * Discards all undo and redo history and the action in progress. If called inside a begin/end
     * span, it also stops recording until the outermost end. Example: inside begin("A"), a break
     * sets ACCEPTING false. A nested begin then pushes marker 0 and creates no op, and later
     * inserts are ignored. The final end restores ACCEPTING, finds CURRENT_OP null and returns
     * without pushing anything.
     */
    public static void insertEntry_breakChain(MerlinData md)
    {
        // ACCEPTING is only turned off while an op was open; a break outside any span leaves it
        // true, so the next begin records normally.
        if (accepting())
        {
            ACCEPTING = false;
        }
        STACK_UNDO.clear();
        STACK_REDO.clear();
        CURRENT_OP = null;
        fireChangeEvt(md);
    }
    
    private static void print(String s)
    {
    }
    
    /**
     * True only while a begin/end span is open and recording has not been suspended by a break;
     * every entry point below checks it before doing any work.
     */
    public static boolean accepting()
    {
        return ACCEPTING && CURRENT_OP != null;
    }
    
    /**
     * Appends op to the action in progress; outside an accepting span the op is silently dropped.
     */
    public static void insertEntry(MerlinData md, UndoOp op)
    {
        if (!accepting()) return;
        
        print("insertEntry: " + op.toString());
        CURRENT_OP.insertEntry(op);
    }
    
    /**
     * Empties the open composite's entries without closing the span, so later inserts still go to
     * the same action.
     */
    public static void clearCurrentOp()
    {
        if (!accepting()) return;
        
        CURRENT_OP.clear();
    }
    
    /**
     * Opens a possibly nested span. Only the outermost begin creates the composite, so its
     * actionName is the one shown in the menus; nested names are ignored. Each begin must be
     * matched by one end.
     */
    public static void begin(String actionName)
    {
        if (CURRENT_OP == null && ACCEPTING)
        {
            CURRENT_OP = new CompositeUndo(actionName);
        }
        // The marker lets the matching end(md, false) hand CompositeUndo.cancel the position
        // recorded when this span opened.
        int marker = (CURRENT_OP == null ? 0 : CURRENT_OP.marker());
        CURRENT_OP_MARKERS.push(marker);
        if (accepting()) print("begin()");
    }
    
    public static void end(MerlinData md)
    {
        end(md, true);
    }
    
    /**
     * Closes the innermost span. With keepLast false it cancels back to that span's marker. When
     * the last span closes, it completes the composite and stores it if non-empty. Example:
     * begin("A"), begin("B"), end, end gives markers [m0] then [m0, m1], then [m0], then empty,
     * and only the second end pushes "A".
     */
    public static void end(MerlinData md, boolean keepLast)
    {
        // java.util.Stack.pop throws EmptyStackException when end is called more often than begin.
        int lastMarker = CURRENT_OP_MARKERS.pop();
        
        // if stack is empty, then accept again
        if (CURRENT_OP_MARKERS.isEmpty()) ACCEPTING = true;
        // Clearing ACCEPTING above happens before this check, so an outermost end after a break
        // only resets the flag and then leaves, because CURRENT_OP is already null.
        if (!accepting()) return;
        
        print("end()");
        
        // clean up markers
        if (!keepLast)
        {
            // cancel touches the data, so it runs under the write lock with endWrite in finally.
            md.beginWrite();
            try
            {
                CURRENT_OP.cancel(lastMarker, null);
            }
            finally
            {
                md.endWrite();
            }
        }
        
        // finish operation and push to undo stack if applicable
        if (CURRENT_OP_MARKERS.isEmpty())
        {
            // CURRENT_OP is detached before completion so that a begin triggered by listeners
            // starts a new composite instead of extending this one.
            CompositeUndo op = CURRENT_OP;
            CURRENT_OP = null;
            
            // An action that recorded nothing, or had everything cancelled, leaves both stacks and
            // their menu labels untouched and fires no event.
            if (!op.isEmpty())
            {
                op.complete();
                pushNewOp(op);
                fireChangeEvt(md);
            }
        }
    }
    
    // --------------------------------------------------
    //
    // methods for collecting undo information
    //
    // --------------------------------------------------
    
    // --------------------------------------------------
    // insertUndoEntry_delete()
    // insertUndoEntry_add()
    // insertUndoEntry_insert()
    // insertUndoEntry_restore()
    // insertUndoEntry_propRestore()
    // --------------------------------------------------

    public static void insertUndoEntry_delete(MerlinData md, Composite<?> parent, Collection<?> objs)
    {
        // Each recorder repeats the accepting() check so that no op object is built when the entry
        // would be dropped anyway.
        if (!accepting()) return;
        
        // Records a DelOp, whose perform removes objs from parent; callers record it when the
        // objects have just been added.
        insertEntry(md, new DelOp(parent, objs));
    }

    /**
     * add entries to undo that "remove" each object in 'objs' from 'parent'
     */
    public static void insertUndoEntry_delete(MerlinData md, Composite<?> parent, Object... objs)
    {
        if (!accepting()) return;
        
        insertUndoEntry_delete(md, parent, Arrays.asList(objs));
    }

    /**
     * add entries to undo that "add" each object in 'objs' to its parent in the
     * hierarchy
     */
    public static void insertUndoEntry_add(MerlinData md, Object... objs)
    {
        if (!accepting()) return;
        
        insertUndoEntry_add(md, Arrays.asList(objs));
    }

    /**
     * Looks up each object's current parent in the hierarchy and records a separate AddOp per
     * object. Objects whose parent is not a Composite, including those with no parent, are
     * skipped, so the hierarchy must still hold them when this runs.
     */
    public static void insertUndoEntry_add(MerlinData md, Collection<?> objs)
    {
        if (!accepting()) return;
        
        for (Object child : objs)
        {
            Object parent = md.hierarchy.getParent(child);
            if (!(parent instanceof Composite<?>)) continue;
            insertEntry(md, new AddOp((Composite<?>) parent, Arrays.asList(child)));
        }
    }
    
    /**
     * Records an InsertOp using the object's current parent and its index there, so it must be
     * called while obj is still in that parent; objects with a non-Composite parent are ignored.
     */
    public static void insertUndoEntry_insert(MerlinData md, Object obj)
    {
        if (!accepting()) return;
        
        Object parent = md.hierarchy.getParent(obj);
        if (!(parent instanceof Composite<?>)) return;
        Composite<ICompElement> cparent = (Composite<ICompElement>)parent;
        
        insertEntry(md, new InsertOp<ICompElement>(cparent, Arrays.asList((ICompElement)obj), cparent.indexOf((ICompElement)obj)));
    }

    public static void insertUndoEntry_restore(MerlinData md, Collection<? extends IRestorable> objs)
    {
        if (!accepting()) return;
        
        for (IRestorable obj : objs)
        {
            insertUndoEntry_restore(md, obj);
        }
    }

    /**
     * add an entry to undo that restores <code>obj</code> to its
     * current state
     */
    public static void insertUndoEntry_restore(MerlinData md, IRestorable obj)
    {
        if (!accepting()) return;
        
        // Captures obj's present state through getRestoreObj, and whether it is selected now, so
        // that undo reselects it only if it was selected.
        insertEntry(md, new RestoreOp(obj, obj.getRestoreObj(), md.selection.isSelected(obj)));
    }

    public static void insertUndoEntry_restore(MerlinData md, IRestorable obj, boolean select)
    {
        if (!accepting()) return;
        
        insertEntry(md, new RestoreOp(obj, obj.getRestoreObj(), select));
    }

    /**
     * Variant for callers that already hold a saved state; momento is passed to restoreFrom
     * unchanged when the entry is performed.
     */
    public static void insertUndoEntry_restore(MerlinData md, IRestorable obj, Object momento, boolean select)
    {
        if (!accepting()) return;
        
        insertEntry(md, new RestoreOp(obj, momento, select));
    }

    public static void insertUndoEntry_propRestore(MerlinData md, Collection<? extends ICompElement> objs, Object prop)
    {
        if (!accepting()) return;
        
        // PropRestoreOp reads every object's current value of prop in its constructor, so this
        // must be called before the property is changed.
        insertEntry(md, new PropRestoreOp(prop, objs));
    }
    
    // --------------------------------------------------
    //
    // Undo/Redo action class
    //
    // --------------------------------------------------
    
    public static final Icon ICON_UNDO = UIHook.loadIcon("melvotra/gui/graphics/Undo16.gif");
    /**
     * Creating the hook instantiates UndoAction, which registers an observer through
     * MerlinApp.getApp(), so initializing Undo requires the application data to already exist.
     */
    public static final UIHook UI_HOOK_UNDO = new UIHook(new UndoAction(), Intl.intl("&Undo,Z,Undo last action,Undo last action"), ICON_UNDO, 16); 

    public static final Icon ICON_REDO = UIHook.loadIcon("melvotra/gui/graphics/Redo16.gif");
    public static final UIHook UI_HOOK_REDO = new UIHook(new RedoAction(), Intl.intl("&Redo,Y,Redo last action,Redo last action"), ICON_REDO, 16);
    
    /**
     * Menu action that runs undo and keeps its enabled flag and the hook's labels in step with the
     * undo stack whenever an UndoStatus event arrives.
     */
    private static class UndoAction extends AMerlinOp implements IEventObserver
    {
        public UndoAction()
        {
            MerlinApp.getApp().getData().getEvents().addObserver(this);
            setEnabled(Undo.canUndo());
        }

        @Override
        public void run(MerlinApp app, MerlinData md)
        {
            Undo.undo(md);
        }

        @Override
        public void update(Events events)
        {
            // Only undo-status changes matter; the same three texts are all set to the dynamic
            // name, for example "Undo Move" when a "Move" action is on top.
            if (events.isAffected(UndoStatus.class))
            {
                setEnabled(Undo.canUndo());
                String newName = Undo.getUndoName(); 
                UI_HOOK_UNDO.setName(newName);
                UI_HOOK_UNDO.setShortDesc(newName);
                UI_HOOK_UNDO.setLongDesc(newName);
            }
        }
        
    }

    /**
     * Redo counterpart of UndoAction, tracking canRedo and getRedoName and updating UI_HOOK_REDO.
     */
    private static class RedoAction extends AMerlinOp implements IEventObserver
    {
        public RedoAction()
        {
            MerlinApp.getApp().getData().getEvents().addObserver(this);
            setEnabled(Undo.canRedo());
        }

        @Override
        public void run(MerlinApp app, MerlinData md)
        {
            Undo.redo(md);
        }

        @Override
        public void update(Events events)
        {
            if (events.isAffected(UndoStatus.class))
            {
                setEnabled(Undo.canRedo());
                String newName = Undo.getRedoName(); 
                UI_HOOK_REDO.setName(newName);
                UI_HOOK_REDO.setShortDesc(newName);
                UI_HOOK_REDO.setLongDesc(newName);
            }
        }
    }
    
    // --------------------------------------------------
    //
    // utility methods
    //
    // --------------------------------------------------
    
    private static byte[] getBytesForObject(Serializable s)
    {
        ByteArrayOutputStream osMemState = new ByteArrayOutputStream();
        ObjectOutputStream oos = null;
        try
        {
            oos = new ObjectOutputStream(osMemState);
            oos.writeObject(s);
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }
        return osMemState.toByteArray();
    }
    
    /**
     * Deserializes an object written with Java serialization; on an I/O or missing-class error it
     * prints the stack trace and returns null, so callers must handle null.
     */
    public static Serializable getObjectFromBytes(byte[] bytes)
    {
        ByteArrayInputStream isMemState = new ByteArrayInputStream(bytes);
        ObjectInputStream ois = null;
        try
        {
            ois = new ObjectInputStream(isMemState);
            return (Serializable)ois.readObject();
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }
        catch (ClassNotFoundException e)
        {
            e.printStackTrace();
        }
        return null;
    }
    
    // --------------------------------------------------
    //
    // internal types
    //
    // --------------------------------------------------
    
    public static interface UndoOp
    {
        /**
         * Undo this operation.
         * 
         * @param sel
         *            The selection model.
         * @return an undo capable of undoing the same operation.
         */
        public UndoOp perform(MerlinSelectionModel sel);
    }
    
    /**
     * Op whose perform adds d_objs to d_addTo and selects them; its inverse is a DelOp over the
     * same parent and collection.
     */
    public static class AddOp implements UndoOp
    {
        // the parent that has objects added to it (and will be removed from it).
        private Composite<?> d_addTo;
        private Collection<?> d_objs;

        public AddOp(Composite<?> addTo, Collection<?> objs)
        {
            this.d_addTo = addTo;
            this.d_objs = objs;
        }

        @SuppressWarnings("unchecked")
        @Override
        public UndoOp perform(MerlinSelectionModel sel)
        {
            // The inverse only needs the same parent and objects, so it is built before the
            // change; it shares the d_objs collection rather than copying it.
            UndoOp undo = new DelOp(this.d_addTo, this.d_objs);
            this.d_addTo.addAll((Collection)this.d_objs);
            // A null selection model is accepted and simply skips reselection.
            if (sel != null)
            {
                sel.clear();
                sel.selectAll(this.d_objs);
            }
            return undo;
        }
        
        @Override
        public String toString() { return getClass().getName() + "[addTo=" + this.d_addTo.getName() + ",|objs|=" + this.d_objs.size() + "]"; }
    }

    /**
     * Op that toggles objects in or out of a parent at a fixed index, so performing it twice
     * restores the original state.
     */
    public static class InsertOp<T extends ICompElement> implements UndoOp
    {
        private final Composite<? super T> d_parent;
        private final Object d_objects;
        private final int d_ix;
        
        public InsertOp(Composite<? super T> parent, Collection<T> objs, int ix)
        {
            this.d_parent = parent;
            // A single object is stored unwrapped; getObjs wraps it back into a one-element list
            // whenever a collection is needed.
            this.d_objects = objs.size() == 1 ? objs.iterator().next() : objs;
            this.d_ix = ix;
        }
        
        protected Collection<T> getObjs()
        {
            return this.d_objects instanceof Collection<?> ? (Collection<T>)this.d_objects : Arrays.asList((T)this.d_objects);
        }
        
        @Override
        @SuppressWarnings("unchecked")
        public UndoOp perform(MerlinSelectionModel sel)
        { 
            // Because perform decides direction from the current contents, an identical InsertOp
            // is its own inverse.
            UndoOp undo = new InsertOp<T>(this.d_parent, getObjs(), this.d_ix);
            Collection<T> objs = getObjs();
            // An empty collection changes nothing but still returns an inverse, so the undo and
            // redo stacks keep their shape.
            if (objs.isEmpty()) return undo;
            T first = objs.iterator().next();
            // Only the first object is checked: if it is present, all objects are assumed inserted
            // and are removed; otherwise all are inserted at d_ix and become the selection.
            if (this.d_parent.contains(first))
            {
                sel.clear();
                this.d_parent.removeAll(objs);
            }
            else
            {
                this.d_parent.insert(objs, this.d_ix);
                sel.set((Collection<ICompElement>)objs);
            }
            return undo;
        }
    }
    
    /**
     * Op whose perform clears the selection and removes d_objs from d_delFrom; its inverse is an
     * AddOp that puts them back and selects them.
     */
    public static class DelOp implements UndoOp
    {
        // the parent that has objects removed from it (and will be added back to it).
        private Composite<?> d_delFrom;
        private Collection<?> d_objs;

        public DelOp(Composite<?> delFrom, Collection<?> objs)
        {
            this.d_delFrom = delFrom;
            this.d_objs = objs;
        }

        @SuppressWarnings("unchecked")
        @Override
        public UndoOp perform(MerlinSelectionModel sel)
        {
            // Unlike AddOp and RestoreOp, this dereferences sel without a null check, so a
            // selection model must be supplied.
            sel.clear();
            this.d_delFrom.removeAll((Collection)this.d_objs);
            return new AddOp(this.d_delFrom, this.d_objs);
        }
        
        @Override
        public String toString() { return getClass().getName() + "[delFrom=" + this.d_delFrom.getName() + ",|objs|=" + this.d_objs.size() + "]"; }
    }
    
    /**
     * Op that returns an IRestorable to a saved state (the momento) and optionally selects it.
     */
    public static class RestoreOp implements UndoOp
    {
        private IRestorable d_obj;
        private Object d_momento;
        private boolean d_select;

        public RestoreOp(IRestorable obj, Object momento, boolean select)
        {
            this.d_obj = obj;
            this.d_momento = momento;
            this.d_select = select;
        }

        public IRestorable getObj() { return this.d_obj; }

        public Object getMomento() { return this.d_momento; }

        public boolean getSelect() { return this.d_select; }

        @Override
        public RestoreOp perform(MerlinSelectionModel sel)
        {
            // The object's current state is captured before restoreFrom overwrites it, so the
            // returned op switches back to the present state.
            RestoreOp undo = new RestoreOp(this.d_obj, this.d_obj.getRestoreObj(), this.d_select);
            this.d_obj.restoreFrom(this.d_momento);
            if (sel != null && this.d_select)
            {
                sel.clear();
                sel.select(this.d_obj);
            }
            return undo;
        }

        @Override
        public String toString() { return getClass().getName() + "[obj=" + this.d_obj.getClass().getName() + ",momento=" + this.d_momento.getClass().getName() + "]"; }
    }
    
    /**
     * Op that resets one property on a set of elements to the values each had when the op was
     * constructed.
     */
    public static class PropRestoreOp implements UndoOp
    {
        private Object d_prop;
        private Collection<? extends ICompElement> d_objs;
        private Map<ICompElement, Object> d_vals;

        public PropRestoreOp(Object prop, Collection<? extends ICompElement> objs)
        {
            this.d_prop = prop;
            this.d_objs = objs;
            // An identity map keeps a separate value for distinct elements that might compare
            // equal.
            d_vals = new LinkedIdentityHashMap<ICompElement, Object>();
            for (ICompElement ce : this.d_objs)
            {
                d_vals.put(ce, ce.getProperty(this.d_prop));
            }
        }

        @Override
        public UndoOp perform(MerlinSelectionModel sel)
        {
            // The new op's constructor reads the current values before the loop below overwrites
            // them, which makes it the inverse.
            UndoOp undo = new PropRestoreOp(this.d_prop, this.d_objs);
            for (ICompElement ce : this.d_objs)
            {
                ce.setProperty(this.d_prop, this.d_vals.get(ce));
            }
            return undo;
        }
    }
}
