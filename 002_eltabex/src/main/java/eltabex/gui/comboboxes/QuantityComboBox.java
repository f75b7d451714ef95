/*
 * A Swing combo box of quantities whose items are rebuilt by updateList from getDefaultList. The
 * list holds, in order, an optional null row, then either every generated object quantity or one
 * collapsed entry per object-quantity category, then the object quantities already picked, then
 * the static quantities, with separators between the groups. Choosing a category entry never
 * selects it: setSelectedItem opens a modal dialog where the user picks a concrete quantity and
 * one object per argument, and the resulting object quantity is remembered and selected through a
 * rebuild. The filter, the expand flag and the remembered set together decide the contents, and
 * each change to them rebuilds the list while keeping the current selection when it is still
 * present.
 */
package eltabex.gui.comboboxes;

import java.awt.Component;
import java.awt.Window;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;

import javax.swing.DefaultComboBoxModel;
import javax.swing.DefaultListCellRenderer;
import javax.swing.JList;
import javax.swing.JSeparator;
import javax.swing.SwingUtilities;

import eltabex.Intl;
import eltabex.EltaBex;
import eltabex.domain.INamed;
import eltabex.domain.IPyroObject;
import eltabex.domain.quantity.IQuantity;
import eltabex.domain.quantity.ObjectQuantity;
import eltabex.domain.quantity.Quantity;
import eltabex.domain.quantity.QuantityType;
import eltabex.domain.quantity.QuantityUtil;
import eltabex.treeview.TVEntryPoints;
import eltabex.util.ANameSorter;
import eltabex.util.Util;

import melvotra.gui.GridBagHelper;
import melvotra.gui.guiComboBox;
import melvotra.gui.guiDialog;
import melvotra.gui.guiPanel;
import melvotra.util.Filters;
import melvotra.util.theUtil;

public class QuantityComboBox extends guiComboBox<IQuantity>
{
    private static final long serialVersionUID = -4971250756057794463L;
    private final String d_nullName;
    
    /**
     * Represents one whole category of object quantities in the list; the renderer shows it
     * through toString, since it is neither null, a Component nor an IQuantity.
     */
    private static class ObjectQuantEntry {
    	public final Quantity[] quantities;
    	public final Quantity preferredDefault;
    	public final String typeName;
    	public final String comboDesc;
    	
    	public ObjectQuantEntry(Quantity preferredDefault, Quantity...quantities) {
    		this.quantities = quantities;
    		this.preferredDefault = preferredDefault;
    		// At least one quantity is required, or reading element 0 throws; the category of the
    		// first quantity names the whole entry. preferredDefault may be null, and then the
    		// dialog keeps its own first item.
    		assert(quantities[0].category != null);
    		this.typeName = quantities[0].category;
    		this.comboDesc = String.format(Intl.intl("[%s Quantity]..."), typeName);
    	}
    	
    	@Override
    	public String toString() {
    		return comboDesc;
    	}
    }
    
    // List of discrete object quantities that have been selected.
    // Once they are selected, they stick around in the list.
    private final Set<ObjectQuantity> d_importedObjMsrs = new LinkedHashSet<>();
    /**
     * When true, getDefaultList lists every generated object quantity instead of one collapsed
     * entry per category.
     */
    private boolean d_expandObjMsrs;
    /**
     * Used both for the items listed here and, narrowed further by an argument check, for the
     * choices offered in the category dialog.
     */
    private Predicate<Quantity> d_filter;

	public QuantityComboBox() {
		this(Filters.acceptAll(Quantity.class));
	}
	
	public QuantityComboBox(long outputTypes, QuantityType...quantityTypes) {
		this(new QuantityUtil.TypeFilter(outputTypes, quantityTypes));
	}
	
    public QuantityComboBox(Predicate<Quantity> filter) {
    	this(null, filter);
    }
    
