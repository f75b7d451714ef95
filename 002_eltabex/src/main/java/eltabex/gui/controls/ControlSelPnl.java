/*
 * Lets the user pick, create or edit a ControlBridge from a combo box and shows a clickable
 * description of the chosen control beside it. The combo list starts with a "<New...>" entry, a
 * separator and a per-panel default entry, followed by the manager's controls. The combo box's
 * item listener and the description label's click handler both end in updateFromSelection, which
 * rebuilds the label text, tooltip and enabled state. setSourceObjs and setNameSrc store the
 * controlled objects and a name function; these set the sink type used for the default entry's
 * text and the sink names handed to the edit dialogs. The load and save overloads move the
 * selection to and from input pins or a Property, while CTRL_PROP and getControlProp read and
 * rewrite a pin's ControlBridge connection directly.
 */
package eltabex.gui.controls;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Stream;

import javax.swing.JSeparator;
import javax.swing.text.JTextComponent;

import eltabex.Intl;
import eltabex.PyroMod;
import eltabex.EltaBex;
import eltabex.domain.Composite.AObjectProp;
import eltabex.domain.Composite.IObjectProp;
import eltabex.domain.INamed;
import eltabex.domain.IPyroObject;
import melvotra.util.Property;
import eltabex.domain.controls.ControlBridge;
import eltabex.domain.controls.ControlMgr;
import eltabex.domain.dependencies.DepSnapshot;
import eltabex.domain.signals.IInPin;
import eltabex.domain.signals.IOutPin;
import eltabex.domain.signals.ISignalSink;
import eltabex.domain.signals.ISignalSource;
import eltabex.domain.signals.OneLogicInPin;
import eltabex.domain.signals.Util;
import eltabex.domain.tasks.AddTask;
import eltabex.gui.IGridBagAdder;
import eltabex.gui.comboboxes.PyroComboBox;
import eltabex.gui.controls.ControlDesc.SinkType;

import melvotra.gui.GridBagHelper;
import melvotra.gui.GridBagUtil;
import melvotra.gui.guiDialog;
import melvotra.gui.guiLabel;
import melvotra.util.AOneTimeTask;
import melvotra.util.Pair;
import melvotra.util.Task;

/** A panel that holds a control selection combobox */
public class ControlSelPnl implements IGridBagAdder {
    /**
     * Compared by identity in ControlComboBox.setSelectedItem: choosing it opens the new-control
     * dialogs and never becomes the selection.
     */
    public static final String NEW_ENTRY = Intl.intl("<New...>"); //$NON-NLS-1$
    /**
     * An instance field, so each panel owns its own sentinel whose name updateNullDesc rewrites.
     * Compared by identity everywhere; it means "no control" and is saved as Property.of(null) or
     * as disconnected pins.
     */
    public final ControlBridge NULL_ENTRY = new ControlBridge(""); //$NON-NLS-1$
    
    /** A function converting a list of source objects into a list of names */
    public interface INameSource extends Function<Stream<? extends INamed>,Stream<String>> {}
    
    /**
     * Defaults to mapping each object to getName(); setNameSrc replaces it.
     */
    private Function<Stream<? extends INamed>,Stream<String>> d_nameSource;
    /**
     * Starts empty; any ISignalSink in here is removed from the dependent sinks in getSinkNames,
     * and its name comes from d_nameSource instead.
     */
    private Collection<? extends INamed> d_nameSrcs = Collections.emptyList();
    /**
     * Recomputed in setSourceObjs; it picks the default entry's text and the format of the
     * description message.
     */
    private ControlDesc.SinkType d_sinkType = ControlDesc.SinkType.ACTIVATE;
    private final guiLabel d_lbl;
    private final ControlComboBox d_cb;
    private final guiLabel d_descLbl;
    
    public ControlSelPnl(ControlMgr mgr) {
        // Passing null for the label selects the "Activation:" text; a null tooltip leaves none
        // set.
        this(mgr, null, null);
    }
    
