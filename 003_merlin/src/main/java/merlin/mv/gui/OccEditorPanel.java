/*
 * Builds the property editor panels shown for selected occupants: a panel choosing the base
 * profile and behavior, panels for priority, speed, shape, color, 3D model and orientation, and a
 * panel whose buttons open a tabbed dialog of further parameters or clear customized ones. Each
 * profile parameter is paired with a multi-state checkbox bound through IsLocalProp, which
 * switches the selected agents between holding the value locally and inheriting it from their
 * profile. That switch runs as undo operations that each return their own inverse, so one pair of
 * classes serves both undo and redo. The advanced dialog builds its tabs from a mixed list of tab
 * markers, section titles and fields. Its connections are not live: load binds them to the
 * objects, and save commits them inside one undo group, writing a value only where its local
 * checkbox is selected.
 */
package merlin.mv.gui;

import static merlin.gui.guiUtil.encodeToHtmlLabel;
import static merlin.mv.gui.SelectionEditorPanel.setPropRecursive;
import static merlin.util.MerlinUtil.flatten;

import common.data.EscalatorPreference;

import java.awt.Color;
import java.awt.Component;
import java.awt.Insets;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.Observable;
import java.util.Observer;
import java.util.Set;
import java.util.function.Function;
import java.util.function.Predicate;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JEditorPane;
import javax.swing.JOptionPane;
import javax.swing.JTabbedPane;
import javax.swing.SwingUtilities;
import javax.swing.event.HyperlinkEvent;
import javax.swing.event.HyperlinkEvent.EventType;
import javax.swing.event.HyperlinkListener;
import javax.vecmath.Point3f;

import merlin.Intl;
import merlin.MerlinApp;
import merlin.actions.CompElementActions.DefProp;
import merlin.actions.CompElementActions.IObjectProp;
import merlin.actions.Undo;
import merlin.actions.Undo.UndoOp;
import merlin.data.ICompElement;
import merlin.data.MerlinData;
import merlin.data.MerlinSelectionModel;
import merlin.data.Proxy;
import merlin.data.egress.agents.EgressAgent;
import merlin.data.egress.agents.IAvatar;
import merlin.data.egress.agents.OccProfile;
import merlin.data.egress.agents.OccProfile.CompRestrictions;
import merlin.data.egress.agents.OccProfile.ConstProfileFunction;
import merlin.data.egress.agents.OccProfile.IProfileFunction;
import merlin.data.egress.agents.OccProfile.OccShape;
import merlin.data.egress.agents.OccProfile.ProfileFunctionProp;
import merlin.data.egress.agents.ResourceAvatar;
import merlin.data.egress.scripting.Behavior;
import merlin.data.property.Function1dProp;
import merlin.data.value.ConstFunction1d;
import merlin.data.value.IFunction1d;
import merlin.gui.AvatarEditor;
import merlin.gui.MerlinComboBox;
import merlin.gui.MerlinComboBox.MerlinComboBoxWithEmptyOption;
import merlin.gui.MerlinUDF;
import merlin.gui.ProfilesPanel;
import merlin.gui.ProfilesPanel.CompRestrictionsPanel;
import merlin.gui.ProfilesPanel.PersonalDistanceEditor;
import merlin.gui.ProfilesPanel.ShapeEditor;
import merlin.gui.guiUtil;
import merlin.gui.value.Function1dEditorFactory;
import merlin.gui.value.IValEditor;
import merlin.mv.gui.SelectionEditorPanel.APropConnection;
import merlin.mv.gui.SelectionEditorPanel.BoolPropConnection;
import merlin.mv.gui.SelectionEditorPanel.ComboPropConn;
import merlin.mv.gui.SelectionEditorPanel.EditorPanel;
import merlin.mv.gui.SelectionEditorPanel.IPropConnection;
import merlin.mv.gui.SelectionEditorPanel.IntPropConn;
import merlin.mv.gui.SelectionEditorPanel.UDPropConnection;
import merlin.mv.gui.SelectionEditorPanel.ValEditorConn;
import merlin.unitsystem.SIUS;

import org.jscience.physics.units.Unit;

import melvotra.gui.Comm;
import melvotra.gui.GridBagHelper;
import melvotra.gui.HTMLBtn;
import melvotra.gui.LinkStatus;
import melvotra.gui.TitleSeparator;
import melvotra.gui.colorscheme.ColorButton;
import melvotra.gui.guiComboBox;
import melvotra.gui.guiDialog;
import melvotra.gui.guiIntField;
import melvotra.gui.guiMultiStateCheckBox;
import melvotra.gui.guiPanel;
import melvotra.gui.guiValueField;
import melvotra.units.UnitDouble;
import melvotra.util.Events;
import melvotra.util.IPropertySet.Prop;
import melvotra.util.IntVR;
import melvotra.util.LinkedIdentityHashSet;
import melvotra.util.Pair;
import melvotra.util.Property;
import melvotra.util.stat.ICurve;
import melvotra.util.stat.IUrn;
import melvotra.util.stat.Urn;

/**
 * Editor panels for the occupant profile parameters of the selected occupants.
 */
@SuppressWarnings("serial")
public class OccEditorPanel {
    /**
     * Fixed-size list from Arrays.asList, in display order: profile and behavior, main properties,
     * color and model, advanced buttons.
     */
    private final List<EditorPanel> d_panels;

    public OccEditorPanel(MerlinData data) {
        // Only DefPanel needs the data model, because its combo boxes list model objects and its
        // connections observe model events.
        d_panels = Arrays.asList(new DefPanel(data), new PropsPnl(), new ExtraPnl(), new AdvancedPnl());
    }

    public List<EditorPanel> getPanels() {
        return d_panels;
    }

    /**
     * The text is registered as a special value only while setText runs, so the field can show it
     * in place of a number; the special value is removed right after, and the field is made
     * read-only.
     */
    private void setUDFToText(guiValueField<UnitDouble> fld, String txt) {
        fld.addSpecialValue(txt, new UnitDouble(0, Unit.ONE));
        fld.setText(txt);
        fld.removeSpecialValue(txt);
        fld.setEditable(false);
    }

    /**
     * Pairs a profile property with the component that edits its value and a multi-state checkbox
     * that shows whether the value is defined locally on the agents; the checkbox text doubles as
     * the row label in every layout here.
     */
    private static class PropField<PropT, CompT extends Component> {
        public final Prop<PropT> prop;
        public final guiMultiStateCheckBox localCB;
        public final CompT comp;
        public final IValEditor<?> editor;

        public PropField(
            Prop<PropT> prop, CompT comp, String desc, String tooltip) {
            // A component that is itself an IValEditor is kept as the editor; otherwise editor
            // stays null, which matters for the ValEditorConn fallback in AdvancedDlg.
            this(prop, comp instanceof IValEditor ? (IValEditor<?>)comp : null, comp, desc, tooltip);
        }

        public PropField(
            Prop<PropT> prop, IValEditor<?> editor, String desc, String tooltip) {
            // Unchecked cast: callers must pick a CompT that matches the component the editor
            // returns.
            this(prop, editor, (CompT)editor.getComponent(), desc, tooltip);
        }