    /**
     * The list is built before the renderer is installed. When the box starts with no selection
     * and a null name is given, the null row stays selected; without a null name the first
     * quantity in the list is picked.
     */
    public QuantityComboBox(String nullName, Predicate<Quantity> filter)
    {
        d_nullName = nullName;
        d_filter = filter;
        setMaximumRowCount(12);
        d_expandObjMsrs = false;
        
        updateList(getSelectedItem());

        setRenderer(new DefaultListCellRenderer() {
            private static final long serialVersionUID = 39318149364329461L;
            
            @Override
            public Component getListCellRendererComponent(JList list, 
                    Object value, 
                    int index,
                    boolean isSelected, 
                    boolean cellHasFocus) {
                // Separators placed in the list are Components, so they are drawn as they are
                // instead of through the label.
                if(value instanceof Component) {
                    return (Component)value;
                }
                super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
                String name;
                // With no null name, a null row keeps the empty text the default renderer gives a
                // null value.
                if(value == null) {
                    if(d_nullName == null) {
                        return this;
                    } else {
                        name = d_nullName;
                    }
                } else if(value instanceof IQuantity) {
                	name = ((IQuantity)value).getDescription();
                } else {
                    name = value.toString();
                }
                setText(name);
                return this;
            }
        });
        
        // The minimum size is fixed here, after the first list and the renderer are in place;
        // later rebuilds do not update it.
        setMinimumSize(getPreferredSize());
    }
    
    public Predicate<Quantity> getFilter() {
    	return d_filter;
    }
    
    public void setFilter(Predicate<Quantity> filter) {
    	// This is an identity check: passing the same predicate object skips the rebuild, but a
    	// new, equivalent predicate still rebuilds.
    	if(filter == d_filter) return;
    	d_filter = filter;
    	updateList(getSelectedItem());
    }
    
    public void setObjectMsrsExpanded(boolean expanded) {
    	if(d_expandObjMsrs == expanded) return;
    	
    	d_expandObjMsrs = expanded;
    	updateList(getSelectedItem());
    }

    /**
     * Rebuilds the model and then selects newSel, which is either the selection to keep or a newly
     * added object quantity. If newSel is missing from the new list, the first IQuantity is
     * selected and the listeners are notified. If it equals the previous selection, it is
     * reselected with the listeners detached. Otherwise it is selected normally. For example,
     * after setFilter drops the selected quantity, the first remaining quantity becomes selected
     * and the listeners hear of it.
     */
    @SuppressWarnings("unchecked")
    protected void updateList(IQuantity newSel)
    {
    	// Read before setModel, because the new DefaultComboBoxModel starts with its first item
    	// selected, which may be the null row or a category entry.
    	IQuantity oldSel = getSelectedItem();
        // Rebuild the list of items.
        List<Object> items = new ArrayList<Object>();
        if(d_nullName != null) {
            items.add(null);
        }
        items.addAll(getDefaultList());
        
        setModel(new DefaultComboBoxModel(items.toArray(new Object[items.size()])));
        
        if(!items.contains(newSel)) {
	        // If the old selection can't be found in the new list,
	        // then the first quantity in the list becomes the new selection.
	        newSel = null;
	    	// Category entries and separators are skipped because they are not IQuantity; if
	    	// nothing qualifies, the selection becomes null.
	    	for(Object obj : items) {
	    		if(obj instanceof IQuantity) {
	    			newSel = (IQuantity)obj;
	    			break;
	    		}
	    	}
	        // This goes through the overridden setSelectedItem, so an ObjectQuantity picked here
	        // in expanded mode is also added to the remembered set and triggers one more rebuild.
	        setSelectedItem(newSel);
        } else if(theUtil.equal(newSel, oldSel)) {
        	// Otherwise, if the new and old selection are the same, don't fire any actions.
	    	ActionListener[] alisteners = getActionListeners();
	    	// Both kinds of listener are detached, the item is set, and then all are reattached
	    	// from the same arrays, so reselecting the unchanged item sends them no event.
	    	ItemListener[] ilisteners = getItemListeners();
	    	
	    	for(ActionListener listener : alisteners) {
	    		removeActionListener(listener);
	    	}
	    	
	    	for(ItemListener listener : ilisteners) {
	    		removeItemListener(listener);
	    	}
	    	
	    	setSelectedItem(newSel);
	    	
	    	for(ActionListener listener : alisteners) {
	    		addActionListener(listener);
	    	}
	    	
	    	for(ItemListener listener : ilisteners) {
	    		addItemListener(listener);
	    	}
        } else {
        	// Otherwise, the new item is already in the list, select it,
        	// and call the usual action listeners.
        	setSelectedItem(newSel);
        }
        
        // The window is re-packed only when the box is already inside one, so that the layout
        // follows the changed item list.
        Window parent = SwingUtilities.getWindowAncestor(this);
        if (parent != null) {
            parent.pack();
        }
    }
    
