/*
 * Models one occupant source, which releases occupants either inside an axis-aligned box (REGION)
 * or from a chosen egress component (EGRESS_COMPONENT). The type picks where geometry comes from:
 * REGION uses the stored box, EGRESS_COMPONENT uses the component held under PROP_COMPONENT. Every
 * other setting, such as flow rate, profile, behavior and group-template distributions, sits in a
 * single key/value map read through get with per-property defaults. Each mutator raises change
 * events so views and undo can react. getRestoreObj and restoreFrom pair a clone with a later
 * field copy-back. A nested dialog builds a repeating on/off step function for the flow-rate
 * property.
 */
package merlin.data;

import java.awt.Color;
import java.awt.Component;
import java.awt.Window;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.BiConsumer;
import java.util.function.BiFunction;
import java.util.function.Function;
import java.util.function.Predicate;

import javax.swing.SwingUtilities;
import javax.vecmath.Point3d;

import lombok.SneakyThrows;

import merlin.Intl;
import merlin.actions.Undo;
import merlin.data.egress.agents.OccProfile;
import merlin.data.egress.elevators.ElevatorRoom;
import merlin.data.egress.geom.EgressDoor;
import merlin.data.egress.geom.IEgressComp;
import merlin.data.egress.geom.IEgressOccupiable;
import merlin.data.egress.scripting.Behavior;
import merlin.data.property.Function1dProp;
import merlin.data.value.ConstFunction1d;
import merlin.data.value.IFunction1d;
import merlin.data.value.PiecewiseFunction1d;
import merlin.geom.IMerlinGeomSrc;
import merlin.gui.MerlinUDF;
import merlin.unitsystem.SIUS;
import merlin.unitsystem.UnitSystem;

import org.jscience.physics.units.NonSI;
import org.jscience.physics.units.SI;
import org.jscience.physics.units.Unit;

import melvotra.geometry.AABox;
import melvotra.geometry.objs.AABoxGeom;
import melvotra.geometry.objs.GeomUtil;
import melvotra.geometry.objs.IGeom;
import melvotra.geometry.objs.LineSeg;
import melvotra.geometry.objs.node.GeomNodeUtil;
import melvotra.geometry.objs.node.IGeomNode;
import melvotra.gui.GridBagHelper;
import melvotra.gui.guiDialog;
import melvotra.gui.guiIntField;
import melvotra.gui.guiPanel;
import melvotra.scene3d.geom.DisplayGeom;
import melvotra.scene3d.geom.IDisplayProps;
import melvotra.scene3d.geom.IPrimProps;
import melvotra.scene3d.geom.PropsBuilder;
import melvotra.units.UnitDouble;
import melvotra.units.UnitDoubleVR;
import melvotra.util.DoubleVR;
import melvotra.util.EventChannel;
import melvotra.util.IPropertySet;
import melvotra.util.IntVR;
import melvotra.util.LinkedIdentityHashMap;
import melvotra.util.LinkedIdentityHashSet;
import melvotra.util.ListMap;
import melvotra.util.Sets;
import melvotra.util.TriFunction;
import melvotra.util.stat.IUrn;
import melvotra.util.stat.Urn;
import melvotra.util.stat.UrnUtil;
import melvotra.util.theUtil;

public class OccSourceObj extends NamedMerlinObj implements ICompElement, Cloneable, IRestorable, IMerlinGeomSrc
{
    static final long serialVersionUID = 1;
    
    /**
     * Persons per second: a dimensionless count labelled "pers" divided by seconds.
     */
    public static final Unit FLOWRATE_UNIT = Unit.ONE.alternate("pers").divide(SI.SECOND);
    /**
     * Time-dependent flow-rate multiplier; unset sources read a constant 1 pers/s.
     */
    public static final Function1dProp PROP_FLOW_RATE = newFlowrateProp("OccSource.Flowrate", Intl.intl("Flow Rate"), Intl.intl("Modifies flow rate as a function of time."), new ConstFunction1d(new UnitDouble(1.0, FLOWRATE_UNIT)));
    
