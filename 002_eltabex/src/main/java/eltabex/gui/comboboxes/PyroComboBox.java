package eltabex.gui.comboboxes;

import java.awt.Component;
import java.awt.event.ActionListener;
import java.awt.event.ItemListener;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.function.Predicate;

import javax.swing.ComboBoxModel;
import javax.swing.DefaultComboBoxModel;
import javax.swing.DefaultListCellRenderer;
import javax.swing.JList;
import javax.swing.ListCellRenderer;

import eltabex.domain.Hierarchy;
import eltabex.domain.IPyroObject;
import eltabex.util.ANameSorter;
import eltabex.util.Util;

import melvotra.gui.guiComboBox;
import melvotra.util.Events;
import melvotra.util.Filters;
import melvotra.util.IEventObserver;
import melvotra.util.theUtil;

/**
 * Combo box listing the objects of one type found under a manager, sorted by display name, with an
 * optional leading null entry labelled by the null name. It rebuilds itself whenever the domain
 * reports a change on the object type's or the manager's channel.
 */
public class PyroComboBox<T extends IPyroObject> extends guiComboBox<T> implements IEventObserver {
	private static final long serialVersionUID = -5876637113437920205L;
	private final Class<T> d_objType;
	private final IPyroObject d_manager;
	private final String d_nullName;
	private Predicate<T> d_filter;
	private boolean d_includeImplicitObjs;
	
    /* Default use for creating a combo-box:
     * 1) Create a renderer (createRenderer), which is a JComponent that displays ComboBox item data.
     * 2) Get the list of objects (getObjList), which will be the data inside the combo-box.
     * 3) Create the model (createModel), which contains the combo-box data.
     * 4) Set the combo box list
     * 5) Set the combo box selected item. (e.g. setSelectedItem(defObj))
     */
	
    public PyroComboBox(IPyroObject manager, Class<T> objType) {
    	// The cast picks the (manager, defObj, objType) overload; with no default, the first item
    	// of the type is selected afterwards.
    	this(manager, (T)null, objType);
    	
    	selectFirstInstance();
    }
    
    public PyroComboBox(IPyroObject manager, String nullName, Class<T> objType) {
    	this(manager, null, nullName, objType);
    	
    	selectFirstInstance();
    }

    // Select the given object as the default selection.
	public PyroComboBox(IPyroObject manager, T defObj, Class<T> objType) {
    	this(manager, defObj, null, objType);
    }

    public PyroComboBox(IPyroObject manager, T defObj, String nullName, Class<T> objType) {
        d_manager = manager;
        d_objType = objType;
        d_nullName = nullName;
        // The filter starts as accept-all so getDefaultList can run before any setFilter call.
        d_filter = Filters.acceptAll();
        
        // The renderer, the null name and the object type must all be set before the model is
        // built, because the list and its rendering depend on them.
        setRenderer(createRenderer());

        Collection<?> objList = getObjList();
        setModel(createModel(objList.toArray(new Object[objList.size()])));
        setSelectedItem(defObj);
        
        // A manager with no domain gets no observer, so this box is never refreshed by events.
        if(manager.getDomain() != null) {
        	manager.getDomain().getEvents().addObserver(this);
        }
        
        setMinimumSize(getPreferredSize());
    }

    /**
     * Skips the leading null entry and any non-T entries. If no entry matches, the selection is
     * left as it is.
     */
    protected void selectFirstInstance() {
    	// Select the first item of the object type as the default selection.
	    for(int m=0; m < getModel().getSize(); ++m) {
	    	Object obj = getModel().getElementAt(m);
	    	if(d_objType.isInstance(obj)) {
	    		setSelectedIndex(m);
	    		break;
	    	}
	    }
    }
    
    protected ComboBoxModel createModel(Object[] items) {
    	return new DefaultComboBoxModel<>(items);
    }

    public IPyroObject getManager() {
        return d_manager;
    }
    
    public Predicate<T> getFilter() {
    	return d_filter;
    }
    
    public void setFilter(Predicate<T> filter) {
    	// A null filter would break Hierarchy.flatten, and this is checked only when assertions
    	// are enabled.
    	assert filter != null;
    	
    	d_filter = filter;
    	updateList();
    }

    protected ListCellRenderer createRenderer() {
        return new UniqueObjCBRenderer();
    }

    protected class UniqueObjCBRenderer extends DefaultListCellRenderer {
        private static final long serialVersionUID = -4890010126789220647L;