        private PropField(
            Prop<PropT> prop, IValEditor<?> editor, CompT comp, String desc, String tooltip) {
            this.prop = prop;
            localCB = new guiMultiStateCheckBox(desc, false);
            localCB.setToolTipText(tooltip);
            this.comp = comp;
            this.editor = editor;
            LinkStatus.link(localCB, comp);
        }

        /**
         * Adds only the local-flag connection. Subclasses add their value connection after calling
         * this, and panels using a plain PropField add the value connection themselves.
         */
        public void connect(EditorPanel pnl) {
            pnl.addConnection(new BoolPropConnection(new IsLocalProp<>(prop), localCB));
        }
    }

    /**
     * Combines an Enabled/Disabled combo with a value field and encodes the disabled state as NaN.
     * For example, setValue with a NaN value selects Disabled and clears the field, and getValue
     * while Disabled returns NaN in SIUS.unit(d_unit).
     */
    private static class DisablableCurveEditor extends guiPanel implements IValEditor<UnitDouble>{
        private final guiComboBox<Boolean> d_enabled = guiUtil.newCombo(false, Intl.intl("Disabled"), true, Intl.intl("Enabled"));
        private final MerlinUDF d_value;
        private final int d_unit;

        public DisablableCurveEditor(MerlinUDF value, int unit) {
            d_value = value;
            // Empty must be allowed because the field is set to null whenever the value is
            // disabled or mixed.
            d_value.setEmptyAllowed(true);
            d_unit = unit;
            GridBagHelper gb = new GridBagHelper(this);
            gb.addRow(d_enabled, d_value, 1.0);
            // Only SELECTED events are handled, so the DESELECTED event for the previous item does
            // not trigger a second update.
            d_enabled.addItemListener(e -> {
                if (e.getStateChange() == ItemEvent.SELECTED)
                    updateState();
            });
            updateState();
        }

        private void updateState() {
            // The inner field is enabled only when this panel is enabled and the combo explicitly
            // holds true; a null selection, used for mixed values, keeps it disabled.
            d_value.setEnabled(isEnabled() && d_enabled.getSelectedItem() != null && (Boolean)d_enabled.getSelectedItem());
        }

        @Override
        public void setEnabled(boolean enable) {
            // super.setEnabled must run first, because updateState reads isEnabled to decide the
            // inner field's state.
            super.setEnabled(enable);
            updateState();
        }

        @Override
        public Class<UnitDouble> getType() {
            return UnitDouble.class;
        }

        @Override
        public UnitDouble getValue() {
            // Three states: a null selection means there is no single value, false gives the NaN
            // marker, and true returns the typed value.
            Boolean enabled = (Boolean)d_enabled.getSelectedItem();
            if (enabled == null)
                return null;
            else if (!enabled)
                return new UnitDouble(Double.NaN, SIUS.unit(d_unit));
            else
                return (UnitDouble)d_value.getValue();
        }

        @Override
        public void setValue(UnitDouble value) {
            // A null value clears the combo selection to index -1, so getValue returns null again
            // until the user picks a state.
            if (value == null) {
                d_enabled.setSelectedIndex(-1);
                d_value.setValue(null);
            } else {
                boolean enabled = !Double.isNaN(value.getRawValue());
                d_enabled.setSelectedItem(enabled);
                d_value.setValue(enabled ? value : null);
            }
        }

        @Override
        public JComponent getComponent() {
            return this;
        }

        @Override
        public void add(GridBagHelper gb) {
            gb.add(this, 1.0);
        }
    }

    /**
     * Presents "is this property defined locally" as a Boolean for a checkbox. Reads go through
     * the wrapped DefProp, while writes are replaced with undoable make-local or make-inherit
     * operations.
     */
    private static class IsLocalProp<T> extends DefProp<ICompElement, Boolean> {
        public IsLocalProp(Prop<T> baseProp) {
            super(new OccProfile.IsLocalProp<>(baseProp));
        }

        @Override
        public void set(
            MerlinData md, Collection<? extends ICompElement> objs, final Boolean newVal) {
            OccProfile.IsLocalProp<?> ilp = (OccProfile.IsLocalProp<?>)getProp();
            // Keeps only agents whose state differs from the requested one; with newVal true these
            // are the agents not yet holding a local value. This is what keeps the assertions in
            // the undo operations true.
            Collection<EgressAgent> agents = flatten(
                objs, EgressAgent.class, new Predicate<EgressAgent>() {
                    @Override
                    public boolean test(EgressAgent o) {
                        boolean definedLocally = o.getProfile().isDefinedLocally(ilp.prop);
                        return newVal ? !definedLocally : definedLocally;
                    }});
            // Proxies count only when they wrap an EgressAgent, and the same state filter applies
            // to the wrapped agent.
            Collection<Proxy> agentProxies = flatten(
                objs, Proxy.class, new Predicate<Proxy>() {
                    @Override
                    public boolean test(Proxy p) {
                        ICompElement obj = p.getObj();
                        if (!(obj instanceof EgressAgent))
                            return false;
                        boolean definedLocally = ((EgressAgent)obj).getProfile().isDefinedLocally(ilp.prop);
                        return newVal ? !definedLocally : definedLocally;
                    }});

            // The merged set is built only when proxies were found, so an agent reached both
            // directly and through a proxy is processed once.
            Set<EgressAgent> allAgents = null;
            if (!agentProxies.isEmpty()) {
                allAgents = new LinkedIdentityHashSet<>(agents);
                for (Proxy p : agentProxies) {
                    EgressAgent agent = (EgressAgent)p.getObj();
                    allAgents.add(agent);
                }
            }

            EgressAgent[] agentArray =(allAgents != null) ? allAgents.toArray(new EgressAgent[allAgents.size()])
                : agents.toArray(new EgressAgent[agents.size()]);
            // Performing the chosen operation returns its inverse, which is recorded as the undo
            // entry.
            UndoOp op;
            if (newVal)
                op = new MakeLocalUndoOp(agentArray, ilp.prop);
            else
                op = new MakeInheritUndoOp(agentArray, ilp.prop);
            // The change is applied first, then its inverse is inserted, all inside one named undo
            // group.
            Undo.begin(Intl.intl("Set Property"));
            UndoOp oppositeOp = op.perform(md.selection);
            Undo.insertEntry(md, oppositeOp);
            Undo.end(md);
        }
    }

    /**
     * Every slot receives the same reference, which lets MakeLocalUndoOp spot its UNINITIALIZED
     * sentinel by identity.
     */
    private static Object[] newArray(int length, Object initValue) {
        Object[] vals = new Object[length];
        for (int i = 0; i < vals.length; i++)
            vals[i] = initValue;
        return vals;
    }

    /**
     * Gives each agent a local copy of the property. On a first run the value is the one the agent
     * currently resolves, so what the agent uses does not change. When created as the inverse of
     * MakeInheritUndoOp, it restores the exact local values saved there. perform returns a
     * MakeInheritUndoOp over the same agents.
     */
    private static class MakeLocalUndoOp implements UndoOp {
        /**
         * Sentinel distinct from every real value, including null, so a saved null local value is
         * restored as null rather than read again.
         */
        private final static Object UNINITIALIZED = new Object();
        private final EgressAgent[] d_objs;
        private final Object[] d_makeLocalVals;
        private final Prop<?> d_prop;