    /**
     * Routes by the kind of item. A category entry opens the dialog and never becomes the
     * selection itself. A not-yet-remembered ObjectQuantity is stored and the list rebuilt around
     * it. A separator is ignored. Anything else, including an ObjectQuantity already remembered,
     * is selected directly.
     */
    @Override
    public void setSelectedItem(Object anObject)
    {
    	if(anObject instanceof ObjectQuantEntry) {
    		ObjQuantDlg dlg = new ObjQuantDlg(this, (ObjectQuantEntry)anObject, d_filter);
    		// The popup is closed before the modal dialog opens so that it does not stay open
    		// behind it.
    		setPopupVisible(false);
    		// Only a result of 1 applies the choice, by recursing with the built ObjectQuantity;
    		// any other result leaves the previous selection untouched.
    		if(dlg.doModal() == 1) {
    			setSelectedItem(dlg.saveData());
    		}
    		return;
    	} else if(anObject instanceof ObjectQuantity) {
    		// add returns false for a quantity already in the set by equals, which then falls
    		// through to a plain selection instead of another rebuild.
    		if(d_importedObjMsrs.add((ObjectQuantity)anObject)) {
    			updateList((ObjectQuantity)anObject);
    			return;
    		}
    	} else if(anObject instanceof Component) {
    		// If the user clicked on a separator, don't change the selection.
    		return;
    	}
    	
    	super.setSelectedItem(anObject);
    }
    
    protected Collection<?> getDefaultList()
    {
    	// The LinkedHashSet keeps insertion order and drops duplicates by equals, so an imported
    	// object quantity that also appears in the expanded list is shown once, at its first
    	// position.
    	Set<Object> vals = new LinkedHashSet<>();
    	
    	if(d_expandObjMsrs) {
    		// If we want all possible object quantities, generate them.
    		List<ObjectQuantity> oqs = QuantityUtil.generateAllObjectQuanties(
    				EltaBex.getApp().getMediator(), d_filter, true);
    		vals.addAll(oqs);
    	} else {
    		// If we are collapsing them into categories...
    		List<ObjectQuantEntry> entries = getCollapsedObjectEntries();
    		
    		// The separator is added only when there are entries, so an empty group leaves no
    		// stray line.
    		if(!entries.isEmpty()) {
    			vals.addAll(entries);
    			vals.add(new JSeparator());
    		}
    	}
    	
    	// Add all imported object measures
        if(d_importedObjMsrs != null && !d_importedObjMsrs.isEmpty()) {
        	vals.addAll(d_importedObjMsrs);
        	vals.add(new JSeparator());
        }
        
        // Add the static quantities
        vals.addAll(QuantityUtil.generateStaticQuantities(d_filter, true));

        return vals;
    }
    