    /**
     * Weighted distributions for drawing profiles, behaviors and group templates; each default is
     * an empty urn, so a fresh source has no entries to draw.
     */
    public static final IPropertySet.Prop<IUrn<OccProfile>> PROP_PROFILE_DIST = new IPropertySet.Prop<IUrn<OccProfile>>("OccSource.PROFILE_DIST", new Urn<>(new OccProfile[0]));
    public static final IPropertySet.Prop<IUrn<Behavior>> PROP_BEHAVIOR_DIST = new IPropertySet.Prop<IUrn<Behavior>>("OccSource.BEHAVIOR_DIST", new Urn<>(new Behavior[0]));
    public static final IPropertySet.Prop<IUrn<OccGroupTypeObj>> PROP_GROUP_TEMPLATE_DIST = new IPropertySet.Prop<IUrn<OccGroupTypeObj>>("OccSource.GROUP_TEMPLATE_DIST", new Urn<>(new OccGroupTypeObj[0]));
    /**
     * Defaults to an urn holding only false; PROP_COMPONENT defaults to null, which getGeom treats
     * as having no geometry.
     */
    public static final OccProfile.Prop<IUrn<Boolean>> PROP_ENFORCE_FLOWRATE = new OccProfile.Prop<IUrn<Boolean>>("OccSource.ENFORCE_FLOWRATE", 0L, new Urn<>(new Boolean[] {false}), false, Intl.intl("Enforce Flow Rate"));
    public static final OccProfile.Prop<IEgressComp> PROP_COMPONENT = new OccProfile.Prop<IEgressComp>("OccSource.COMPONENT", 0L, null, false, Intl.intl("Component"));
    
    
    /** Makes a predicate that filters the IEgressComps submitted to {@link #PROP_COMPONENT} to the allowable ones. */
    public static final Predicate<IEgressComp> occsAllowedFilter()
    {
        // Accepts only occupiable components that currently allow occupants, and rejects elevator
        // rooms even when they pass both checks.
        return r -> r instanceof IEgressOccupiable && ((IEgressOccupiable)r).getOccupantsAllowed() && ! (r instanceof ElevatorRoom);
    }
    
    /**
     * Not listed in PROP_TYPES, so it is not advertised through getPropTypes, though setProperty
     * and getProperty still reach it as a generic Prop.
     */
    @Deprecated
    public static final IPropertySet.Prop<UnitDouble> PROP_GROUP_PROPORTION = new IPropertySet.Prop<UnitDouble>("OccGroupObj.SLOWDOWN_TIME", new UnitDouble(0.0, NonSI.PERCENT));
    
    
    /**
     * Fixed set returned by getPropTypes whatever options are passed.
     */
    public static final Set<Object> PROP_TYPES = Sets.fromArrayHS(
            NAME,
            OccSourceObj.PROP_FLOW_RATE,
            OccSourceObj.PROP_PROFILE_DIST,
            OccSourceObj.PROP_BEHAVIOR_DIST,
            OccSourceObj.PROP_GROUP_TEMPLATE_DIST,
            OccSourceObj.PROP_ENFORCE_FLOWRATE,
            OccSourceObj.PROP_COMPONENT,
            MerlinData.VISIBILITY,
            MerlinData.ENABLED
        );
    
    
    
    
    