        private MakeLocalUndoOp(EgressAgent[] objs, Prop<?> prop) {
            this(objs, prop, newArray(objs.length, UNINITIALIZED));
        }

        private MakeLocalUndoOp(EgressAgent[] objs, Prop<?> prop, Object[] localVals) {
            d_objs = objs;
            d_prop = prop;
            d_makeLocalVals = localVals;
        }

        @Override
        public UndoOp perform(MerlinSelectionModel sel) {
            for (int i = 0; i < d_objs.length; ++i) {
                EgressAgent agent = d_objs[i];
                // Precondition: the agent must still inherit this property, which IsLocalProp.set
                // ensures by filtering.
                assert (!agent.getProfile().isDefinedLocally(d_prop));
                Object newLocalVal = d_makeLocalVals[i];
                if (newLocalVal == UNINITIALIZED)
                    newLocalVal = agent.getProfileProp(d_prop);
                agent.setProfileProp(d_prop, newLocalVal);
            }
            return new MakeInheritUndoOp(d_objs, d_prop);
        }
    }

    /**
     * Removes each agent's local value and saves it first, so the returned MakeLocalUndoOp can put
     * back exactly what was there. For example, an agent with local speed 1.2 over an inherited
     * 1.0 drops to 1.0, and undo restores 1.2.
     */
    private static class MakeInheritUndoOp implements UndoOp {
        private final EgressAgent[] d_objs;
        private final Prop<?> d_prop;

        private MakeInheritUndoOp(EgressAgent[] objs, Prop<?> prop) {
            d_objs = objs;
            d_prop = prop;
        }

        @Override
        public UndoOp perform(MerlinSelectionModel sel) {
            // Indexed in parallel with d_objs; MakeLocalUndoOp relies on that alignment.
            Object[] oldLocalVals = new Object[d_objs.length];
            for (int i = 0; i < d_objs.length; ++i) {
                EgressAgent agent = d_objs[i];
                assert (agent.getProfile().isDefinedLocally(d_prop));
                oldLocalVals[i] = agent.getProfileProp(d_prop);
                agent.removeProfileProp(d_prop);
            }
            return new MakeLocalUndoOp(d_objs, d_prop, oldLocalVals);
        }
    }

    /**
     * A numeric field in a MerlinUDF of the given unit type; connect wires both the local flag and
     * the value.
     */
    private static class CurveField extends PropField<ICurve, MerlinUDF> {
        public CurveField(OccProfile.Prop<ICurve> prop, int unitType, String desc, String tooltip) {
            super(prop, new MerlinUDF(unitType), desc, tooltip);
        }
        @Override
        public void connect(EditorPanel pnl) {
            super.connect(pnl);
            pnl.addConnection(new UDPropConnection(new DefProp<>(prop), comp));
        }
    }

    /**
     * Panel with the base profile and behavior combo boxes; both connections also observe the
     * model's events as well as being added to the panel.
     */
    public static class DefPanel extends EditorPanel {
        private final guiComboBox<OccProfile> d_cbProfiles;
        private final guiComboBox<Behavior> d_behaviorCB;

        public DefPanel(MerlinData data) {
            d_cbProfiles = new MerlinComboBox<>(data, OccProfile.class);
            ComboPropConn<OccProfile> profConn = new ComboPropConn<>(
                Intl.intl("Edit Base Profile"), new DefProp(OccProfile.PROP_PROF_PARENT), d_cbProfiles);
            data.getEvents().addObserver(profConn);
            addConnection(profConn);

            d_behaviorCB = new MerlinComboBox<>(data, Behavior.class);
            ComboPropConn<Behavior> behaviorConn = new ComboPropConn<>(
                Intl.intl("Edit Behavior"), new DefProp(EgressAgent.BEHAVIOR), d_behaviorCB);
            data.getEvents().addObserver(behaviorConn);
            addConnection(behaviorConn);

            GridBagHelper gb = new GridBagHelper(this);
            gb.addRow(Intl.intl("Profile:"), d_cbProfiles, 1.0, 0);
            gb.addRow(Intl.intl("Behavior:"), d_behaviorCB, 1.0, 0);
        }
    }

    /**
     * Panel with priority, maximum speed and shape, each behind its own local checkbox.
     */
    public static class PropsPnl extends EditorPanel {
        private final PropField<IUrn<Integer>, guiIntField> d_priority;
        private final CurveField d_speed;
        private PropField<OccShape, ShapeEditor> d_shapeEditor;

        public PropsPnl() {
            d_priority = new PropField<>(
                OccProfile.PROP_PRIORITY_LEVEL, new guiIntField(IntVR.above(0, true)),
                Intl.intl("Priority:"), Intl.intl("Occupant priority - higher values indicate higher priority"));
            d_priority.connect(this);
            // A plain PropField only wires its checkbox, so the integer value connection is added
            // here.
            addConnection(new IntPropConn(new DefProp<>(d_priority.prop), d_priority.comp));

            d_speed = new CurveField(
                OccProfile.PROP_MAXVEL, 5, Intl.intl("Speed:"),
                Intl.intl("Maximum velocity"));
            d_speed.connect(this);

            // Raw casts are needed because ShapeEditor's type does not fit PropField's type
            // parameters.
            d_shapeEditor = new PropField<>((Prop)OccProfile.PROP_SHAPE,
                (IValEditor<?>)new ShapeEditor(getComm(), 1), Intl.intl("Shape:"),
                encodeToHtmlLabel(Intl.intl("Shape of the occupant.")));
            d_shapeEditor.connect(this);
            // Shape values go through ShapePropConn, which the ShapeEditor is also registered
            // with, instead of a generic value connection.
            ShapePropConn conn = new ShapePropConn(d_shapeEditor.comp);
            addConnection(conn);

            GridBagHelper gb = new GridBagHelper(this);
            gb.d_rowSpace = 2;
            gb.addRow(d_priority.localCB, d_priority.comp, 1.0, 0);
            gb.addRow(d_speed.localCB, d_speed.comp, 1.0, 0);
            gb.addRow(d_shapeEditor.localCB, d_shapeEditor.comp, 1.0, 0);
        }
    }

    /**
     * Enum-valued property edited in a combo box of the given items, labeled through tToStr. The
     * DefProp is kept so AdvancedDlg can build its own non-live connection from getProp.
     */
    private static class EnumField<T extends Enum<T>> extends PropField<IUrn<T>, guiComboBox<T>> {
        DefProp d_prop;

        public EnumField(OccProfile.Prop<IUrn<T>> prop, String desc, String toolTip, T[] items, Function<T,String> tToStr) {
            // Each item is shown as the text from tToStr; the second element of the pair is left
            // null.
            super(
                prop, guiUtil.<T>newCombo(val -> new Pair<>(tToStr.apply(val), null), items), desc,
                toolTip);
            d_prop = new DefProp<>(prop);
        }
        @Override
        public void connect(EditorPanel pnl) {
            super.connect(pnl);
            pnl.addConnection(new ComboPropConn<>(d_prop, (guiComboBox)comp));
        }
        public DefProp getProp() {
            return d_prop;
        }
    }

    /**
     * Boolean property edited as a two-entry string combo; BoolToStrProp translates between the
     * strings and the Boolean.
     */
    private static class BooleanField extends PropField<IUrn<Boolean>,guiComboBox<String>> {
        private final BoolToStrProp d_b2strProp;

