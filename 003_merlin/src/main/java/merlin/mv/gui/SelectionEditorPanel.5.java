package merlin.mv.gui;
import java.awt.CardLayout;
import java.awt.Component;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import javax.swing.DefaultListCellRenderer;
import javax.swing.JList;
import javax.swing.JTextField;
import javax.swing.plaf.basic.BasicComboBoxEditor;

import merlin.Intl;
import merlin.actions.CompElementActions;
import merlin.actions.Undo;
import merlin.data.ICompElement;
import merlin.data.MerlinData;
import merlin.data.SimParams;
import merlin.data.egress.geom.DoorUtil;
import merlin.data.egress.geom.EgressCorridor;
import merlin.data.egress.geom.EgressDoor;
import merlin.data.egress.geom.EgressDoorDir;
import merlin.data.egress.geom.IEgressConnector;
import merlin.data.egress.geom.IEgressFlowrate;
import merlin.data.egress.geom.IEgressOccupiable;
import merlin.data.egress.geom.SpeedModifier;
import merlin.data.egress.scripting.GotoRooms;
import merlin.data.egress.scripting.RefugeFilter;
import merlin.data.value.IVariant;
import merlin.gui.APropEditPanel;
import merlin.gui.MerlinUDF;
import merlin.gui.MerlinValueFields;
import merlin.gui.value.IVariantEditor;
import merlin.gui.value.UDVarEditor;
import merlin.unitsystem.SIUS;
import merlin.util.Dependencies;
import merlin.util.MerlinProps;
import merlin.util.MerlinUtil;
import org.jscience.physics.units.SI;
import melvotra.gui.GridBagHelper;
import melvotra.gui.HTMLBtn;
import melvotra.gui.LinkStatus;
import melvotra.gui.Validateable;
import melvotra.gui.ValueField;
import melvotra.gui.guiComboBox;
import melvotra.gui.guiDoubleField;
import melvotra.gui.guiMultiStateCheckBox;
import melvotra.gui.guiPanel;
import melvotra.gui.guiUnitDoubleField;
import melvotra.gui.guiValueField;
import melvotra.units.UnitDouble;
import melvotra.util.Events;
import melvotra.util.Filters;
import melvotra.util.IEventObserver;
import melvotra.util.IFilteredCollection;
import melvotra.util.IPropertySet;
import melvotra.util.IdentityHashSet;
import melvotra.util.LinkedIdentityHashSet;
import melvotra.util.theUtil;