    /**
     * isVisible reports true only when both this flag and d_enabled are true.
     */
    private boolean d_visible = true;
    private boolean d_enabled = true;
    /**
     * Only meaningful for REGION sources; the component constructor leaves it null.
     */
    private AABox d_box;
    /**
     * Property values keyed by each Prop's key; init creates it, so it must run before any get or
     * set.
     */
    private Map<Object, Object> d_data;
    private OccSourceType type;
    
    
    /**
     * Java deserialization does not run field initializers here, so d_enabled is forced to true
     * first. defaultReadObject overwrites it when the stream carries the field, and a null type
     * falls back to REGION.
     */
    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException
    {
        d_enabled = true;
        in.defaultReadObject();
        if (type == null)
        {
            //  this occ source type was from an older version
            type = OccSourceType.REGION;
        }
    }
    
    
    /**
     * Creates a new OccSource with the default properties.
     * @param name the occupant source name
     * @param box the area that occupants will spawn when released.
     */
    public OccSourceObj(final String name, final AABox box)
    {
        super(name);
        d_box = box;
        type = OccSourceType.REGION;
        init();
    }
    
    
    /**
     * Creates a new OccSource which will spawn occupants from the specified egress component.
     */
    public OccSourceObj(final String name, final IEgressComp component)
    {
        // init has to run before set, because set writes into d_data. The set call also fires
        // SELECTION_CHANGED and the component change event during construction.
        super(name);
        type = OccSourceType.EGRESS_COMPONENT;
        init();
        set(PROP_COMPONENT, component);
    }
    
    
    /**
     * Replaces the property map with an empty one, so calling it on a live source drops every
     * stored property and get returns defaults again.
     */
    public void init()
    {
        d_data = new ListMap<Object, Object>();
    }
    
    
    @Override
    public void setName(final String name)
    {
        super.setName(name);
        changedEvt();
    }
    
    
    @Override
    public void restoreFrom(final Object obj)
    {
        // Copies back the box (REGION only), the property map, and the visibility and enabled
        // flags. The map is taken by reference, which is why getRestoreObj hands out a clone with
        // its own map. Type and name are not copied.
        final OccSourceObj c = (OccSourceObj)obj;
        switch (c.type)
        {
            case REGION:
                d_box = c.d_box;
                break;
            case EGRESS_COMPONENT:
                break;
            default:
                break;
        }
        
        d_data = c.d_data;
        d_visible = c.d_visible;
        d_enabled = c.d_enabled;
        
        changedEvt(MerlinData.TOPOLOGY);
    }
    
    
    @Override
    public Object getRestoreObj()
    {
        return clone();
    }
    
    
    @Override
    @SneakyThrows
    public OccSourceObj clone()
    {
        // super.clone is shallow, so the clone gets its own map built from this one's entries.
        // Edits to either source's properties then stay separate, while the stored values are
        // shared.
        final OccSourceObj clone = (OccSourceObj)super.clone();
        clone.d_data = new ListMap<Object, Object>(d_data);
        
        return clone;
    }
    
    
    @Override
    public Set<Object> getPropTypes(final int options)
    {
        return PROP_TYPES;
    }
    
    
    @Override
    public <T> void setProperty(final Object prop, final T value)
    {
        // Generic Prop keys are checked first and go straight to set. Keys matching neither a Prop
        // nor the three named constants are silently ignored.
        if (prop instanceof IPropertySet.Prop)
        {
            set((IPropertySet.Prop<T>)prop, value);
            return;
        }
        
        if (prop == NAME)
        {
            setName((String)value);
        }
        else if (prop == MerlinData.VISIBILITY)
        {
            setVisible((Boolean)value);
        }
        else if (prop == MerlinData.ENABLED)
        {
            setEnabled((Boolean)value);
        }
    }
    
    
    @Override
    public Object getProperty(final Object prop)
    {
        // Named constants are checked before the generic Prop case. Keys matching neither yield
        // NOT_SUPPORTED rather than null.
        if (prop == NAME)
        {
            return getName();
        }
        else if (prop == MerlinData.VISIBILITY)
        {
            return isVisible();
        }
        else if (prop == MerlinData.ENABLED)
        {
            return isEnabled();
        }
        else if (prop instanceof IPropertySet.Prop)
        {
            return get((IPropertySet.Prop)prop);
        }
        
        return NOT_SUPPORTED;
    }
    
    
    public <T> T get(IPropertySet.Prop<T> prop)
    {
        // Unset keys yield the Prop's default instance itself, so callers must not mutate a
        // returned default.
        return (T)d_data.getOrDefault(prop.key, prop.defVal);
    }
    
    
    public <T> void set(IPropertySet.Prop<T> prop, T value)
    {
        // Every set fires the property's own change event. For PROP_COMPONENT, SELECTION_CHANGED
        // is fired first, and the assert admits null, occupiable components or doors.
        d_data.put(prop.key, value);
        if (prop == PROP_COMPONENT)
        {
            assert(value == null  ||  value instanceof IEgressOccupiable  ||  value instanceof EgressDoor);
            changedEvt(MerlinData.SELECTION_CHANGED);
        }
        changedEvt(prop);
    }
    
    
    public boolean isEnabled()
    {
        return d_enabled;
    }
    
    
    public void setEnabled(boolean enabled)
    {
        // Fires only on an actual change. VISIBILITY is included because isVisible also depends on
        // the enabled flag.
        if (enabled != d_enabled)
        {
            d_enabled = enabled;
            changedEvt(MerlinData.VISIBILITY, MerlinData.ENABLED, EventChannel.EVT_GENERAL);
        }
    }
    
    
    @Override
    public void setVisible(final boolean visible)
    {
        // Unlike setEnabled, this always fires VISIBILITY, even when the value is unchanged.
        d_visible = visible;
        changedEvt(MerlinData.VISIBILITY);
    }
    
    
    @Override
    public boolean isVisible()
    {
        return d_visible && d_enabled;
    }
    
    
    @Override
    public DisplayGeom getDisplayGeom(IDisplayProps props)
    {
        // REGION draws a wireframe box plus translucent faces; a component source has nothing of
        // its own to draw.
        switch (type)
        {
            case REGION:
                PropsBuilder gprops = new PropsBuilder();
                
                // region area
                gprops.add(new IPrimProps.Edge(Color.BLACK, 2, IPrimProps.DEF_STIPPLE, 0));
                // Twelve identical dashed black edge styles followed by six translucent green face
                // styles, matching the twelve segments and six faces of a box.
                gprops.add(new IPrimProps.Edge(Color.BLACK, 2, IPrimProps.DEF_STIPPLE, 0));
                gprops.add(new IPrimProps.Edge(Color.BLACK, 2, IPrimProps.DEF_STIPPLE, 0));
                gprops.add(new IPrimProps.Edge(Color.BLACK, 2, IPrimProps.DEF_STIPPLE, 0));
                gprops.add(new IPrimProps.Edge(Color.BLACK, 2, IPrimProps.DEF_STIPPLE, 0));
                gprops.add(new IPrimProps.Edge(Color.BLACK, 2, IPrimProps.DEF_STIPPLE, 0));
                gprops.add(new IPrimProps.Edge(Color.BLACK, 2, IPrimProps.DEF_STIPPLE, 0));
                gprops.add(new IPrimProps.Edge(Color.BLACK, 2, IPrimProps.DEF_STIPPLE, 0));
                gprops.add(new IPrimProps.Edge(Color.BLACK, 2, IPrimProps.DEF_STIPPLE, 0));
                gprops.add(new IPrimProps.Edge(Color.BLACK, 2, IPrimProps.DEF_STIPPLE, 0));
                gprops.add(new IPrimProps.Edge(Color.BLACK, 2, IPrimProps.DEF_STIPPLE, 0));
                gprops.add(new IPrimProps.Edge(Color.BLACK, 2, IPrimProps.DEF_STIPPLE, 0));
                final Color translucentGreen = new Color(0, 255, 0, 120);
                gprops.add(new IPrimProps.Face(translucentGreen, null, 0));
                gprops.add(new IPrimProps.Face(translucentGreen, null, 0));
                gprops.add(new IPrimProps.Face(translucentGreen, null, 0));
                gprops.add(new IPrimProps.Face(translucentGreen, null, 0));
                gprops.add(new IPrimProps.Face(translucentGreen, null, 0));
                gprops.add(new IPrimProps.Face(translucentGreen, null, 0));
                
                
                final AABoxGeom geom = getRegionAreaGeom();
                final Point3d min = geom.min;
                final Point3d max = geom.max;
                // The box corners: p1 to p4 lie on the min-z face, counter-clockwise from min, and
                // p5 to p8 are the same corners at max z. Segments then run bottom ring, vertical
                // posts and top ring, for twelve edges.
                final Point3d p1 = geom.min;
                final Point3d p2 = new Point3d(max.x, min.y, min.z);
                final Point3d p3 = new Point3d(max.x, max.y, min.z);
                final Point3d p4 = new Point3d(min.x, max.y, min.z);
                final Point3d p5 = new Point3d(min.x, min.y, max.z);
                final Point3d p6 = new Point3d(max.x, min.y, max.z);
                final Point3d p7 = geom.max;
                final Point3d p8 = new Point3d(min.x, max.y, max.z);
    
                final List<LineSeg> lss = new ArrayList<LineSeg>();
                lss.add(new LineSeg(p1, p2));
                lss.add(new LineSeg(p2, p3));
                lss.add(new LineSeg(p3, p4));
                lss.add(new LineSeg(p4, p1));

                lss.add(new LineSeg(p1, p5));
                lss.add(new LineSeg(p2, p6));
                lss.add(new LineSeg(p3, p7));
                lss.add(new LineSeg(p4, p8));

                lss.add(new LineSeg(p5, p6));
                lss.add(new LineSeg(p6, p7));
                lss.add(new LineSeg(p7, p8));
                lss.add(new LineSeg(p8, p5));
                
                
                final List<IGeom> geoms = new ArrayList<IGeom>();
                geoms.addAll(lss);
                // The solid box goes last, after the twelve segments, inside one grouped geometry.
                geoms.add(geom);
                final IGeom result = GeomUtil.group(geoms);
                return new DisplayGeom(GeomNodeUtil.newNode(result), gprops);
            case EGRESS_COMPONENT:
                return DisplayGeom.EMPTY;
            default:
                assert(false);
                return null;
        }
    }
    
    
    @Override
    public void setGeom(final IGeomNode node)
    {
        // Only a flattened axis-aligned box is accepted; any other shape is ignored without an
        // event. The type is not changed, so this updates the region even while the source is a
        // component source.
        final IGeom geom = node.flatten().getLocalGeom();
        if (! (geom instanceof AABoxGeom))
        {
            return;
        }
        
        final Point3d min = ((AABoxGeom)geom).min;
        final Point3d max = ((AABoxGeom)geom).max;
        d_box = new AABox(min, max);
        changedEvt();
    }
    
    
    @Override
    public IGeomNode getGeom()
    {
        switch (type)
        {
            case REGION:
                return GeomNodeUtil.newNode(getRegionAreaGeom());
            case EGRESS_COMPONENT:
                // An unset component gives the empty display node rather than null. Otherwise the
                // component's own geometry is returned.
                if (Objects.equals(get(PROP_COMPONENT), null))
                {
                    return DisplayGeom.EMPTY.node;
                }
                return getComponent().getGeom();
            default:
                assert(false);
                return null;
        }
    }
    
    
    private AABoxGeom getRegionAreaGeom()
    {
        // A new geometry is built from d_box on each call, and it is only reached from REGION
        // branches, where d_box is set.
        return new AABoxGeom(d_box);
    }
    
    
    private static Function1dProp newFlowrateProp(String name, String desc, String longDesc, IFunction1d defVal)
    {
        // Registers a single predefined generator, "Step Function", which opens the step dialog
        // relative to the component it is given.
        Function<Component, IFunction1d> f = comp -> newStepFunctionDialog(comp);
        Function1dProp.PredefFunction[] predefs = {new Function1dProp.PredefFunction(Intl.intl("Step Function"), Intl.intl("Step Function"), f)};
        int persPerSecType = UnitSystem.getType(Unit.ONE.alternate("pers").divide(SI.SECOND));
        // Two variables: time (unit type 1) and flow rate in pers/s. Each is bounded below by
        // zero, with the inclusive flag set.
        return new Function1dProp(name, defVal, desc, longDesc, Intl.intl("Flow Rate by Time"),
                                  new Function1dProp.Var(Intl.intl("Time"), 1, UnitDoubleVR.above(SIUS.newud(0.0, 1), true)),
                                  new Function1dProp.Var(Intl.intl("Flow Rate"), persPerSecType, UnitDoubleVR.above(SIUS.newud(0.0, persPerSecType), true)),
                                  new UnitDouble[] {SIUS.newud(0.0, 1), SIUS.newud(0.0, 9), null, null}, predefs);
    }
    
    
    
    
    
    
    
    
    /**
     * Group container for occupant sources; newGroup returns the same type, so nested groups also
     * hold sources.
     */
    public static class OccSourceComp extends Composite<OccSourceObj>
    {
        static final long serialVersionUID = 1834487306479339241L;
        public OccSourceComp()
        {
            this(Intl.intl("Occupant Sources"));
        }
        public OccSourceComp(String name){super(name);}
        @Override
        public Composite<?> newGroup(String name)
        {
            return new OccSourceComp(name);
        }
        @Override
        public String getNewGroupName()
        {
            return Intl.intl("Occupant Source Group");
        }
    }
    
    
    
    
    