        public BooleanField(
            OccProfile.Prop<IUrn<Boolean>> prop, String checkStr, String uncheckStr,
            boolean invert, String desc, String tooltip) {
            super(
                prop, new guiComboBox<>(new String[]{checkStr, uncheckStr}), desc,
                tooltip);
            // The adapter is built once here and reused by connect and by AdvancedDlg through
            // getProp.
            d_b2strProp = new BoolToStrProp(new DefProp<>(prop), checkStr, uncheckStr, invert);

        }

        @Override
        public void connect(EditorPanel pnl) {
            super.connect(pnl);
            pnl.addConnection(new ComboPropConn<>(d_b2strProp, comp));
        }

        public BoolToStrProp getProp() {
            return d_b2strProp;
        }
    }

    /**
     * Maps a Boolean property to one of two strings, optionally inverted. With invert true, as for
     * the one-way doors entry labeled "Ignore", a stored true reads as uncheckStr ("No"), and
     * choosing "Yes" stores false.
     */
    private static class BoolToStrProp implements IObjectProp<ICompElement, String> {
        private final String d_checkStr;
        private final String d_uncheckStr;
        private final IObjectProp<ICompElement, Boolean> d_boolProp;
        private final boolean d_invert;

        public BoolToStrProp(
            IObjectProp<ICompElement, Boolean> boolProp, String checkStr, String uncheckStr,
            boolean invert) {
            d_boolProp = boolProp;
            d_checkStr = checkStr;
            d_uncheckStr = uncheckStr;
            d_invert = invert;
        }

        @Override
        public void set(MerlinData md, Collection<? extends ICompElement> objs, String newVal) {
            // Any string other than checkStr, null included, counts as false before the inversion.
            Boolean bval = d_checkStr.equals(newVal);
            if (d_invert)
                bval = !bval;
            d_boolProp.set(md, objs, bval);
        }

        @Override
        public Object get(MerlinData md, Collection<? extends ICompElement> objs) {
            // Values that are not Boolean, such as a marker for differing values, are passed
            // through unchanged so the combo can show a mixed state.
            Object val = d_boolProp.get(md, objs);
            if (val instanceof Boolean) {
                boolean bval = ((Boolean)val).booleanValue();
                if (d_invert)
                    bval = !bval;
                return bval ? d_checkStr : d_uncheckStr;
            } else
                return val;
        }
    }

    /**
     * Panel with drawing color, 3D model and initial orientation, each behind its own local
     * checkbox.
     */
    public static class ExtraPnl extends EditorPanel {
        private final PropField<Point3f, ColorButton> d_color;
        private final PropField<IUrn<IAvatar>, AvatarEditor> d_model;
        private CurveField d_orient;

        public ExtraPnl() {
            d_color = new PropField<>(
                OccProfile.PROP_COLOR, new ColorButton(1),
                Intl.intl("Color:"), Intl.intl("Color used to draw occupants"));
            d_color.connect(this);
            // The color value needs ColorPropConn because the property stores a Point3f while the
            // button works with Color.
            addConnection(new ColorPropConn(d_color.comp));

            // Raw casts are needed because AvatarEditor's type does not fit PropField's type
            // parameters.
            d_model = new PropField<>(
                (Prop)OccProfile.PROP_OCCMODEL, (IValEditor)new AvatarEditor(2, ResourceAvatar.Type.OCCUPANT),
                Intl.intl("3D Model:"), Intl.intl("3D model used to show this occupant."));
            d_model.connect(this);
            addConnection(new ModelPropConn<>(d_model.comp));

            d_orient = new CurveField(
                OccProfile.PROP_INIT_ORIENT, 7, Intl.intl("Orientation:"),
                Intl.intl("Initial orientation in degrees from positive x axis counter-clockwise"));
            d_orient.connect(this);

            GridBagHelper gb = new GridBagHelper(this);
            gb.d_rowSpace = 2;
            gb.addRow(d_color.localCB, d_color.comp, 1.0, 0);
            gb.addRow(d_model.localCB, d_model.comp, 1.0, 0);
            gb.addRow(d_orient.localCB, d_orient.comp, 1.0, 0);
        }
    }

    /**
     * Converts between the Point3f stored in the profile and a java.awt.Color. Each component is
     * treated as a float channel, and Color's float constructor throws if any channel lies outside
     * 0 to 1.
     */
    private static class ColorProp implements IObjectProp<ICompElement, Color> {
        private final IObjectProp<ICompElement,Point3f> d_baseProp = new DefProp<>(OccProfile.PROP_COLOR);

        public ColorProp() {
        }

        @Override
        public Object get(MerlinData md, Collection<? extends ICompElement> objs) {
            // Non-Point3f results, such as markers for differing values, are returned unchanged.
            Object color = d_baseProp.get(md, objs);
            if (color instanceof Point3f) {
                Point3f c3f = (Point3f)color;
                return new Color(c3f.x, c3f.y, c3f.z);
            } else
                return color;
        }

        @Override
        public void set(MerlinData md, Collection<? extends ICompElement> objs, Color color) {
            // getColorComponents fills only the three color channels, so alpha is not stored.
            float[] comps = new float[3];
            color.getColorComponents(comps);
            Point3f newVal = new Point3f(comps);
            d_baseProp.set(md, objs, newVal);
        }
    }

    /**
     * Observes the color button and reports each change through onControlChanged, so the new color
     * is sent to the property.
     */
    private static class ColorPropConn extends APropConnection<ColorButton> implements Observer {
        public ColorPropConn(ColorButton btn) {
            super(new ColorProp(), btn);
            // The initial text stands for a selection whose colors differ; the horizontal margins
            // are narrowed to 3 pixels.
            btn.setText(Intl.intl("<multiple>"));
            btn.addObserver(this);
            Insets margin = btn.getMargin();
            btn.setMargin(new Insets(margin.top, 3, margin.bottom, 3));
        }

        @Override
        public void update(Observable o, Object arg) {
            onControlChanged();
        }

        @Override
        public void initFromProp(Object prop, Collection<? extends ICompElement> objs, ColorButton comp) {
            Object color = ((IObjectProp<ICompElement, Color>)prop).get(MerlinApp.getApp().getData(), objs);
            // A non-Color result clears the button's color, and the modified flag is reset so
            // loading does not count as an edit.
            comp.setColor((color instanceof Color) ? (Color)color : null);
            comp.setModified(false);
        }

        @Override
        public void setProp(Object prop, Collection<? extends ICompElement> objs, ColorButton comp) {
            setPropRecursive(
                Intl.intl("Set Occ. Color"), (IObjectProp<ICompElement,Color>)prop, objs, comp.getColor());
        }
    }

    /**
     * Connects the avatar editor to the occupant model property, reacting to each value change the
     * editor reports.
     */
    private static class ModelPropConn<ObjT> extends APropConnection<AvatarEditor> {
        public ModelPropConn(AvatarEditor editor) {
            super(new DefProp<>(OccProfile.PROP_OCCMODEL), editor);
            editor.addValueListener(e -> onControlChanged());
        }