    /**
     * Builds one entry per category that has at least one quantity passing both the box filter and
     * a check that every argument slot has some valid object. Each entry still carries all of the
     * category's quantities, sorted, and the dialog filters them again. Entries are ordered by
     * their display text.
     */
    private List<ObjectQuantEntry> getCollapsedObjectEntries() {
    	Map<String, List<Quantity>> categoryMap = QuantityUtil.groupObjQuantities();
    	
    	Predicate<Quantity> objectsExistFilter = new Predicate<Quantity>() {
    	 	public boolean test(Quantity o) {
    	 		// A quantity with zero arguments passes this check at once.
    	 		for (int m = 0; m < o.getNumArgs(); ++m) {
    	 			Collection<? extends IPyroObject> objs = QuantityUtil.getValidArguments(
    	 					EltaBex.getApp().getMediator(), o, m);
    	 			if(objs.isEmpty()) {
    	 				return false;
    	 			}
    	 		}
    	 		return true;
    	 	}
    	};
 		// d_filter must be non-null here, because and is called on it.
 		Predicate<Quantity> filter = d_filter.and(objectsExistFilter);

    	List<ObjectQuantEntry> entries = new ArrayList<>();
    	for(Map.Entry<String, List<Quantity>> entry : categoryMap.entrySet()) {
			if(!theUtil.filter(entry.getValue(), filter).isEmpty()) {
				Collection<Quantity> objQuants = QuantityUtil.sort(entry.getValue());
					
				ObjectQuantEntry ent = new ObjectQuantEntry(
						QuantityUtil.getDefaultQuantForCategory(entry.getKey()), 
						objQuants.toArray(new Quantity[objQuants.size()]));
				entries.add(ent);
			}
    	}
    	
        java.util.Collections.sort(entries, new ANameSorter<ObjectQuantEntry>() {
            @Override
            protected String getName(ObjectQuantEntry o) { return o.comboDesc; }
        });
        
    	return entries;
    }
    
    /**
     * Modal chooser for one category. The top combo picks a concrete quantity, ObjectPanel holds
     * one combo per argument of that quantity, and saveData combines them into an ObjectQuantity.
     */
    private static class ObjQuantDlg extends guiDialog {
    	private static final long serialVersionUID = 1891475417110161943L;
    	private final guiComboBox<Quantity> d_quantCB;
    	
    	private final ObjectPanel d_objectPnl;
    	
    	public ObjQuantDlg(Component owner, ObjectQuantEntry entry, Predicate<Quantity> filter) {
    		super(SwingUtilities.getWindowAncestor(owner), Intl.intl("Choose Quantity"), 9);
    		
    		Predicate<Quantity> objFilter = new Predicate<Quantity>() {
    			public boolean test(Quantity o) {
    				for (int m = 0; m < o.getNumArgs(); ++m) {
    					Collection<? extends IPyroObject> objs = QuantityUtil.getValidArguments(
    							EltaBex.getApp().getMediator(), o, m);
    					if(objs.isEmpty()) {
    						return false;
    					}
    				}
    				return true;
    			}
    		};
    		// Applies the same argument check as the collapsed list, so only quantities whose
    		// every argument has some valid object are offered.
    		filter = filter.and(objFilter);
    		
    		d_quantCB = new guiComboBox<>(theUtil.filter(Arrays.asList(entry.quantities), filter));
			
    		d_quantCB.setRenderer(new DefaultListCellRenderer() {
    			private static final long serialVersionUID = -6557235785954199277L;

			@Override
    			public Component getListCellRendererComponent(JList list, Object value, int index, 
    					boolean isSelected, boolean cellHasFocus) {
    				Component c = super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
    				if(value instanceof Quantity) {
    					Quantity msr = (Quantity)value;
    					setText(msr.name);
    				}
    				return c;
    			}
    		});
    		
    		// Created after d_quantCB because its constructor reads the selected quantity from it,
    		// and before the item listener that calls it.
    		d_objectPnl = new ObjectPanel();
			// The listener is added before preferredDefault is applied, so selecting a different
			// default also rebuilds the argument combos and the layout.
			d_quantCB.addItemListener(e -> {
				if(e.getStateChange() == ItemEvent.SELECTED) {
					// Update the object list to match the new quantity
		    		d_objectPnl.update();
		    		updateLayout();
		    		pack();
				}
			});
			
			if(entry.preferredDefault != null) {
				d_quantCB.setSelectedItem(entry.preferredDefault);
			}
			
    		updateLayout();
    	}
    	