public class SelectionEditorPanel
extends APropEditPanel<MerlinProps>
implements IEventObserver
{
    public static class UDPropConnection
    extends NumberPropConn<UnitDouble>
    {
        public UDPropConnection(
            CompElementActions.IObjectProp<ICompElement, UnitDouble> prop,
            guiUnitDoubleField control)
        {
            super(prop, (guiValueField)control, UnitDouble.class);
        }
    }
    
    public static class DoublePropConn
    extends NumberPropConn<Double>
    {
        public DoublePropConn(
            CompElementActions.IObjectProp<ICompElement, Double> prop,
            guiDoubleField control)
        {
            super(prop, (guiValueField)control, Double.class);
        }
    }
    
    // Panel which forwards all connection calls to its child connections.
    public static class EditorPanel
    extends guiPanel
    implements IPropConnection
    {
        private List<IPropConnection> d_conns = new LinkedList<>();
        private Collection<ICompElement> d_objs = Collections.emptyList();
        
        @Override public void update(Events events)
        {
            for (IPropConnection conn : d_conns)
                conn.update(events);
        }
        
        @Override public void commit()
        {
            for (IPropConnection conn : d_conns)
                conn.commit();
        }
        
        protected void addConnection(IPropConnection conn)
        {
            d_conns.add(conn);
        }
        
        @Override public void bind(Collection<ICompElement> objs)
        {
            d_objs = objs;
            for (IPropConnection conn : d_conns)
                conn.bind(objs);
        }
        
        @Override public void release()
        {
            for (IPropConnection conn : d_conns)
                conn.release();
            d_objs = Collections.emptyList();
        }
        
        public Collection<ICompElement> getObjects()
        {
            return d_objs;
        }
    }
    
    private static class FlowrateOverrideProp
    extends CompElementActions.DefProp<ICompElement, Boolean>
    {
        public FlowrateOverrideProp() { super(IEgressConnector.FLOWRATE); }
        
        @Override protected Object get(
            MerlinData md, Object prop, ICompElement obj)
        {
            Object val = obj.getProperty(prop);
            // A missing flowrate reads as "not overridden". A non-flowrate value is passed through
            // unchanged, which is how mixed or special values from the selection reach the
            // checkbox.
            if (val == null) return false;
            if (val instanceof IEgressFlowrate) return true;
            return val;
        }
        
        @Override protected void set(
            MerlinData md, Object prop, ICompElement obj, Boolean newVal)
        {
            IEgressFlowrate newFlowrate =
                getNewFlowrate(md, prop, obj, newVal);
            obj.setProperty(prop, newFlowrate);
        }
        
        private IEgressFlowrate getNewFlowrate(
            MerlinData md, Object prop, ICompElement obj, Boolean newVal)
        {
            // An unchecked override stores null, which makes FlowrateProp fall back to the default
            // from the simulation parameters.
            if (!newVal) return null;
            IEgressFlowrate currFlowrate =
                (IEgressFlowrate)obj.getProperty(prop);
            // If it was previously a flowrate,
            // use the specific flowrate.
            if (currFlowrate != null) return currFlowrate;
    
            // If it was not previously a flowrate,
            // get the default flowrate for this door.
            // Note that the default flowrate might depend on the door width.
            // Also note that the obj may not have a door width property.
            UnitDouble doorWidth = getDoorWidth(obj);
            IEgressFlowrate flowrate =
                DoorUtil.getFlowrate(md.simParams, doorWidth);
    
            // If the flowrate is FROM_DENSITY,
            // replace it with the special overriding value.
            if (flowrate instanceof IEgressFlowrate.FromDensity) {

                // Doors that derive their flow from density get a fixed specific flow rate (1.32
                // in unit system 13) instead, reduced to a limit through the boundary layer and
                // the door width.
                UnitDouble sflowrate = SIUS.newud(1.32, 12);
                return new IEgressFlowrate.Limited(
                    DoorUtil.getFlowrate(
                    sflowrate, md.simParams.doorBoundaryLayer, doorWidth));
            }
            return flowrate;
        }
    }
    
    private static class FlowrateProp
    extends CompElementActions.DefProp<ICompElement, IEgressFlowrate>
    {
        public FlowrateProp() { super(IEgressConnector.FLOWRATE); }
        
        @Override protected Object get(
            MerlinData md, Object prop, ICompElement obj)
        {
            Object val = obj.getProperty(prop);
            // Non-flowrate values, such as a mixed-selection marker, are returned as they are so
            // the combobox can show them. Null is replaced by the computed default.
            if (val != null && !(val instanceof IEgressFlowrate))
                return val;
            IEgressFlowrate flowrate = (IEgressFlowrate)val;
            if (flowrate == null) {
                assert md != null;
                SimParams sp = md.simParams;
                // The default can depend on the door width. Objects without a width get zero
                // metres from getDoorWidth.
                return DoorUtil.getFlowrate(sp, getDoorWidth(obj));
            }
            return flowrate;
        }
    }
    
    /**
     * Widths may be stored as a plain Double, read as metres, or as a UnitDouble. Any other value,
     * or null, gives a width of 0 m, so the default flowrate is always computable.
     */
    private static UnitDouble getDoorWidth(ICompElement obj)
    {
        Object width = obj.getProperty(EgressDoor.WIDTH);
        if (width instanceof Double)
            return new UnitDouble((Double)width, SI.METER);
        if (width instanceof UnitDouble)
            return (UnitDouble)width;
        return new UnitDouble(0., SI.METER);
    }
    
    private static void addFlowrate(EditorPanel panel, GridBagHelper gb)
    {
        // This field is never shown. It only supplies the formatting used by the renderer and the
        // alias texts, so list entries and editor text match.
        final guiUnitDoubleField tempFld = new MerlinUDF(13);
        // These sentinels are compared by identity in getItem, so only these exact instances map
        // back to UNLIMITED and FROM_DENSITY. A typed value of infinity or zero becomes a Limited
        // flowrate instead.
        final UnitDouble UD_UNLIMITED =
            SIUS.newud(Double.POSITIVE_INFINITY, 13);
        final UnitDouble UD_FROM_DENSITY =
            SIUS.newud(0., 13);

        guiComboBox<IEgressFlowrate> flowrateCB = new guiComboBox<IEgressFlowrate>(
            new IEgressFlowrate[]{IEgressFlowrate.UNLIMITED})
        {
            // The editable combobox's own validation does not cover the text typed into its
            // editor, so that editor is validated as well. A disabled combobox always passes.
            @Override
            public boolean validateData(boolean showWarn, boolean allowModify)
            {
                if (!super.validateData(showWarn, allowModify)) return false;
                if (!isEnabled()) return true;
                if (isEditable()) {
                    Component c = getEditor().getEditorComponent();
                    if (c instanceof Validateable) {
                        Validateable v = (Validateable)c;
                        if (!v.validateData(showWarn, allowModify))
                            return false;
                    }
                }
                return true;
            }
        };
        flowrateCB.setRenderer(new DefaultListCellRenderer() {
            public Component getListCellRendererComponent(
                JList<?> list,
                Object value,
                int index,
                boolean isSelected,
                boolean cellHasFocus)
            {
                super.getListCellRendererComponent(
                    list, value, index, isSelected, cellHasFocus);

                setText(format((IEgressFlowrate)value, tempFld));
                return this;
            }
        });
        flowrateCB.setEditable(true);
        flowrateCB.setEditor(new BasicComboBoxEditor() {
            @Override protected JTextField createEditorComponent() {
                guiUnitDoubleField flowFld =
                    new MerlinUDF(13);
                flowFld.setBorder(null);
                // The aliases let empty text mean null and let the formatted names of the special
                // flowrates be typed back into the field as their sentinel values.
                flowFld.aliasValue(null, new String[]{""});
                flowFld.aliasValue(
                    UD_UNLIMITED,
                    new String[]{format(IEgressFlowrate.UNLIMITED, tempFld)});
                flowFld.aliasValue(
                    UD_FROM_DENSITY,
                    new String[]{format(IEgressFlowrate.FROM_DENSITY, tempFld)});

                return flowFld;
            }

            @Override public Object getItem() {
                guiUnitDoubleField flowFld = getField();
                // Invalid text yields null, so a bad entry never reaches the property as a Limited
                // flowrate.
                if (!getField().validateData(
                    true, true)) return null;
                UnitDouble val = (UnitDouble)flowFld.getValue();
                if (val == null) return null;
                if (val == UD_UNLIMITED)
                    return IEgressFlowrate.UNLIMITED;
                else if (val == UD_FROM_DENSITY)
                    return IEgressFlowrate.FROM_DENSITY;
                else return new IEgressFlowrate.Limited(val);
            }
            @Override public void setItem(final Object anObject) {
                guiUnitDoubleField flowFld = getField();
                final UnitDouble val;
                if (anObject == null) {
                    val = null;
                } else if (anObject instanceof IEgressFlowrate.FromDensity) {
                    val = UD_FROM_DENSITY;
                } else {
                    // Any object that is neither null nor FromDensity is cast to Limited.
                    // UNLIMITED must therefore be a Limited whose maxVal is the infinite value, or
                    // this cast fails.
                    val = ((IEgressFlowrate.Limited)anObject).maxVal;
                }
                flowFld.setValue(val);
            }

            private guiUnitDoubleField getField()
            {
                return (guiUnitDoubleField)getEditorComponent();
            }
        });
        
        ComboPropConn<IEgressFlowrate> comboProp =
            new ComboPropConn<IEgressFlowrate>(
            new FlowrateProp(), flowrateCB);
        panel.addConnection(comboProp);

        // Add parent checkbox.
        guiMultiStateCheckBox overrideParentCB =
            new guiMultiStateCheckBox(Intl.intl("Flow Rate:")); //$NON-NLS-1$
        String overrideTT = "<html>" //$NON-NLS-1$
            + Intl.intl("If checked, sets a custom flow rate limit" //$NON-NLS-1$
                + " for selected doors." //$NON-NLS-1$
                + "<br>" //$NON-NLS-1$
                + "If unchecked, uses the default flow rate limit set" //$NON-NLS-1$
                    + " in the <b>Simulation Parameters</b>.") //$NON-NLS-1$
            + "</html>"; //$NON-NLS-1$
        overrideParentCB.setToolTipText(overrideTT);
        panel.addConnection(new BoolPropConnection(
            new FlowrateOverrideProp(), overrideParentCB) {
            @Override public void apply(
                CompElementActions.IObjectProp<ICompElement, Boolean> prop,
                Collection<? extends ICompElement> objs, Boolean val)
            {
                // After the override changes, the flowrate combobox is reloaded so it shows the
                // newly stored or defaulted flowrate rather than its stale contents.
                super.apply(prop, objs, val);
                comboProp.initFromProp();
            }
        });

        // Link the combobox's enabled state to the parent checkbox.
        LinkStatus.link(overrideParentCB, new Component[]{flowrateCB});

        // Add row to layout.
        gb.addRow(new Object[]{overrideParentCB, flowrateCB, 0, 1.});
    }
    
    /**
     * The checkbox label and tooltip always say "Refuge Area", whatever tag is passed in.
     */
    private static void addTagCheckBox(
        EditorPanel panel, GridBagHelper gb,
        IPropertySet.Prop<Set<String>> tagProp, final String tag)
    {
        guiMultiStateCheckBox refugeCB =
            new guiMultiStateCheckBox(Intl.intl("Refuge Area"));
        refugeCB.setToolTipText(
            Intl.intl("Specifies whether the component is considered a refuge area."));
        
        CompElementActions.IObjectProp<ICompElement, Boolean> prop =
            new CompElementActions.DefProp<ICompElement, Boolean>(tagProp)
        {
            @Override protected Object get(
                MerlinData md, Object prop, ICompElement obj)
            {
                Object val = obj.getProperty(prop);
                // A tag set reads as whether it contains the tag. Any other value, including a
                // mixed marker, passes through unchanged.
                if (val instanceof Set)
                    return ((Set)val).contains(tag);
                return val;
            }
    
            @Override public void set(
                MerlinData md, Collection<? extends ICompElement> objs,
                final Boolean newVal)
            {
                // Only clearing the tag needs this step. Setting it, or a null indeterminate
                // state, goes straight to the per-object set.
                if (newVal != null && !newVal) {
                    // Check for any Goto Rooms objects referring to the
                    // elements which were changed from a refuge.
                    // Do this before setting the new value,
                    // in order to be able to record the old value.
    
                    Collection<IEgressOccupiable> rooms =
                        MerlinUtil.flatten(objs, IEgressOccupiable.class);
                    // The removeAll below needs a Set, so a flattened result that is not already a
                    // Set is copied into an identity set.
                    Set<IEgressOccupiable> roomsSet;
                    if (rooms instanceof Set) {
                        @SuppressWarnings("unchecked")
                        Set<IEgressOccupiable> foo = (Set<IEgressOccupiable>)rooms;
                        roomsSet = foo;
                    } else roomsSet = new IdentityHashSet<IEgressOccupiable>(rooms);
    
                    Set<GotoRooms> gotoRooms = new LinkedIdentityHashSet<GotoRooms>();
                    Dependencies.getObjReferences(
                        md, IEgressOccupiable.class,
                        Filters.accept(roomsSet, ICompElement.class),
                        (obj, target) -> {
                            if (obj instanceof GotoRooms) {
                                GotoRooms cell = (GotoRooms)obj;
                                if (cell.getFilter()
                                        .equals(RefugeFilter.INSTANCE))
                                    gotoRooms.add(cell);
                            }
                        });
                    if (!gotoRooms.isEmpty()) {
                        // The undo entry records the Goto Rooms room lists before they are edited,
                        // so undoing also restores the references that were removed.
                        Undo.insertUndoEntry_propRestore(
                            md, gotoRooms, GotoRooms.PROP_ROOMS);
    
                        for (GotoRooms gr : gotoRooms) {
                            Set<IEgressOccupiable> grrooms =
                                new LinkedIdentityHashSet<IEgressOccupiable>(
                                    gr.getRooms());
                            // Remove all elements which were changed from a refuge.
                            grrooms.removeAll(roomsSet);
                            gr.setRooms(grrooms);
                        }
                    }
                }
    
                // The tag change itself is applied after the references are cleaned up, so both
                // changes happen in one call.
                super.set(md, objs, newVal);
            }
    
            // Objects whose property is not a tag set are left untouched. A changed set is copied
            // before it is modified, so a shared or stored set is never mutated in place.
            @Override protected void set(
                MerlinData md, Object prop, ICompElement obj, Boolean newVal)
            {
                Object val = obj.getProperty(prop);
                if (newVal == null || !(val instanceof Set)) return;
                @SuppressWarnings("unchecked")
                Set<String> tags = (Set<String>)val;

                if (newVal && !tags.contains(tag))
                    { tags = new HashSet<>(tags); tags.add(tag); }
                else if (!newVal && tags.contains(tag))
                    { tags = new HashSet<>(tags); tags.remove(tag); }
                obj.setProperty(prop, tags);
            }
        };
        panel.addConnection(new BoolPropConnection(prop, refugeCB));
    
        gb.addRow(new Object[] {
            refugeCB, 0
        });
    }
    
    private static void addSpeedModifier(EditorPanel panel, GridBagHelper gb)
    {
        HTMLBtn velBtn = new HTMLBtn(""); // The text will be set by connection.
        ValueField<UnitDouble> velFld =
            MerlinValueFields.udFld(5);
        IVariantEditor<UnitDouble> velEditor = new UDVarEditor(velFld);
        panel.addConnection(new VariantProp<UnitDouble>(
            Intl.intl("Constant Speed"),
            new SpeedModifierValProp(SpeedModifier.Type.CONSTANT),
            velBtn, velEditor));

        HTMLBtn factorBtn = new HTMLBtn(""); // Text will be set by connection.
        ValueField<UnitDouble> factorFld =
            MerlinValueFields.udFld(11);
        IVariantEditor<UnitDouble> factorEditor = new UDVarEditor(factorFld);
        panel.addConnection(new VariantProp<UnitDouble>(
            Intl.intl("Speed Modifier"),
            new SpeedModifierValProp(SpeedModifier.Type.FACTOR),
            factorBtn, factorEditor));

        final CardLayout cardLayout = new CardLayout();
        final guiPanel cardPnl = new guiPanel(cardLayout);
        final String VEL_CARD = "VEL"; //$NON-NLS-1$
        final String FACTOR_CARD = "FACTOR"; //$NON-NLS-1$
        cardPnl.add(velBtn, VEL_CARD);
        cardPnl.add(factorBtn, FACTOR_CARD);

        final guiComboBox<SpeedModifier.Type> typesCB =
            new guiComboBox<>(SpeedModifier.Type.values());
        typesCB.setRenderer(new DefaultListCellRenderer() {
            public Component getListCellRendererComponent(
                JList<?> list, Object value, int index,
                boolean isSelected, boolean cellHasFocus)
            {
                super.getListCellRendererComponent(
                    list, value, index, isSelected, cellHasFocus);
                if (value instanceof SpeedModifier.Type) {
                    SpeedModifier.Type mod = (SpeedModifier.Type)value;
                    setText(mod.name);
                    // Set the tooltip on both the list and the combobox.
                    list.setToolTipText(mod.shortDesc);
                    typesCB.setToolTipText(mod.shortDesc);
                }
                
                return this;
            }
        });
        // Besides loading the type, this connection picks which value button is visible and
        // decides whether the type combobox may be changed at all.
        ComboPropConn<SpeedModifier.Type> typeConn =
            new ComboPropConn<SpeedModifier.Type>(
            new SpeedModifierTypeProp(), typesCB)
        {
            @Override
            public void initFromProp(final Object prop,
                Collection<? extends ICompElement> objs,
                final guiComboBox<SpeedModifier.Type> comp)
            {
                super.initFromProp(prop, objs, comp);
                SpeedModifier.Type newSel =
                    (SpeedModifier.Type)comp.getSelectedItem();
                // A null selection means the selected objects disagree, so the value panel is
                // disabled rather than showing either card.
                if (newSel != null) {
                    cardPnl.setEnabled(true);
                    switch (newSel) {
                    case CONSTANT: cardLayout.show(cardPnl, VEL_CARD); break;
                    default:
                        cardLayout.show(cardPnl, FACTOR_CARD); break;
                    }
                } else cardPnl.setEnabled(false);
                // The type combobox is enabled only for a non-empty selection made only of
                // corridors, none of them bidirectional. In every other case the type stays fixed.
                boolean constantEnabled = false;
                // Enable only if all selected objects are corridors
                // and none of them is bidirectional.
                objs = MerlinUtil.flatten(objs, ICompElement.class);
                IFilteredCollection<EgressCorridor> corridors =
                    theUtil.filter(objs, EgressCorridor.class);
                if (corridors.isExclusive()) {
                    constantEnabled = true;
                    for (EgressCorridor corr : corridors) {
                        if (corr.getDirection() == EgressDoorDir.ALL)
                        { constantEnabled = false; break; }
                    }
                }
                comp.setEnabled(constantEnabled);
            }
        };
        
        // Add it to the connections list.
        panel.addConnection(typeConn);

        gb.addRow(new Object[] {
            typesCB, cardPnl
        });
    }
    private static class SpeedModifierTypeProp
    extends CompElementActions.DefProp<ICompElement, SpeedModifier.Type>
    {
        public SpeedModifierTypeProp()
            { super(IEgressOccupiable.SPEED_MODIFIER); }
        
        @Override protected Object get(
            MerlinData md, Object prop, ICompElement obj)
        {
            Object val = obj.getProperty(prop);
            // Objects without a SpeedModifier report null, which reads as no agreed type in the
            // combobox.
            if (val instanceof SpeedModifier) {
                SpeedModifier mod = (SpeedModifier)val;
                return mod.type;
            }
            return null;
        }
        
        @Override protected void set(
            MerlinData md, Object prop, ICompElement obj,
            SpeedModifier.Type newVal)
        {
            SpeedModifier newModifier =
                getNewSpeedModifier(md, prop, obj, newVal);
            obj.setProperty(prop, newModifier);
        }
        
        private SpeedModifier getNewSpeedModifier(
            MerlinData md, Object prop, ICompElement obj, SpeedModifier.Type newVal)
        {
            SpeedModifier currModifier = (SpeedModifier)obj.getProperty(prop);
            // This assumes every object has a SpeedModifier; a missing one throws here. When the
            // type is unchanged the existing modifier, and its value, is kept. A type change
            // resets the value to that type's default.
            if (currModifier.type == newVal) return currModifier;
            return new SpeedModifier(newVal, SpeedModifier.newValForType(newVal));
        }
    }
    
    /**
     * One instance per modifier type. It reports a value only when the object's modifier is of
     * that type, so each button shows null for objects using the other type.
     */
    private static class SpeedModifierValProp
    extends CompElementActions.DefProp<ICompElement, IVariant<UnitDouble>>
    {
        private final SpeedModifier.Type d_type;
        
        public SpeedModifierValProp(SpeedModifier.Type type) {
            super(IEgressOccupiable.SPEED_MODIFIER);
            d_type = type;
        }
        
        @Override protected Object get(
            MerlinData md, Object prop, ICompElement obj)
        {
            Object val = obj.getProperty(prop);
            if (val instanceof SpeedModifier) {
                SpeedModifier sm = (SpeedModifier)val;
                return (sm.type == d_type) ? sm.value : null;
            }
            return null;
        }
        
        @Override protected void set(
            MerlinData md, Object prop, ICompElement obj,
            IVariant<UnitDouble> newVal)
        {
            // Writing a value also forces this property's type onto the object's modifier.
            SpeedModifier newModifier = new SpeedModifier(d_type, newVal);
            obj.setProperty(prop, newModifier);
        }
    }
    // Section for ramp.
    private static class RampSect
    extends EditorPanel
    {
        public RampSect() {
            guiDoubleField fldSlope = new guiDoubleField();
            fldSlope.setEditable(false);
            addConnection(new DoublePropConn(
                new CompElementActions.DefProp<ICompElement, Double>(EgressCorridor.SLOPE),
                fldSlope));
            
            guiUnitDoubleField fldSlopeAngle =
                new MerlinUDF(7);
            fldSlopeAngle.setEditable(false);
            addConnection(new SlopeAngleConn(fldSlopeAngle));
            
            guiUnitDoubleField fldLen =
                new MerlinUDF(0);
            fldLen.setEditable(false);
            addConnection(new UDPropConnection(
                new CompElementActions.DefProp<ICompElement, UnitDouble>(EgressCorridor.LENGTH),
                fldLen));

            GridBagHelper gb = new GridBagHelper(this);
            gb.d_rowSpace = 1;
            gb.addRow(new Object[]{Intl.intl("Incline Angle:"), fldSlopeAngle});
            gb.addRow(new Object[]{Intl.intl("Incline (rise/run):"), fldSlope});
            gb.addRow(new Object[]{Intl.intl("Length:"), fldLen});
        }
        
        /**
         * This connection reads the rise/run slope and shows it as an angle instead.
         */
        private static class SlopeAngleConn
        extends UDPropConnection
        {
            public SlopeAngleConn(guiUnitDoubleField field)
            {
                super(
                    new CompElementActions.DefProp<ICompElement, UnitDouble>(
                    EgressCorridor.SLOPE), field);
            }
            
            @Override public void initFromVal(
                Object val, guiValueField<UnitDouble> comp)
            {
                // A non-Double value, such as a mixed-selection marker, goes through unconverted.
                if (val instanceof Double)
                    val = getSlopeAngle((Double)val);
                super.initFromVal(val, comp);
            }
        }
        
        /**
         * The angle is atan(rise/run) in radians. For example, a slope of 1.0 gives about 0.785
         * rad (45 degrees). A NaN slope stays NaN in radians.
         */
        public static UnitDouble getSlopeAngle(double slope) {
            if (Double.isNaN(slope))
                return new UnitDouble(slope, SI.RADIAN);
            double slopeAngle = Math.atan(slope);
            return new UnitDouble(slopeAngle, SI.RADIAN);
        }
    }
}