    /** Gets the widest shape of all OccProfiles associated with this OccSource. */
    public UnitDouble getMaxWidth()
    {
        // Stays null when the profile urn has no entries, so callers get null for a source without
        // profiles. For example, widths 0.5 m and 0.6 m return 0.6 m.
        UnitDouble maxWidth = null;
        final IUrn<OccProfile> propUrn = get(OccSourceObj.PROP_PROFILE_DIST);
        for (final OccProfile prof : propUrn.getWeights().keySet())
        {
            final OccProfile.OccShape shape = prof.getProperty(OccProfile.PROP_SHAPE);
            final UnitDouble shapeWidth = shape.getWidth();
            if (maxWidth == null  ||  shapeWidth.compareTo(maxWidth) > 0)
            {
                maxWidth = shapeWidth;
            }
        }
        
        return maxWidth;
    }
    
    
    
    
    private static IFunction1d newStepFunctionDialog(Component comp)
    {
        // A null component or a dialog not closed with result 1 gives null, meaning no function
        // was created.
        if (comp == null) {return null;}
        final Window parent = SwingUtilities.getWindowAncestor(comp);
        final FlowrateStepFunctionDialog dlg = new FlowrateStepFunctionDialog(parent, Intl.intl("Create Step Function"), 9);
        IFunction1d function = null;
        if (dlg.doModal() == 1)
        {
            dlg.validateData(true, false);
            function = dlg.createStepFunction();
        }
        return function;
    }
    
    
    
    
    private static class FlowrateStepFunctionDialog extends guiDialog
    {
        private MerlinUDF flowrateField;
        private MerlinUDF delayField;
        private MerlinUDF onField;
        private MerlinUDF offField;
        private guiIntField countField;
        