        @Override
        public Component getListCellRendererComponent(JList list, 
                Object value, int index, 
                boolean isSelected, 
                boolean cellHasFocus) {
            // Lets Component entries render as themselves rather than as text.
            if(value instanceof Component) {
                return (Component)value;
            }
            super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
            String name;
            if(value == null) {
                // Without a null name, the null cell keeps the default renderer's output.
                if(d_nullName == null) {
                    return this;
                } else {
                    name = d_nullName;
                }
            } else if(d_objType.isInstance(value)) {
                name = getObjName(d_manager, (T)value);
            } else {
                name = value.toString();
            }
            setText(name);
            return this;
        }
    }
    
    protected String getObjName(IPyroObject manager, T val) {
        return Util.getName(val);
    }

    
	protected Collection<?> getDefaultList() {
        Comparator<T> comparator = new ANameSorter<T>() {
            @Override
            protected String getName(T o) {
                return getObjName(d_manager, o);
            }
        };
        
        // Collects the objects of d_objType that pass the filter from the whole member tree, then
        // sorts them by getObjName so the order matches the displayed labels.
        Collection<T> coll = Hierarchy.flatten(d_manager.getMembers(), d_objType, d_filter);
        Collection<T> sortedObjs = theUtil.sort(comparator, coll);
        
        return sortedObjs;
    }
    
    protected Collection<?> getObjList() 
    {
    	Collection<?> sortedObjs = getDefaultList();
        
        // The leading null entry is what lets the user pick "none", and the renderer shows
        // d_nullName for it.
        if(d_nullName != null) {
            // if there's a null string provided, insert null obj first
            ArrayList<Object> objs = new ArrayList<Object>(sortedObjs.size() + 1);
            objs.add(null);
            objs.addAll(sortedObjs);
            return objs;
        }
        return sortedObjs;
    }

    private T findFirstInstance(Collection<?> objs) {
    	for(Object obj : objs) {
    		if(d_objType.isInstance(obj)) {
    			return d_objType.cast(obj);
    		}
    	}
    	return null;
    }
    
    private boolean isInList(Collection<?> objs, T obj) {
    	for(Object o : objs) {
    		// Compares by identity, so an equal but distinct object counts as not being in the
    		// list.
    		if(obj == o) {
    			return true;
    		}
    	}
    	return false;
    }
    
    /**
     * Rebuilds the model from the current filter and members. If the selection survives the
     * rebuild, it is reselected with no events sent; otherwise it moves to the first T in the
     * list, or stays null, and the listeners are notified.
     */
    protected void updateList()
    {
    	T selectedItem = (T)getSelectedItem();
    	Collection<?> objList = getObjList();
    	
    	// If the selected item isn't in the new list, then reselect the
    	// first object in the list of the same type.
    	Object newSelectedItem;
    	// A null selection stays null, even when T items exist.
    	if(selectedItem != null && !isInList(objList, selectedItem)) {
    		newSelectedItem = findFirstInstance(objList);
    	} else {
    		newSelectedItem = selectedItem;
    	}
    	
        // Replacing the model clears the selection, which is why the selection is captured first
        // and restored after.
        ComboBoxModel model = createModel(objList.toArray(new Object[objList.size()]));
        model.setSelectedItem(null);
        setModel(model);
        
    	if(newSelectedItem != selectedItem) {
    		// The selection changed, so set it and let the listeners be notified.
    		setSelectedItem(newSelectedItem);
    	} else {
    		// Temporarily stop all listeners, and update the selected item.
	    	// We are reselecting based on the same item, so no events need to be sent out.
	    	ActionListener[] alisteners = getActionListeners();
	    	ItemListener[] ilisteners = getItemListeners();
	    	
	    	// Listeners are detached in place of any event-suppression flag, so listeners added
	    	// during this window are not restored.
	    	for(ActionListener listener : alisteners) {
	    		removeActionListener(listener);
	    	}
	
	    	for(ItemListener listener : ilisteners) {
	    		removeItemListener(listener);
	    	}
	    	
	        setSelectedItem(newSelectedItem);
	        
	    	for(ActionListener listener : alisteners) {
	    		addActionListener(listener);
	    	}
	
	    	for(ItemListener listener : ilisteners) {
	    		addItemListener(listener);
	    	}
	    	
	    	// The selection did not really change, so the box is not marked as modified.
	    	setModified(false);
    	}
    }
    
    @Override
    public void update(Events events) {
    	// Update if any object of the same type or the manager's type has changed.
        if(!events.getAffectedChannels(d_objType).isEmpty() || 
        		!events.getAffectedChannels(d_manager.getClass()).isEmpty()) 
        {
        	updateList();
        }
    }
}