    	/**
    	 * Clears and refills the whole dialog pane: one row for the quantity, then one labelled
    	 * row per argument combo. The panel itself is not added; its combos are placed directly in
    	 * the pane, so this must run after ObjectPanel.update has replaced the arrays.
    	 */
    	private void updateLayout() {
    		getDialogPane().removeAll();
    		GridBagHelper gb = new GridBagHelper(getDialogPane(), true);

    		gb.addRow(Intl.intl("Quantity:"), d_quantCB);
    		for(int m=0; m < d_objectPnl.d_objectLabels.length; ++m) {
    			gb.addRow(d_objectPnl.d_objectLabels[m] + ":", 
    					d_objectPnl.d_objectCBs[m], 1.0);
    		}
    		
        	gb.finalizeRows();
    	}
    	
		/**
		 * Owns the combos and labels for the arguments; update replaces both arrays together, so
		 * their lengths always match.
		 */
		private class ObjectPanel extends guiPanel {
			private static final long serialVersionUID = -3976662525118510111L;
			private guiComboBox<? extends IPyroObject>[] d_objectCBs;
			private String[] d_objectLabels;

			public ObjectPanel() {
				update();
			}
			
			@SuppressWarnings({ "unchecked", "rawtypes" })
			public void update() {
				removeAll();
				
	    		GridBagHelper gb = new GridBagHelper(this);
	    		
	    		Quantity quantity = (Quantity)d_quantCB.getSelectedItem();
	    		
	    		// Get previous entries, just so that the previous selection can be re-selected.
	    		int numObjectCbs = (d_objectCBs == null) ? 0 : d_objectCBs.length;
	    		// Earlier choices are captured before the arrays are replaced. Slot m is restored
	    		// only if the new quantity's slot m still offers that object, so switching to a
	    		// quantity whose first argument list contains the same object keeps it chosen.
	    		IPyroObject[] prevSelections = new IPyroObject[numObjectCbs];
	    		if(numObjectCbs > 0) {
	    			for(int i=0; i < d_objectCBs.length; ++i) {
	    				prevSelections[i] = d_objectCBs[i].getSelectedItem();
	    			}
	    		}
	    		
	    		d_objectCBs = new guiComboBox[quantity.getNumArgs()];
	    		d_objectLabels = new String[quantity.getNumArgs()];
	    		
	    		for(int m=0; m < quantity.getNumArgs(); ++m) {
	    			Collection<? extends IPyroObject> objs = QuantityUtil.getValidArguments(
	    					EltaBex.getApp().getMediator(), quantity, m);
	    			
	    			d_objectCBs[m] = new guiComboBox(Util.sort(objs));
	    			d_objectCBs[m].setRenderer(new DefaultListCellRenderer() {
	    				private static final long serialVersionUID = -8989509286590543699L;

						@Override
	    				public Component getListCellRendererComponent(JList list, 
	    						Object value, int index,
	    						boolean isSelected, boolean cellHasFocus) {
	    	                Component c = super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
	    					
	    	                if(value instanceof INamed) {
	    	                	setText(((INamed)value).getName());
	    	                }
	    	                
	    	                return c;
	    				}
	    			});
	    			if(m < prevSelections.length && objs.contains(prevSelections[m])) {
	    				d_objectCBs[m].setSelectedItem(prevSelections[m]);
	    			}
	    			
	    			// The label for each slot comes from the category name registered for that
	    			// slot's required type.
	    			Class type = quantity.requiredTypes[m];
	    			d_objectLabels[m] = TVEntryPoints.ep(type).getCategoryName();
				}
	    		
	        	gb.finalizeRows();
			}
			
			/**
			 * Returns one selected object per argument slot, in slot order, which is the order
			 * quantity.create receives them.
			 */
			public IPyroObject[] saveData() {
				IPyroObject[] data = new IPyroObject[d_objectCBs.length];
				for(int m=0; m < data.length; ++m) {
					data[m] = d_objectCBs[m].getSelectedItem();
				}
				return data;
			}
		}
    	
    	/**
    	 * Uses whichever quantity and objects are selected when the dialog closes.
    	 */
    	public ObjectQuantity saveData() {
    		Quantity quant = d_quantCB.getSelectedItem();
    		return quant.create(d_objectPnl.saveData());
    	}
    }
}