        @Override
        public void setProp(Object prop, Collection<? extends ICompElement> objs, AvatarEditor comp) {
            Property<IUrn<IAvatar>> result = comp.getValue();
            // Nothing is written unless the editor holds one uniform value.
            if (!result.isUniform())
                return;
            List<IAvatar> lvals = new ArrayList<>();
            // Only the first unique avatar in the urn is written; the assertion requires at least
            // one.
            result.get().getUnique(lvals);
            assert (!lvals.isEmpty());
            IAvatar sel = lvals.get(0);
            setPropRecursive(
                Intl.intl("Edit Model"), (IObjectProp<ICompElement,IAvatar>)prop, objs, sel);
        }

        @SuppressWarnings({"unchecked", "rawtypes"})
        @Override
        public void initFromProp(Object prop, Collection<? extends ICompElement> objs, AvatarEditor comp) {
            Object val = ((IObjectProp<ICompElement,IAvatar>)prop).get(MerlinApp.getApp().getData(), objs);
            // A non-null value that is not an IAvatar, such as a marker for differing values,
            // becomes Property.nonUniform; an avatar or null is wrapped in a single-item urn.
            Property<IUrn<IAvatar>> uval = (!(val instanceof IAvatar) && val != null) ? Property.nonUniform()
                    : (Property)Property.of(new Urn<>((IAvatar)val));
            comp.setValue(uval);
            comp.setModified(false);
        }
    }

    /**
     * Connection for the shape property that keeps its own modified flag, because the ShapeEditor
     * reports edits by calling editModel on connections registered with it.
     */
    public static class ShapePropConn extends APropConnection<ShapeEditor> {
        private boolean d_modified;
        private ShapeEditor d_shapeEditor;

        public ShapePropConn(ShapeEditor shapeEditor) {
            super(new DefProp<>(OccProfile.PROP_SHAPE), shapeEditor);
            d_shapeEditor = shapeEditor;
            d_shapeEditor.addConnection(this);
            d_modified = false;
        }

        /**
         * Marks the connection modified, lets onControlChanged push the editor's value, then
         * reloads from the property so the editor shows what was stored; the value written is read
         * from the editor in setProp, not from the argument.
         */
        public void editModel(OccShape shape) {
            d_modified = true;
            onControlChanged();
            initFromProp();
        }

        /**
         * The flag lives on this connection, not on the component that is passed in.
         */
        protected boolean isModified(HTMLBtn comp) {
            return d_modified;
        }

        protected void setModified(HTMLBtn comp, boolean modified) {
            d_modified = modified;
        }

        @Override
        public void setProp(Object prop, Collection<? extends ICompElement> objs, ShapeEditor comp) {
            OccShape shape = d_shapeEditor.getValue();
            setPropRecursive(
                Intl.intl("Edit Shape"), (IObjectProp<ICompElement,OccShape>)prop, objs, shape);
        }

        @Override
        public void initFromProp(Object prop, Collection<? extends ICompElement> objs, ShapeEditor shapeEditor) {
            Object val = ((IObjectProp<ICompElement,OccShape>)prop).get(MerlinApp.getApp().getData(), objs);
            // Mixed, unsupported and any other non-OccShape values all clear the editor.
            if (val == ICompElement.NON_UNIFORM || val == ICompElement.NOT_SUPPORTED)
                shapeEditor.setValue(null);
            else if (val instanceof OccShape)
                shapeEditor.setValue((OccShape)val);
            else
                shapeEditor.setValue(null);
            // Loading resets the flag so the freshly shown value is not seen as an edit.
            setModified(shapeEditor, false);
        }
    }

    /**
     * Connects CompRestrictionsEditor to a restrictions property; setProp writes whatever the
     * editor's commit returns, under one named undo entry.
     */
    private static class CompRestrictionConn extends APropConnection<CompRestrictionsEditor> {
        private MerlinData  md;

        public CompRestrictionConn(MerlinData md, Object prop, CompRestrictionsEditor control) {
            super(new DefProp<>(prop), control);
            this.md = md;
        }

        @Override
        public void setProp(Object prop, Collection<? extends ICompElement> objs, CompRestrictionsEditor comp) {
            setPropRecursive(
                Intl.intl("Set Component Restrictions"), (IObjectProp<ICompElement,CompRestrictions>)prop,
                objs, comp.commit());
        }

        @Override
        public void initFromProp(Object prop, Collection<? extends ICompElement> objs, CompRestrictionsEditor comp) {
            // A value that is not CompRestrictions is passed as null, which the editor shows as
            // mixed.
            Object compRestrictions = ((IObjectProp<ICompElement, ?>)prop).get(MerlinApp.getApp().getData(), objs);
            comp.init((compRestrictions instanceof CompRestrictions) ? (CompRestrictions)compRestrictions
                    : null);
            comp.setModified(false);
        }
    }

    /**
     * Panel with two buttons: one opens AdvancedDlg for the bound objects, the other clears every
     * locally defined profile value after a confirmation.
     */
    private static class AdvancedPnl extends EditorPanel {
        private final JButton d_advancedPropsBtn;
        private final JButton d_resetPropsBtn;
        /**
         * Copy of the currently bound objects; it is emptied again on release, so the buttons then
         * act on nothing.
         */
        private Collection<ICompElement> d_currObjs = Collections.<ICompElement>emptyList();

        public AdvancedPnl() {
            d_advancedPropsBtn = new JButton(Intl.intl("More..."));
            d_advancedPropsBtn.addActionListener(new ActionListener(){
                @Override
                public void actionPerformed(ActionEvent e) {
                    editAdvanced();
                }
            });
            d_resetPropsBtn = new JButton(Intl.intl("Reset..."));
            d_resetPropsBtn.setToolTipText(Intl.intl("Clear customized parameters"));
            d_resetPropsBtn.addActionListener(new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent e) {
                    int option = JOptionPane.showConfirmDialog(
                        SwingUtilities.getWindowAncestor(AdvancedPnl.this),
                        Intl.intl("Are you sure you want to clear all customized parameters?"), Intl.intl("Clear Custom Parameters?"),
                        JOptionPane.YES_NO_OPTION);
                    // Anything but Yes, including closing the dialog, leaves the parameters
                    // unchanged.
                    if (option != JOptionPane.YES_OPTION)
                        return;
                    resetParams();
                }
            });