        @SuppressWarnings({"unchecked", "rawtypes"})
        public FlowrateStepFunctionDialog(Window parent, String name, int options)
        {
            super(parent, name, options);
            
            final guiPanel panel = new guiPanel();
            final GridBagHelper gb = new GridBagHelper(panel);
            
            // Defaults are a 1 pers/s flow, 0 s delay, 10 s on, 20 s off and 10 cycles. On time
            // and cycle count use the exclusive-zero bound, delay, off time and flow rate the
            // inclusive one.
            flowrateField = new MerlinUDF(1.0, DoubleVR.above(0, true), OccSourceObj.FLOWRATE_UNIT);
            onField = new MerlinUDF(10.0, DoubleVR.above(0, false), SI.SECOND);
            delayField = new MerlinUDF(0.0, DoubleVR.above(0, true), SI.SECOND);
            offField = new MerlinUDF(20.0, DoubleVR.above(0, true), SI.SECOND);
            countField = new guiIntField(10, IntVR.above(0, false));
            
            gb.addRow(new Object[] {Intl.intl("Flow Rate:"), flowrateField});
            gb.addRow(new Object[] {Intl.intl("Initial Delay:"), delayField});
            gb.addRow(new Object[] {Intl.intl("On Duration:"), onField});
            gb.addRow(new Object[] {Intl.intl("Off Duration:"), offField});
            gb.addRow(new Object[] {Intl.intl("Number of Cycles:"), countField});
            
            gb.finalizeRows();
            setDialogComponent(panel);
        }
        
        
        /**
         * Adds no checks beyond the base dialog's validation.
         */
        @Override
        public boolean validateData(boolean showWarn, boolean allowModify)
        {
            if (! super.validateData(showWarn, allowModify))
            {
                return false;
            }
            
            return true;
        }
        
        
        public IFunction1d createStepFunction()
        {
            final double initialDelay = ((UnitDouble)delayField.getValue()).get(SI.SECOND);
            final double onDuration = ((UnitDouble)onField.getValue()).get(SI.SECOND);
            final double offDuration = ((UnitDouble)offField.getValue()).get(SI.SECOND);
            final double periodLength = onDuration + offDuration;
            final int numberOfPeriods = (Integer)countField.getValue();
            
            final UnitDouble flowrate = (UnitDouble)flowrateField.getValue();
            final UnitDouble zeroFlowrate = new UnitDouble(0.0, OccSourceObj.FLOWRATE_UNIT);
            final List<PiecewiseFunction1d.Entry> points = new ArrayList<PiecewiseFunction1d.Entry>();
            // Each level ends rampSize before the next boundary, so every step changes over at
            // most 1 ms. Short on times shrink this to a tenth of the on duration.
            final double rampSize = Math.min(0.001, onDuration / 10);
            
            final BiConsumer<Double, UnitDouble> add = (Double t1, UnitDouble fr) -> points.add(new PiecewiseFunction1d.Entry(new UnitDouble(t1, SI.SECOND), fr));
            // Emits a level from t to t+duration-rampSize and returns t+duration. The start point
            // is skipped at t=0, and a zero duration adds no ramp gap.
            final TriFunction<Double, UnitDouble, Double, Double> hcycle = (t, fr, duration) -> {
                if (t != 0.0) {add.accept(t, fr);}
                t += duration;
                if (duration != 0.0)
                {
                    t -= rampSize;
                }
                add.accept(t, fr);
                return t + rampSize;
            };
            final BiFunction<Double, Double, Double> on = (t1, duration) -> hcycle.apply(t1, flowrate, duration);
            final BiFunction<Double, Double, Double> off = (t1, duration) -> hcycle.apply(t1, zeroFlowrate, duration);
            
            
            double t = 0.0;
            if (initialDelay > 0)
            {
                // A leading zero-flow span; its returned time is only used by the continuous
                // branch, because the loop recomputes t.
                t = off.apply(0.0, initialDelay);
            }
            
            // Off duration zero makes the period equal the on duration, so all cycles merge into
            // one on span. For example, on 10 s, 3 cycles and no delay give points (29.999, fr)
            // and then (30, 0).
            if (theUtil.eq(onDuration, periodLength, 0.0))
            {
                t = on.apply(t, numberOfPeriods * onDuration);
            }
            else
            {
                int perNum;
                for (perNum = 0;  perNum < numberOfPeriods - 1;  perNum++)
                {
                    // Each cycle start is recomputed from delay + perNum*period instead of carried
                    // forward, so ramp offsets never accumulate. With the defaults, cycle 1 gives
                    // (30, fr), (39.999, fr), (40, 0) and (59.999, 0).
                    t = initialDelay + perNum * periodLength;
                    t = on.apply(t, onDuration);
                    t = off.apply(t, offDuration);
                }
                // The last cycle gets only its on span; the closing zero point then ends it. With
                // the defaults, that yields (270, fr), (279.999, fr) and (280, 0).
                t = initialDelay + (numberOfPeriods - 1) * periodLength;
                t = on.apply(t, onDuration);
            }
            
            add.accept(t, zeroFlowrate);
            return new PiecewiseFunction1d(theUtil.toArray(points, PiecewiseFunction1d.Entry.class));
        }
    }
    
    
    
    
    