    public ControlSelPnl(ControlMgr mgr, String label, String labelTT) {
        d_cb = new ControlComboBox(mgr);
        d_lbl = new guiLabel(label == null ? Intl.intl("Activation:") : label); //$NON-NLS-1$
        if (labelTT != null) {
            d_lbl.setToolTipText(labelTT);
        }
        d_nameSource = (objs) -> objs.map((obj) -> obj.getName());
        d_descLbl = new guiLabel();
        // Width 20 with the combo box's preferred height, so the row stays aligned.
        d_descLbl.setPreferredSize(new Dimension(20, d_cb.getPreferredSize().height));
        d_descLbl.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
        d_descLbl.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent e) {
                // updateEnabled disables the label while the default entry or no entry is
                // selected, so clicks then do nothing.
                if(!d_descLbl.isEnabled()) {
                    return;
                }
                ControlBridge ctrl = d_cb.getSelectedItem();
                if(ctrl == NULL_ENTRY) {
                    return;
                }
                
                editControl(ctrl);
                // Re-reads the selected control's description once the edit dialog has closed.
                updateFromSelection();
            }
            
        });
        d_cb.addItemListener(new ItemListener() {
            @Override
            public void itemStateChanged(ItemEvent e) {
                updateFromSelection();
            }
        });
        // updateNullDesc must run first: it names the sentinel and regenerates the list before
        // updateFromSelection reads the selection.
        updateNullDesc();
        updateFromSelection();
    }

    /** Returns a pair where the first element is the set of signal sink names
     *  that should be enabled. The second element contains the sink type. */
    private Pair<List<String>,ControlDesc.SinkType> getSinkNames(ControlBridge cb) {
        // With dependents {A,B} of cb and d_nameSrcs [A,C], A is removed, leaving {B}. Both sets
        // are non-empty, so the type is B's sink type if it equals d_sinkType, else ACTIVATE. The
        // names come out as B's name followed by the names d_nameSource yields for A and C.
        PyroMod domain = EltaBex.getApp().getMediator();
        DepSnapshot deps = domain.getDependencies(cb);
        Set<ISignalSink> sinks = deps.findAllDependents(ISignalSink.class, cb);
    
        // Don't show sinks that are in the source box.
        // They will be in the name box instead
        for(INamed nameSrc : d_nameSrcs) {
            if(nameSrc instanceof ISignalSink) {
                sinks.remove((ISignalSink)nameSrc);
            }
        }
        
        final ControlDesc.SinkType type;
        
        // Dependent sinks and source objects both present: they keep the panel's sink type only if
        // they agree with it.
        if(!sinks.isEmpty() && !d_nameSrcs.isEmpty()) {
            // We have a mix, just show a generic message
            ControlDesc.SinkType type1 = ControlDesc.getSinkType(sinks);
            if(type1 == d_sinkType) {
                type = type1;
            } else {
                type = ControlDesc.SinkType.ACTIVATE;
            }
        } else if(!sinks.isEmpty()) {
            type = ControlDesc.getSinkType(sinks);
        } else if(!d_nameSrcs.isEmpty()) {
            type = d_sinkType;
        } else {
            // No dependents and no source objects fall back to ACTIVATE.
            type = ControlDesc.SinkType.ACTIVATE;
        }
            
        // Get the names of the sinks
        ArrayList<String> sinkNames = new ArrayList<>(sinks.size() + d_nameSrcs.size());
        for(ISignalSink sink : sinks) {
            // Sinks that are not INamed add no name.
            if(sink instanceof INamed) {
                sinkNames.add(((INamed)sink).getName());
            }
        }
        // sequential() keeps the appended names in the source collection's order.
        d_nameSource.apply(d_nameSrcs.stream()).sequential().forEach((name) -> {
            sinkNames.add(name);
        });
        
        return new Pair<>(sinkNames, type);
    }
    
    private void editControl(ControlBridge cb) {
        // Opens a resizable dialog holding a ControlPnl initialised with the control and its sink
        // names and type. Changes are committed only when doModal returns 1.
        guiDialog ctrlDlg = new guiDialog(EltaBex.getApp().getActiveFrame(),
                String.format(Intl.intl("Edit %s"), cb.getName()), //$NON-NLS-1$
                9);
        ctrlDlg.setResizable(true);
        
        
        final ControlPnl pnl = new ControlPnl();
        ctrlDlg.getDialogPane().add(pnl, BorderLayout.CENTER);
        
        Pair<List<String>,SinkType> sinkNames = getSinkNames(cb);
        pnl.init(cb,
                sinkNames.v1,
                sinkNames.v2);
        
        if(ctrlDlg.doModal() == 1) {
            // The commit runs inside a one-time task executed by the mediator's task manager under
            // the "Edit Control" label, not directly.
            Task t = new AOneTimeTask() {
                @Override
                public void run() {
                    pnl.commit(cb);
                }
            };
            EltaBex.getApp().getMediator().getTaskManager().exec(t, Intl.intl("Edit Control")); //$NON-NLS-1$
        }
    }
    
    /** Sets the objects that can be controlled using this panel.
     *  These will be both the enable target/s and the source/s used in
     *  displaying the combo box
     *  @param objs
     */
    public void setSourceObjs(Collection<? extends INamed> objs) {
        // Keeps the given collection reference, then derives the sink type from it and renames the
        // default entry to match.
        d_nameSrcs = objs;
        d_sinkType = ControlDesc.getSinkType(d_nameSrcs);
        updateNullDesc();
    }
    
    private void updateNullDesc() {
        // The default entry's text comes from the sink type's defaultDesc; regen rebuilds the list
        // so the combo box shows the new name.
        NULL_ENTRY.setName(d_sinkType.strings.defaultDesc);
        d_cb.regen();
    }
    
    /** Sets the text component to be used to provide the object names
     *  @param nameFld
     */
    public void setNameSrc(JTextComponent nameFld, Collection<? extends INamed> objs) {
        // Wraps the text component in a TextFldNameSource, then proceeds as the function overload
        // does.
        setNameSrc(new TextFldNameSource(nameFld), objs);
    }
    
    /** Sets the name source
     *  @param nameSource
     */
    public void setNameSrc(Function<Stream<? extends INamed>,Stream<String>> nameSource, Collection<? extends INamed> objs) {
        d_nameSource = nameSource;
        setSourceObjs(objs);
    }
    
    @Override
    public void add(GridBagHelper gb) {
        // Places label, combo box and description label in one row.
        gb.addRow(d_lbl, d_cb, d_descLbl, 1.0, 0);
    }
    
    /** Adds objects from the panel to the parent component.
     *  @param parent
     *  @param col
     *  @param row
     *  @param insTop
     *  @param insLeft
     *  @param insBottom
     *  @param insRight
     *  @return the row following the added components
     */
    public int add(Container parent, int col, int row,
                   int insTop, int insLeft,
                   int insBottom, int insRight) {
        // Fills three cells left to right. For col=0, row=3: label at (0,3), combo at (1,3),
        // description at (2,3) spanning 5 columns and taking the horizontal weight; the method
        // returns 4. The first two cells use a right inset of 6 regardless of insRight.
        GridBagUtil.add(parent, d_lbl, col, row,
                               1, 1,
                               insTop, insLeft,
                               insBottom, 6,
                               GridBagConstraints.NONE,
                               0, 0, GridBagConstraints.WEST);
        
        GridBagUtil.add(parent, d_cb, ++col, row,
                               1, 1,
                               insTop, 0,
                               insBottom, 6,
                               GridBagConstraints.NONE,
                               0, 0, GridBagConstraints.WEST);
        
        GridBagUtil.add(parent, d_descLbl, ++col, row,
                               5, 1,
                               insTop, 0,
                               insBottom, insRight,
                               GridBagConstraints.HORIZONTAL,
                               1, 0, GridBagConstraints.WEST);

        ++row;
        return row;
    }

    
    /** @return the combo box used to select the control signal source */
    public ControlComboBox getComboBox() {
        return d_cb;
    }
    
    /** Sets the selected item in the combo box.
     *  @param obj
     */
    public void setSelectedComboItem(Object obj) {
        // Goes through ControlComboBox's override, so NEW_ENTRY opens the dialogs and objects that
        // are neither null nor a ControlBridge are ignored.
        d_cb.setSelectedItem(obj);
    }
    
    /** Sets the selected item in the combo box back to the default value */
    public void resetCombo() {
        d_cb.setSelectedItem(NULL_ENTRY);
    }
    
    
    /**
     * This turns a small set of HTML escapes and line breaks back into plain text, for example
     * "a&lt;b<br>c" becomes "a<b c".
     */
    private String convertFromHTML(String str) {return str.replace("&lt;", "<").replace("&gt;",">").replace("<br>"," ").replace("  ", " "); } //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$
    
    private void updateFromSelection() {
        // Stays empty for no selection or the default entry.
        String msg = ""; //$NON-NLS-1$
        ControlBridge ctrl = d_cb.getSelectedItem();
        if(ctrl != null && ctrl != NULL_ENTRY) {
            ControlDesc desc = new ControlDesc(false,false);
            desc.load(ctrl.getInputPin());
            // The description is loaded from the selected control's input pin and formatted for
            // this panel's sink type.
            msg = desc.formatMessage(d_sinkType);
        }
        // The text is always wrapped in link markup for the hyperlink look, even when msg is
        // empty.
        d_descLbl.setText("<html><a href=\"BLAH\">" + msg + "</a></html>");  //$NON-NLS-1$//$NON-NLS-2$
        // A tooltip is set only when msg has non-whitespace text; otherwise it is cleared with
        // null.
        String tt = msg.trim().length() > 0
                   ? "<html>" + msg + "</html>" //$NON-NLS-1$ //$NON-NLS-2$
                   : null;
        d_descLbl.setToolTipText(tt);
        
        updateEnabled();
    }
    
    private void updateEnabled() {
        // The label is clickable only when the combo box is enabled and a real control is
        // selected.
        d_descLbl.setEnabled(d_cb.isEnabled()
                           && d_cb.getSelectedItem() != NULL_ENTRY
                           && d_cb.getSelectedItem() != null);
    }
    
    public void setEnabled(boolean enabled) {
        d_lbl.setEnabled(enabled);
        d_cb.setEnabled(enabled);
        // Disabling resets a selected control to the default entry, but a null (mixed) selection
        // is left as it is.
        if(!enabled && d_cb.getSelectedItem() != null) {
            d_cb.setSelectedItem(NULL_ENTRY);
        }
        
        updateEnabled();
    }
    
    public boolean isEnabled() {
        // Reports enabled if any of the three components is enabled.
        return d_lbl.isEnabled()
            || d_cb.isEnabled()
            || d_descLbl.isEnabled();
    }
    
    /** Sets the selection to always on */
    public void selectAlwaysOn() {
        // Identical to resetCombo: the default entry is the always-on choice.
        d_cb.setSelectedItem(NULL_ENTRY);
    }
    
    /** Validates that the data in the UI will not create a cyclic definition
     *  @param parent - the parent for any modal dialogs that may be shown
     *  @param sink - the object being controlled
     *  @param showWarn - show a warning message when the data is invalid
     *  @param allowModify - allow the panel to be manipulated at the user's
     *                       request
     *  @return true if the data is valid, otherwise false
     */
    public boolean validateData(Component parent,
                                ISignalSink sink, 
                                boolean showWarn,
                                boolean allowModify) {
        ControlBridge ctrl = d_cb.getSelectedItem();
        // A null (mixed) selection passes, since nothing would change.
        if(ctrl == null) {
            return true;
        }
        
        // The default entry is also passed to the cycle check.
        if(Util.containsCycle(sink, ctrl)) {
            if(showWarn) {
                guiDialog.showInvalidEntryMessage(parent,
                        String.format(Intl.intl("The device cannot be controlled by the control %s because it creates a cyclic definition."), ctrl.getName())); //$NON-NLS-1$
            }
            return false;
        }
        return true;
    }
    
    public boolean save(Collection<OneLogicInPin> pins) {
        ControlBridge ctrl = d_cb.getSelectedItem();
        // With a mixed selection nothing is written and false tells the caller the pins were left
        // untouched.
        if(ctrl == null) {
            return false;
        }
        
        for(OneLogicInPin inPin : pins) {
            // Every pin is cleared first, so it ends with either no source or only the control's
            // first output pin.
            inPin.disconnectAll();
            if(ctrl != NULL_ENTRY) {
                inPin.connect(ctrl.getOutputPins().get(0));
            }
        }
        
        return true;
    }
    
    public void load(Collection<OneLogicInPin> pins) {
        // An empty collection leaves the current selection unchanged.
        if(pins.isEmpty()) {
            return;
        }
        
        Iterator<? extends OneLogicInPin> pinit = pins.iterator();
        IInPin pin = pinit.next();
        while(pinit.hasNext()) {
            // If any pin's sources differ from the first pin's, the selection becomes null,
            // meaning the pins disagree.
            if(!pinit.next().getConnectedSources().equals(pin.getConnectedSources())) {
                d_cb.setSelectedItem(null);
                return;
            }
        }
        
        Set<ISignalSource> srcs = pin.getConnectedSources();
        if(!srcs.isEmpty()) {
            // Only the first connected source in iteration order is selected.
            ISignalSource src = srcs.iterator().next();
            assert(src instanceof ControlBridge);
            d_cb.setSelectedItem((ControlBridge)src);
        } else {
            d_cb.setSelectedItem(NULL_ENTRY);
        }
    }
    
    
    
    public void load(Property<ControlBridge> prop) {
        // Non-uniform maps to null, a null value maps to the default entry, anything else is
        // selected directly.
        if(!prop.isUniform()) {
            d_cb.setSelectedItem(null);
        } else if(prop.get() == null){
            d_cb.setSelectedItem(NULL_ENTRY);
        } else {
            d_cb.setSelectedItem(prop.get());
        }
    }
    
    public Property<ControlBridge> save() {
        // The inverse of load(Property): null gives nonUniform, the default entry gives
        // Property.of(null), a control gives Property.of(ctrl).
        ControlBridge ctrl = d_cb.getSelectedItem();
        if(ctrl == null) {
            return Property.nonUniform();
        } else if(ctrl == NULL_ENTRY) {
            return Property.of(null);
        } else {
            return Property.of(ctrl);
        }
    }
    
    
    
    /** A property getter and setter for input pins */
    public static final IObjectProp<OneLogicInPin,ControlBridge> CTRL_PROP = new AObjectProp<OneLogicInPin,ControlBridge>(OneLogicInPin.class) {
        @Override
        public Object get(OneLogicInPin obj) {
            Set<ISignalSource> sources = obj.getConnectedSources();
            // This returns the connected ControlBridge, or null when the pin is unconnected.
            return sources.stream().filter((src) -> src instanceof ControlBridge).findFirst().orElse(null);
        }

        @Override
        public void set(OneLogicInPin obj, ControlBridge prop) {
            // Replaces all connections; a null control leaves the pin unconnected.
            obj.disconnectAll();
            if(prop != null) {
                obj.connect(prop.getOutputPins().get(0));
            }
        }
    };

    
    /** Creates a property accessor for a pin source object */
    public static <T extends ISignalSink> IObjectProp<T,ControlBridge> getControlProp(Class<T> type) {
        // Works on the sink's input pin like CTRL_PROP, but also fires changedEvt on IPyroObject
        // sinks. A null value on a pin with no connections counts as unmodified; any non-null
        // value counts as modified, even when it matches the current one.
        return new AObjectProp<T,ControlBridge>(type) {

            @Override
            public Object get(T obj) {
                Set<ISignalSource> sources = obj.getInputPin().getConnectedSources();
                return sources.stream()
                              .filter((src) -> src instanceof ControlBridge)
                              .findFirst()
                              .orElse(null);
            }

            @Override
            public void set(T obj, ControlBridge prop) {
                boolean modified = true;
                if(prop == null) {
                    modified = !obj.getInputPin().getConnections().isEmpty();
                }
                obj.getInputPin().disconnectAll();
                if(prop != null) {
                    obj.getInputPin().connect(prop.getOutputPins().get(0));
                }
                if(modified && obj instanceof IPyroObject) {
                    obj.changedEvt();
                }
            }
        };
    }
    
    
    /**
     * Adds the NEW_ENTRY, separator and default entries to the manager's controls and filters what
     * may become selected.
     */
    private class ControlComboBox extends PyroComboBox<ControlBridge> {
        private static final long serialVersionUID = 5043899586548986712L;

        public ControlComboBox(ControlMgr mgr) {
            super(mgr, ControlBridge.class);
            // Starts on the default entry.
            super.setSelectedItem(NULL_ENTRY);
        }
        
        
        @Override
        public void setSelectedItem(Object anObject) {
            // NEW_ENTRY triggers creation instead of selection; the separator and other
            // non-ControlBridge objects are ignored, so the selection stays as it was.
            if(anObject == NEW_ENTRY) {
                newControl();
            } else if(anObject == null || ControlBridge.class.isInstance(anObject)) {
                super.setSelectedItem(anObject);
            }
        }
        
        private void newControl() {
            // Two modal steps: a name dialog, then a ControlPnl for a temporary bridge carrying
            // that name. The bridge is added only if both return 1.
            NewControlDlg dlg = new NewControlDlg((ControlMgr)getManager());
            if(dlg.doModal() == 1) {
                guiDialog ctrlDlg = new guiDialog(EltaBex.getApp().getActiveFrame(),
                        Intl.intl("New Control"), //$NON-NLS-1$
                        9);
                ctrlDlg.setResizable(true);
                
                
                final ControlPnl pnl = new ControlPnl();
                ctrlDlg.getDialogPane().add(pnl, BorderLayout.CENTER);
                
                
                ControlBridge tmpBridge = new ControlBridge(dlg.getName());
                Pair<List<String>,SinkType> sinkNames = getSinkNames(tmpBridge);
                pnl.init(tmpBridge,
                        sinkNames.v1,
                        sinkNames.v2);
                
                if(ctrlDlg.doModal() == 1) {
                    
                    // The bridge returned by commit is the one added and then selected.
                    tmpBridge = pnl.commit(tmpBridge);
                    Task tsk = new AddTask<>(getManager(), tmpBridge);
                    EltaBex.getApp().getMediator().getTaskManager().exec(tsk, Intl.intl("New Control")); //$NON-NLS-1$
                    
                    // Selecting it fires the item listener, which refreshes the description.
                    setSelectedItem(tmpBridge);
                }
            }
        }
        
        @Override
        protected Collection<?> getObjList() {
            Collection<?> defList = getDefaultList();
            // Order is NEW_ENTRY, a separator, the default entry, then the manager's list; the
            // capacity allows for the 3 extra entries.
            List<Object> list = new ArrayList<>(defList.size() + 3);
            list.add(NEW_ENTRY);
            list.add(new JSeparator());
            list.add(NULL_ENTRY);
            list.addAll(defList);
            return list;
        }
        
        public void regen() {
            // Rebuilds the list via getObjList, picking up the default entry's current name.
            updateList();
        }
    }
}