            GridBagHelper gb = new GridBagHelper(this);
            gb.addRow(d_advancedPropsBtn, 1.0, 0);
            gb.addRow(d_resetPropsBtn, 1.0, 0);
        }

        @Override
        public void bind(Collection<ICompElement> objs) {
            super.bind(objs);
            // A copy is kept so later changes to the caller's collection do not alter what the
            // buttons act on.
            d_currObjs = new ArrayList<>(objs);
            updateEnabled();
        }

        @Override
        public void release() {
            super.release();
            d_currObjs = Collections.<ICompElement>emptyList();
        }

        /**
         * Model events can add or remove local values, so the reset button's state is computed
         * again on each update.
         */
        @Override
        public void update(Events events) {
            updateEnabled();
        }

        private void updateEnabled() {
            // Reset is enabled only if at least one bound agent, direct or behind a proxy, holds a
            // local value.
            d_resetPropsBtn.setEnabled(!getResetAgents(d_currObjs).isEmpty());
        }

        protected void editAdvanced() {
            AdvancedDlg dlg = new AdvancedDlg(MerlinApp.getApp().getActiveFrame());
            dlg.load(d_currObjs);
            // Values are written back only when doModal returns 1; any other result discards the
            // dialog's edits.
            if (dlg.doModal() == 1)
                dlg.save(d_currObjs);
        }

        /**
         * Collects the agents that hold at least one local profile value, both direct agents and
         * agents wrapped in proxies.
         */
        private static Collection<EgressAgent> getResetAgents(Collection<ICompElement> objs) {
            Collection<EgressAgent> agents = flatten(
                objs, EgressAgent.class, new Predicate<EgressAgent>() {
                    @Override
                    public boolean test(EgressAgent o) {
                        return o.getProfile().getNumLocal() != 0;
                    }});
            Collection<Proxy> agentProxies = flatten(
                objs, Proxy.class, new Predicate<Proxy>() {
                    @Override
                    public boolean test(Proxy p) {
                        ICompElement obj = p.getObj();
                        if (!(obj instanceof EgressAgent))
                            return false;
                        return ((EgressAgent)obj).getProfile().getNumLocal() != 0;
                    }});
            // Without proxies the filtered agents are returned as is, with no merged set built.
            if (agentProxies.isEmpty())
                return agents;
            Set<EgressAgent> allResetAgents = new LinkedIdentityHashSet<>(agents);
            for (Proxy p : agentProxies) {
                EgressAgent agent = (EgressAgent)p.getObj();
                allResetAgents.add(agent);
            }
            return allResetAgents;
        }

        protected void resetParams() {
            MerlinData md = MerlinApp.getApp().getData();
            // Updates are paused for the whole reset and resumed only after the undo group ends,
            // so observers are not notified once per removed property.
            md.pauseUpdates();
            Collection<EgressAgent> agents = getResetAgents(d_currObjs);
            Undo.begin(Intl.intl("Reset Occupant Params"));
            // The restore entry is inserted before any property is removed, while the agents still
            // hold their local values.
            Undo.insertUndoEntry_restore(md, agents);
            // Every property in ALL_PROPS that an agent defines locally is removed, so afterwards
            // the agent inherits all of them from its profile.
            for (EgressAgent agent : agents)
                for (Prop<?> prop : OccProfile.ALL_PROPS)
                    if (agent.getProfile().isDefinedLocally(prop))
                        agent.removeProfileProp(prop);
            Undo.end(md);
            md.resumeUpdates();
        }
    }

    /**
     * Field for a one-dimensional function property; when the property has no default, a new value
     * starts as a constant function of zero in the property's y unit.
     */
    private static PropField<IFunction1d,JComponent> newFunctionProp(Function1dProp prop) {
        return new PropField<>(
            prop, Function1dEditorFactory.nonNullable(prop, false, ()->(prop.defVal != null)? (IFunction1d)prop.defVal
                    : new ConstFunction1d(SIUS.newud(0, prop.y.unitType)), 7),
            prop.desc + ":", prop.longDesc);
    }
    /**
     * Like newFunctionProp, but for sloped profile functions: a ConstProfileFunction default
     * supplies its inner function, anything else a constant zero. The label gets no trailing
     * colon.
     */
    private static PropField<IProfileFunction,JComponent> newSlopeFunctionProp(ProfileFunctionProp prop) {
        return new PropField<>(
            prop, ProfilesPanel.newSlopedFundEditor(
                prop, () -> (prop.defVal instanceof ConstProfileFunction)
                        ? ((ConstProfileFunction)prop.defVal).function
                        : new ConstFunction1d(SIUS.newud(0, prop.fprop.y.unitType))),
            prop.fprop.desc, prop.fprop.longDesc);
    }

    /**
     * Tabbed dialog for the remaining occupant parameters, built from d_fields in the order given.
     */
    private static class AdvancedDlg extends guiDialog  {
        /**
         * Mixed list read by the constructor loop: null entries are skipped, a TabLbl starts a new
         * tab, a String starts a titled, indented section, a Component is added as a bare row, and
         * anything else must be a PropField.
         */
        private final List<?> d_fields;
        private final List<Pair<BoolPropConnection, IPropConnection>> d_connections;

        public AdvancedDlg(Window parent) {
            super(parent, Intl.intl("Additional Occupant Parameters"), 9);
            Comm comm = new Comm();
            MerlinData md = MerlinApp.getApp().getData();

            d_fields = Arrays.asList(
                new TabLbl(Intl.intl("Movement")),
                !MerlinApp.isFP() ? null : new BooleanField(
                    OccProfile.PROP_ASSIST, Intl.intl("Yes"), Intl.intl("No"), false,
                    Intl.intl("Requires Assistance"), null),
                new BooleanField(
                    OccProfile.PROP_REQUIRES_ASSISTANCE, Intl.intl("Yes"), Intl.intl("No"), false,
                    Intl.intl("Requires Assistance to Move"),
                    Intl.intl("Recommended for occupants that are unable to move under their own power (e.g. in a bed or other carrying device).")),
                new BooleanField(
                    OccProfile.PROP_OBEY_ONEWAY_DOORS, Intl.intl("Yes"), Intl.intl("No"), true,
                    Intl.intl("Ignore One-way Door Restrictions:"),
                    encodeToHtmlLabel(Intl.intl("Controls whether occupants observe directionality of one-way doors,<br>stairs, and ramps. If they ignore it, they will go through in either <br>direction; if not, they will go only in the required direction."))),
                new EnumField<>(
                    OccProfile.PROP_ESCALATOR_PREF,
                    Intl.intl("Escalator Preference:"),
                    Intl.intl("Controls if occupants walk on escalators and moving walkways, or if they stand, where they stand"),
                    EscalatorPreference.values(), val -> ((val != null) ? val.name : "")),
                new PropField<>(
                    OccProfile.PROP_RESTRICTED_COMPONENTS,
                    new CompRestrictionsEditor(md, this),
                    Intl.intl("Restricted Components:"),
                    Intl.intl("Restricted Components.")),

                new TabLbl(Intl.intl("Door Choice")),
                Intl.intl("Cost Factors:"),
                new PropField<>(
                    OccProfile.PROP_LOCAL_TRAVEL_TIME_FACTOR, new MerlinUDF(11),
                    Intl.intl("Current Room Travel Time:"),
                    encodeToHtmlLabel(Intl.intl("This value affects the cost of travelling to a door in the occupant's\ncurrent room.  Higher values increase a door's cost in this category."))),
                new PropField<>(
                    OccProfile.PROP_LOCAL_QUEUE_TIME_FACTOR, new MerlinUDF(11),
                    Intl.intl("Current Room Queue Time:"),
                    encodeToHtmlLabel(Intl.intl("This value affects the cost of waiting in a queue at a door in the\noccupant's current room.  Higher values increase a door's cost in\nthis category."))),
                new PropField<>(
                    OccProfile.PROP_TAIL_TIME_FACTOR, new MerlinUDF(11),
                    Intl.intl("Global Travel Time:"),
                    encodeToHtmlLabel(Intl.intl("This value affects the cost of travelling from a door in the occupant's\ncurrent room to an exit or the occupant's next goal. Higher values increase\na door's cost in this category."))),
                new PropField<>(
                    OccProfile.PROP_ELEVATOR_WAIT_TIME, new MerlinUDF(1),
                    Intl.intl("Elevator Wait Time:"),
                    encodeToHtmlLabel(Intl.intl("This value determines for how long occupants wait for an elevator even if there\nis a faster alternative.\n"))),
                Intl.intl("Advanced"),
                new PropField<>(
                    OccProfile.PROP_CURR_DOOR_PREF, new MerlinUDF(10),
                    Intl.intl("Current Door Preference:"),
                    encodeToHtmlLabel(Intl.intl("This value is used to help occupants stick to their currently chosen\ndoors, preventing excessive switching.  A value of 100 % will cause\noccupants to never switch doors, and a value of 0 % will allow occupants\nto freely change their selected doors."))),
                new PropField<>(
                    OccProfile.PROP_CURRENT_ROOM_DIST_PENALTY, new MerlinUDF(0),
                    Intl.intl("Current Room Distance Penalty:"),
                    encodeToHtmlLabel(Intl.intl("<b>NOTE: Enter <i>0</i> to turn off.</b>\nThis value is used as a simple way to model fatigue.  The further an occupant\ntravels in a room, the more the occupant prefers shorter distances over shorter\ntimes.<br>More precisely, every time the occupant travels this distance in the current\nroom, the overall travel time cost will have doubled."))),
                new TabLbl(Intl.intl("Output")),
                new BooleanField(
                    OccProfile.PROP_PRINT_EXTRA_OUTPUT, Intl.intl("Yes"), Intl.intl("No"), false,
                    Intl.intl("Print CSV Data"), Intl.intl("Create a CSV file with location and velocity information.")),
                new TabLbl(Intl.intl("Advanced")),
                new PropField<>(
                    OccProfile.PROP_ACCEL_TIME, new MerlinUDF(1),
                    Intl.intl("Acceleration Time:"),
                    encodeToHtmlLabel(Intl.intl("The amount of time for an occupant to accelerate from standing to moving at maximum velocity."))),
                new PropField<>(
                    OccProfile.PROP_PERSIST_TIME, new MerlinUDF(1),
                    Intl.intl("Persist Time:"),
                    encodeToHtmlLabel(Intl.intl("Amount of time an occupant keeps elevated priority to resolve conflicts when no progress is being made."))),
                new PropField<>(
                    OccProfile.PROP_COLLISION_RESPONSE_TIME, new MerlinUDF(1),
                    Intl.intl("Collision Response Time:"),
                    encodeToHtmlLabel(Intl.intl("Time used by an occupant to determine the critical stopping distance to avoid hitting other occupants."))),
                new PropField<>(
                    OccProfile.PROP_SLOW_FACTOR, new MerlinUDF(11),
                    Intl.intl("Slow Factor:"),
                    encodeToHtmlLabel(Intl.intl("The fraction of an occupant's maximum speed that determines if the occupant is slow,\nallowing the occupant to consider more travel directions."))),
                new PropField<>(
                    OccProfile.PROP_BOUNDARY_LAYER, new MerlinUDF(0),
                    Intl.intl("Wall Boundary Layer:"),
                    encodeToHtmlLabel(Intl.intl("The distance the occupant tries to maintain with walls."))),
                new PropField<>(
                    (Prop)OccProfile.PROP_SPACING, (IValEditor<?>)new PersonalDistanceEditor(comm, 1),
                    Intl.intl("Personal Distance:"),
                    encodeToHtmlLabel(Intl.intl("Controls the spacing of occupants when queueing or travelling with restricted speed."))),
                new PropField<>(
                    (Prop)OccProfile.PROP_SOCIAL_DIST, (IValEditor)new DisablableCurveEditor(new MerlinUDF(0), 0),
                    Intl.intl("Social Distancing:"),
                    encodeToHtmlLabel(Intl.intl("The preferred distance to other occupants outside the occupant's movement group."))),

                new TabLbl(Intl.intl("Advanced Speed")),
                Intl.intl("Level Terrain"),
                newFunctionProp(OccProfile.PROP_FUNDAMENTAL),
                Intl.intl("Stairs"),
                newFunctionProp(OccProfile.PROP_STAIR_SPEED_UP),
                newSlopeFunctionProp(OccProfile.PROP_STAIR_FUNDAMENTAL_UP),
                newFunctionProp(OccProfile.PROP_STAIR_SPEED_DOWN),
                newSlopeFunctionProp(OccProfile.PROP_STAIR_FUNDAMENTAL_DOWN),
                Intl.intl("Ramps"),
                newFunctionProp(OccProfile.PROP_RAMP_SPEED_UP),
                newSlopeFunctionProp(OccProfile.PROP_RAMP_FUNDAMENTAL_UP),
                newFunctionProp(OccProfile.PROP_RAMP_SPEED_DOWN),
                newSlopeFunctionProp(OccProfile.PROP_RAMP_FUNDAMENTAL_DOWN)
                );
            // One pair is added per PropField, so the list may end up shorter than d_fields.
            d_connections = new ArrayList<>(d_fields.size());
            JTabbedPane tabPane = new JTabbedPane();
            guiPanel currTabPnl = null;
            GridBagHelper gb = null;
            int iCount = 0;
            for (int i = 0; i < d_fields.size(); ++i) {
                IsLocalProp<?> localProp = null;
                Object prop = d_fields.get(i);
                if (prop == null) {
                    // ignore
                } else if (prop instanceof TabLbl) {
                    // The previous tab's layout is finished before a new tab and a new
                    // GridBagHelper replace it.
                    if (gb != null)
                        gb.finalizeRows();
                    currTabPnl = new guiPanel();
                    currTabPnl.setBorder(BorderFactory.createEmptyBorder(12, 12, 12, 12));
                    gb = new GridBagHelper(currTabPnl);
                    tabPane.addTab(((TabLbl)prop).lbl, currTabPnl);
                    // Reset so the first section title in a new tab does not unindent.
                    iCount = 0;
                } else if (prop instanceof String) {
                    // A section after an earlier one first ends that one's indentation. In the
                    // Door Choice tab, "Cost Factors:" indents its rows, and "Advanced" unindents
                    // before adding its own separator.
                    if (iCount > 0)
                        gb.unindent();
                    gb.addFilledRow(new TitleSeparator((String)prop));
                    gb.indent();
                    iCount = 1;
                } else if (prop instanceof Component) {
                    // Assumes gb already exists, so d_fields must begin with a TabLbl.
                    gb.addRow(prop, new double[]{0, 2});
                } else {
                    // Trickyness here because we need a different kind of connection depending on the
                    // component in the field
                    final PropField<?,?> pf = (PropField<?,?>)prop;
                    IPropConnection conn;
                    // Order matters: BooleanField and EnumField are tested first because their
                    // components are combo boxes, then component types, then the restrictions
                    // property by identity. The last branch needs pf.editor, which is set only
                    // when the component was an IValEditor or the field was built from an editor.
                    if (prop instanceof BooleanField) {
                        BooleanField bf = (BooleanField)prop;
                        ComboPropConn<?> cconn = new ComboPropConn<>(bf.getProp(), bf.comp);
                        // Every connection is made non-live so edits stay in the dialog until save
                        // commits them.
                        cconn.setLive(false);
                        conn = cconn;
                    } else if (prop instanceof EnumField) {
                        EnumField ef = (EnumField)prop;
                        ComboPropConn<?> ccon = new ComboPropConn<>(ef.getProp(), (guiComboBox)ef.comp);
                        ccon.setLive(false);
                        conn = ccon;
                    } else if (pf.comp instanceof MerlinComboBoxWithEmptyOption) {
                        ComboPropConn<?> cconn = new ComboPropConn<>(
                            new DefProp(pf.prop), (MerlinComboBoxWithEmptyOption)pf.comp);
                        cconn.setLive(false);
                        conn = cconn;
                    } else if (((PropField<?,?>)prop).comp instanceof MerlinUDF) {
                        PropField<ICurve,MerlinUDF> cf = (PropField<ICurve,MerlinUDF>)prop;
                        UDPropConnection udconn = new UDPropConnection(
                            new DefProp<>(cf.prop), cf.comp);
                        udconn.setLive(false);
                        conn = udconn;
                    } else if (((PropField<?,?>)prop).prop == OccProfile.PROP_RESTRICTED_COMPONENTS) {
                        CompRestrictionConn profConn = new CompRestrictionConn(
                                md, pf.prop, (CompRestrictionsEditor)pf.comp);
                        profConn.setLive(false);
                        conn = profConn;
                    } else {
                        PropField<?, JComponent> cfo = (PropField<?, JComponent>)prop;
                        ValEditorConn<?,?> vconn = new ValEditorConn<>(
                            new DefProp<>(cfo.prop), cfo.editor);
                        vconn.setLive(false);
                        conn = vconn;
                    }

                    // Each field's local checkbox gets its own IsLocalProp connection, paired with
                    // the value connection so save can handle the two together.
                    if (localProp == null)
                        localProp = new IsLocalProp<>(pf.prop);
                    BoolPropConnection lconn = new BoolPropConnection(localProp, pf.localCB);
                    lconn.setLive(false);
                    d_connections.add(new Pair<>(lconn, (IPropConnection)conn));
                    gb.addRow(pf.localCB, pf.comp, 1.0, 0);
                }
            }
            // The last tab's layout is finished here because the loop only finishes a tab when the
            // next one starts.
            gb.finalizeRows();
            getDialogPane().add(tabPane);
        }

        /**
         * Marks where a new tab starts in d_fields; lbl is its title.
         */
        private static class TabLbl {
            public final String lbl;

            public TabLbl(String lbl) {
                this.lbl = lbl;
            }
        }

        /**
         * Both connections of each pair are bound to the same objects, so each field shows their
         * current values and local flags.
         */
        public void load(Collection<ICompElement> objs) {
            for (Pair<BoolPropConnection, IPropConnection> pc : d_connections) {
                pc.v1.bind(objs);
                pc.v2.bind(objs);
            }
        }

        /**
         * All changes run inside one undo group with updates paused. For each field the local flag
         * is committed before the value, and the value is committed only when the checkbox is
         * selected, so a field switched to inherited does not write its shown value back.
         */
        public void save(Collection<ICompElement> objs) {
            MerlinData md = MerlinApp.getApp().getData();
            md.pauseUpdates();
            Undo.begin(Intl.intl("Edit Advanced Occ Params"));
            for (Pair<BoolPropConnection, IPropConnection> pc : d_connections) {
                pc.v1.commit();
                if (pc.v1.getControl().isSelected())
                    pc.v2.commit();
            }
            Undo.end(md);
            md.resumeUpdates();
        }
    }

    /**
     * Dialog around a CompRestrictionsPanel, seeded with the given restrictions; commit returns
     * the panel's result.
     */
    public static class CompRestrictionsDlg extends guiDialog {
        private CompRestrictionsPanel compRestrictionsPnl = new CompRestrictionsPanel();

        public CompRestrictionsDlg(Window owner, CompRestrictions compRestrictions) {
            super(owner, Intl.intl("Restricted Components"), 9);
            GridBagHelper gb = new GridBagHelper(getDialogPane());
            compRestrictionsPnl.addToLayout(gb);
            compRestrictionsPnl.init(compRestrictions);
        }

        public CompRestrictions commit() {
            return compRestrictionsPnl.commit();
        }

        @Override
        public boolean validateData(boolean showWarn, boolean allowModify) {
            // A false result from the panel is treated as an empty selection, which blocks closing
            // with an error message.
            boolean emptySelection = !compRestrictionsPnl.validateData();
            if (emptySelection)
                JOptionPane.showMessageDialog(
                    this, Intl.intl("An empty selection is not allowed."), Intl.intl("Invalid data"),
                    JOptionPane.ERROR_MESSAGE);
            return !emptySelection;
        }
    }

    /**
     * Shows a link that opens CompRestrictionsDlg. After an accepted dialog whose result differs
     * from the held value, it stores the result, marks itself modified and updates the link text.
     * init must run before the link is activated, because it is what creates dlg.
     */
    public static class CompRestrictionsEditor extends guiPanel {
        private JEditorPane editor;
        private CompRestrictionsDlg dlg;
        private CompRestrictions compRestrictions;
        private MerlinData md;
        private Window owner;
        protected boolean d_modified = false;

        public CompRestrictionsEditor(MerlinData md, Window owner) {
            this.md = md;
            this.owner = owner;
            editor = guiUtil.newHTMLLabel();
            editor.addHyperlinkListener(new HyperlinkListener() {
                @Override
                public void hyperlinkUpdate(HyperlinkEvent e) {
                    // Only ACTIVATED events react, and only while the label is enabled.
                    if ((e.getEventType() == EventType.ACTIVATED) && editor.isEnabled()) {
                        if (dlg.doModal() == 1) {
                            CompRestrictions newVal = dlg.commit();
                            // Objects.equals handles null on either side; an unchanged result
                            // leaves the modified flag as it was.
                            if (!Objects.equals(newVal, compRestrictions)) {
                                compRestrictions = newVal;
                                setModified(true);
                                // A null result is shown as mixed.
                                updateDesc(compRestrictions == null);
                            }
                        }
                    }
                }
            });

            GridBagHelper gb = new GridBagHelper(this);
            gb.addRow(editor, new double[]{1.0, 1.0});
        }

        public CompRestrictions commit() {
            return compRestrictions;
        }

        /**
         * The href value is never read, since the listener reacts to any activated link; null
         * restrictions are shown as mixed.
         */
        private void updateDesc(boolean isMixed) {
            if (!isMixed) {
                editor.setText("<html><a href=\"blank\">" + Intl.intl("Edit...") + "</a></html>");
            } else {
                editor.setText("<html><a href=\"blank\">" + Intl.intl("&lt;mixed&gt;") + "</a></html>");
            }
        }

        public void init(CompRestrictions compRestrictions) {
            // A fresh dialog is created on each init, seeded with the loaded restrictions.
            dlg = new CompRestrictionsDlg(owner, compRestrictions);
            updateDesc(compRestrictions == null);
        }

        @Override
        public void setModified(boolean modified) {
            // The flag is kept here as well as passed to the superclass, and isModified reports
            // only this field.
            d_modified = modified;
            super.setModified(modified);
        }

        @Override
        public boolean isModified() {
            return d_modified;
        }
    }
}