    /**
     * REGION uses d_box, EGRESS_COMPONENT uses PROP_COMPONENT.
     */
    public enum OccSourceType {REGION, EGRESS_COMPONENT}
    
    
    public IEgressComp getComponent()
    {
        return get(PROP_COMPONENT);
    }
    
    
    public OccSourceType getType()
    {
        return type;
    }
    
    
    public Set<OccProfile> getAllProfiles()
    {
        // Collects the distinct urn entries into an insertion-ordered set; the two methods below
        // do the same for behaviors and group templates.
        return get(PROP_PROFILE_DIST).getUnique(LinkedHashSet.class);
    }
    
    
    public Set<Behavior> getAllBehaviors()
    {
        return get(PROP_BEHAVIOR_DIST).getUnique(LinkedHashSet.class);
    }
    
    
    public Set<OccGroupTypeObj> getAllGroupTemplates()
    {
        return get(PROP_GROUP_TEMPLATE_DIST).getUnique(LinkedHashSet.class);
    }
    
    
    public static void removeOccGroupTemplatesReferences(MerlinData md, Collection<OccGroupTypeObj> groupTemplatesToDel)
    {
        for (OccSourceObj source : md.occSources.flatten(OccSourceObj.class))
        {
            IUrn<OccGroupTypeObj> groupTemplateDist = source.get(OccSourceObj.PROP_GROUP_TEMPLATE_DIST);
            if (groupTemplateDist != null)
            {
                // An identity set, so templates are matched to the weight map's keys by reference
                // once selected. Selection uses the contains rule of the caller's collection.
                Set<OccGroupTypeObj> toRemove = new LinkedIdentityHashSet<OccGroupTypeObj>();
                Map<OccGroupTypeObj, Double> weights = groupTemplateDist.getWeights();
                for (OccGroupTypeObj obj : weights.keySet())
                {
                    if (groupTemplatesToDel.contains(obj))
                    {
                        toRemove.add(obj);
                    }
                }
                
                if (! toRemove.isEmpty())
                {
                    // The undo entry is recorded before the property changes, so it captures the
                    // old distribution. Sources with no match get neither an undo entry nor an
                    // event.
                    Undo.insertUndoEntry_propRestore(md, Collections.singleton(source), OccSourceObj.PROP_GROUP_TEMPLATE_DIST);
                    Map<OccGroupTypeObj, Double> newWeights = new LinkedIdentityHashMap<OccGroupTypeObj, Double>(weights);
                    for (OccGroupTypeObj obj : toRemove)
                    {
                        newWeights.remove(obj);
                    }
                    // A new urn is built from an identity-keyed copy of the weights minus the
                    // deleted templates. setProperty routes it through set, which fires the change
                    // event.
                    source.setProperty(OccSourceObj.PROP_GROUP_TEMPLATE_DIST, UrnUtil.newUrn(newWeights));
                }
            }
        }
    }
}
