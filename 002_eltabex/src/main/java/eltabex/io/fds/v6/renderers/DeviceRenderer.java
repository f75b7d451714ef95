/*
 * Turns device objects, device models and grids into FDS input records: DEVC records for devices,
 * CTRL records for simulation-control devices and for controls built on the fly, shared PROP
 * records, and the RAMP and TABLE data that spray models need. The collection-level render first
 * indexes aspirator sampler lines and builds dry-pipe controls. The per-object render then
 * dispatches on the concrete type, and each device queues its records through addDevice or the
 * aspirator lists. Ramps, tables, PROP records and added controls build up in fields while this
 * runs. doneRendering writes them all out in a fixed order at the end.
 */
package eltabex.io.fds.v6.renderers;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Deque;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;

import javax.vecmath.Vector3d;

import org.jscience.physics.units.NonSI;
import org.jscience.physics.units.SI;
import org.jscience.physics.units.Unit;

import eltabex.Intl;
import eltabex.domain.CustomFDSProps;
import eltabex.domain.ExSpecList;
import eltabex.domain.Grid;
import eltabex.domain.ICustomFDSPropsContainer;
import eltabex.domain.INamed;
import eltabex.domain.IPyroObject;
import eltabex.domain.controls.AndOp;
import eltabex.domain.controls.IControl;
import eltabex.domain.controls.LatchCtrl;
import eltabex.domain.controls.NotOp;
import eltabex.domain.controls.OrOp;
import eltabex.domain.controls.TimeDelayCtrl;
import eltabex.domain.dependencies.DepSnapshot;
import eltabex.domain.devices.AlarmInfo;
import eltabex.domain.devices.IBeamDevice;
import eltabex.domain.devices.IDevice;
import eltabex.domain.devices.IDeviceModel;
import eltabex.domain.devices.IFreezable;
import eltabex.domain.devices.TripFlags;
import eltabex.domain.devices.aspiration.Aspirator;
import eltabex.domain.devices.aspiration.AspiratorSampler;
import eltabex.domain.devices.detectors.HeatDetector;
import eltabex.domain.devices.detectors.HeatLinkModel;
import eltabex.domain.devices.detectors.IDetector;
import eltabex.domain.devices.detectors.SmokeDetector;
import eltabex.domain.devices.detectors.SmokeLinkModel;
import eltabex.domain.devices.detectors.SprinklerLink;
import eltabex.domain.devices.detectors.SprinklerLinkModel;
import eltabex.domain.devices.detectors.Timer;
import eltabex.domain.devices.hvac.HvacDevice;
import eltabex.domain.devices.measurers.AABoxMeasurer;
import eltabex.domain.devices.measurers.Clock;
import eltabex.domain.devices.measurers.FlowMeasurer;
import eltabex.domain.devices.measurers.GasPointMeasurer;
import eltabex.domain.devices.measurers.GaugeHeatFluxMeasurer;
import eltabex.domain.devices.measurers.InnerTempMeasurer;
import eltabex.domain.devices.measurers.LayerMeasurer;
import eltabex.domain.devices.measurers.MeasureOutInfo;
import eltabex.domain.devices.measurers.PathObscurationMeasurer;
import eltabex.domain.devices.measurers.PressureCoeffMeasurer;
import eltabex.domain.devices.measurers.SolidDensityMeasurer;
import eltabex.domain.devices.measurers.SolidPointMeasurer;
import eltabex.domain.devices.measurers.Thermocouple;
import eltabex.domain.devices.simctrl.ISimCtrlDevice;
import eltabex.domain.devices.simctrl.KillDevice;
import eltabex.domain.devices.simctrl.RestartFileDevc;
import eltabex.domain.devices.sprayers.DryPipe;
import eltabex.domain.devices.sprayers.ISprayer;
import eltabex.domain.devices.sprayers.Nozzle;
import eltabex.domain.devices.sprayers.SprayModel;
import eltabex.domain.devices.sprayers.Sprinkler;
import eltabex.domain.geom.AttachedPointLoc;
import eltabex.domain.geom.FreePointLoc;
import eltabex.domain.quantity.IQuantity;
import eltabex.domain.quantity.ObjectQuantity;
import eltabex.domain.quantity.Quantity;
import eltabex.domain.quantity.QuantityType;
import eltabex.domain.ramp.Ramp;
import eltabex.domain.signals.IInPin;
import eltabex.domain.signals.IOutPin;
import eltabex.geom.Geometry;
import eltabex.io.fds.FDSArray;
import eltabex.io.fds.FDSRecord;
import eltabex.io.fds.FDSRenderRecord;
import eltabex.io.fds.IFDSRecordRenderer;
import eltabex.io.fds.v6.FDS6Const;
import eltabex.io.fds.v6.QuantityMap;
import eltabex.io.fds.v6.common.GeomUtil;
import eltabex.unitsystem.SIUS;

import melvotra.geometry.objs.AARectangle;
import melvotra.geometry.objs.IGeom;
import melvotra.geometry.objs.Point;
import melvotra.units.UnitDouble;
import melvotra.units.UnitPoint3D;
import melvotra.util.LinkedIdentityHashMap;
import melvotra.util.Pair;
import melvotra.util.theUtil;

/**
 * Keeps its state in fields while the objects are rendered and writes most of it only in
 * doneRendering, so each record is emitted once everything that refers to it is known.
 */
public class DeviceRenderer extends AFDS6UniqueRenderer
{
    private final ControlRenderer d_ctrlRenderer; 
    private final PinConnectionRenderer d_pinConnections;
    private final QuantityMap d_quantityMap;
    
    /**
     * Shared PROP records keyed by the model objects plus the custom PROP properties that produced
     * them. Insertion order is kept, so PROPs are written in the order they were first requested.
     */
    private final Map<PropHasher,FDSRenderRecord> d_propMap;
    /**
     * Reverse of d_propMap, keyed by record identity, so renderPropRef can find and drop the key
     * of a PROP record that ended up holding nothing but its ID.
     */
    private final Map<FDSRenderRecord,PropHasher> d_revPropMap;
    /**
     * Queued DEVC records, each paired with the object it is attributed to. For parts nested
     * inside a pre-action sprinkler, that object is the sprinkler rather than the generated part.
     */
    private final List<Pair<IPyroObject, FDSRenderRecord>> d_devices;
    /**
     * Aspirator sampler and aspirator records are kept apart from d_devices because doneRendering
     * writes samplers first, then aspirators, then all other devices.
     */
    private final List<Pair<IPyroObject, FDSRenderRecord>> d_aspSamplers;
    private final List<Pair<IPyroObject, FDSRenderRecord>> d_asps;
    /**
     * Maps each sampler to every aspirator line that draws from it. The render pass over all
     * objects fills it before any sampler is rendered.
     */
    private final Map<AspiratorSampler, List<ReverseSamplerLine>> d_aspSampAspMap;
    
    /**
     * Ramps and tables are collected here by generated ID while spray models render, and are
     * written in doneRendering after the PROP records.
     */
    private final Map<String,Ramp> d_ramps;
    private final Map<String,List<List<Double>>> d_tables; //table id -> table data
    
    /**
     * One control chain per dry pipe, built at the start of render so every pre-action sprinkler
     * on the same pipe connects into the same OR input.
     */
    private final Map<DryPipe,DryPipeCtrl> d_dryPipeCtrlMap;
    /**
     * Controls created by this renderer (dry-pipe OR and delay, latches, inverters, AND gates).
     * They are handed to the control renderer in doneRendering.
     */
    private final List<IControl> d_addedControls;
    
    /**
     * Grids seen so far. Clocks and timers use the first one's minimum corner as their location,
     * so they only get that corner if a grid was rendered before them.
     */
    private final List<Grid> d_grids;
    
    /**
     * Stack of enclosing devices. While it is non-empty, addDevice attributes records to its first
     * (outermost) entry.
     */
    private final Deque<IDevice> d_devcStack;
    
    public DeviceRenderer(
            FDSNameMap nameMap,
            PinConnectionRenderer pinConns, 
            QuantityMap quantityMap,
            ControlRenderer ctrlRenderer)
    {
        super(nameMap);
        d_pinConnections = pinConns;
        d_ctrlRenderer = ctrlRenderer;
        d_propMap = new LinkedHashMap<>();
        d_revPropMap = new LinkedIdentityHashMap<>();
        d_quantityMap = quantityMap;
        d_devices = new ArrayList<>();
        d_aspSamplers = new ArrayList<>();
        d_asps = new ArrayList<>();
        d_aspSampAspMap = new IdentityHashMap<>();
        d_ramps = new LinkedHashMap<>();
        d_tables = new LinkedHashMap<>();
        d_dryPipeCtrlMap = new IdentityHashMap<>();
        d_addedControls = new ArrayList<>();
        d_grids = new ArrayList<>();
        d_devcStack = new ArrayDeque<>();
    }
    
    /**
     * Registers devices, device models and grids as the object kinds this renderer handles.
     */
    @Override
    public void getPyroTypes(Set<Class<? extends IPyroObject>> types)
    {
        types.add(IDevice.class);
        types.add(IDeviceModel.class);
        types.add(Grid.class);
    }
    
    /**
     * Links a sampler back to one aspirator and the line through which that aspirator draws from
     * it.
     */
    private static class ReverseSamplerLine
    {
        public final Aspirator d_aspirator;
        public final Aspirator.SamplerLine d_line;
        
        public ReverseSamplerLine(Aspirator asp, Aspirator.SamplerLine line)
        {
            d_line = line;
            d_aspirator = asp;
        }
    }
    
    /**
     * Explicitly requested objects are always rendered. When not requested, a device model is not
     * pulled in as a dependency, because a device renders the model it uses itself. Any other
     * (device) object is.
     */
    @Override
    public boolean markDependency(
            DepSnapshot deps, 
            IPyroObject obj, 
            boolean renderExplicit)
    {
        if (renderExplicit)
        {
            return true;
        }
        else if (obj instanceof IDeviceModel)
        {
            return false;
        }
        else //device
        {
            return true;
        }
    }
    
    @Override
    public boolean render(IFDSRecordRenderer props, Collection<? extends IPyroObject> objs)
    {        
        // The aspirator pass must run before the sampler pass: renderAspiratorSampler reads
        // d_aspSampAspMap to fill in DEVC_ID, FLOWRATE and DELAY.
        for (Aspirator asp : theUtil.filter(objs, Aspirator.class))
        {
            for (Aspirator.SamplerLine line : asp.getSamplerLines())
            {
                // One sampler can feed several aspirators, so each sampler collects a list of
                // reverse lines, one per line that references it.
                List<ReverseSamplerLine> asps = d_aspSampAspMap.get(line.d_sampler);
                if (asps == null)
                {
                    asps = new ArrayList<>();
                    d_aspSampAspMap.put(line.d_sampler, asps);
                }
                asps.add(new ReverseSamplerLine(asp, line));
            }
            
            renderAspirator(asp);
        }
        
        for (AspiratorSampler aspSamp : theUtil.filter(objs, AspiratorSampler.class))
        {
            renderAspiratorSampler(aspSamp);
        }
        
        // Dry-pipe controls must exist before any pre-action sprinkler is rendered, because
        // renderSprinklerPreAct looks up its pipe in d_dryPipeCtrlMap and connects to it.
        for (DryPipe pipe : theUtil.filter(objs, DryPipe.class))
        {
            d_dryPipeCtrlMap.put(pipe, new DryPipeCtrl(pipe));
        }
        
        // Reports output when the base pass does, or when aspirator or sampler records were queued
        // here, since those are not produced by the base pass.
        return super.render(props, objs) || 
                !d_asps.isEmpty() ||
                !d_aspSamplers.isEmpty();
    }
    
    /**
     * Writes out everything collected during rendering. Added controls and PROP records come
     * before ramps and tables, which come before the device records that reference them by ID.
     */
    @Override
    protected void doneRendering(IFDSRecordRenderer props)
    {
        //render controls that were added by devices
        d_ctrlRenderer.render(props, d_addedControls);
        
        //render the shared PROP records
        props.props().pushProps();
        for (FDSRenderRecord rec : d_propMap.values())
        {
            // A PROP with more than three properties is written across several lines. The props
            // state is pushed and popped so this setting does not leak into later records.
            props.props().setRenderMultiLine(rec.getProperties().size() > 3);
            props.render(rec, null);
        }
        props.props().popProps();
        
        if (!d_ramps.isEmpty())
        {
            RampRenderer.render(props, d_ramps, d_pinConnections);
        }

        if (!d_tables.isEmpty())
        {
            TableRenderer.render(props, d_tables);
        }
        
        // A freezable device's record is not rendered here. It is given to the pin-connection
        // renderer with its freeze pin, with NO_UPDATE_CTRL_ID and NO_UPDATE_DEVC_ID as the fields
        // that receive the input's ID.
        Consumer<Pair<IPyroObject, FDSRenderRecord>> renderEntry = entry -> {
            if (entry.v1 instanceof IFreezable)
            {
                d_pinConnections.markForInputRetrieval(
                        ((IFreezable)entry.v1).getFreezePin(), 
                        entry.v2,
                        "NO_UPDATE_CTRL_ID", 
                        "NO_UPDATE_DEVC_ID");
            }
            else
            {
                props.render(entry.v2, entry.v1);
            }
        };
        
        // Samplers are written before aspirators, and aspirators before all other devices.
        d_aspSamplers.forEach(renderEntry);
        d_asps.forEach(renderEntry);
        d_devices.forEach(renderEntry);        
    }
    
    /**
     * Dispatches one object by concrete type to the matching render method. Grids are only
     * recorded for later location lookups. Device models are rendered as standalone PROPs with no
     * owning device. Each device branch queues its records itself. Unhandled subtypes fall into an
     * else branch that returns false, as do the handled ones.
     */
    @Override
    protected boolean render(IFDSRecordRenderer props, IPyroObject o)
    {
        if (o instanceof Grid)
        {
            d_grids.add((Grid)o);
            return false;
        }
        if (o instanceof IDeviceModel)
        {
            //render internal device models -- external models are
            //rendered by device's render method
            if (o instanceof SmokeLinkModel)
            {
                renderSmokeLinkModel(null, (SmokeLinkModel)o);
            }
            else if (o instanceof SprinklerLinkModel)
            {
                renderSprinklerLinkModel(null, (SprinklerLinkModel)o);
            }
            else if (o instanceof HeatLinkModel)
            {
                renderHeatLinkModel(null, (HeatLinkModel)o);
            }
            else if (o instanceof SprayModel)
            {
                renderSprayModel(null, (SprayModel)o);
            }
            return true; //only rendered if in object list -- do not check dependencies
        }
        
        // Anything that is not a grid or a model is taken to be a device; the cast fails for any
        // other type.
        IDevice obj = (IDevice)o;

        if (obj instanceof LayerMeasurer)
        {
            renderLayerMsr((LayerMeasurer)obj);
        }
        else if (obj instanceof ISimCtrlDevice)
        {
            // A simulation-control device becomes a CTRL record, not a DEVC. Its ID comes from the
            // name map, and INPUT_ID is filled from whatever drives its input pin.
            FDSRenderRecord rec = FDS6Const.newRenderRecord("CTRL");
            String id = getNameMap().mapToName("CTRL", obj);
            rec.setValue("ID", id);
            
            rec.setValue("LATCH", false, false);
            d_pinConnections.markForInputRetrieval(
                    ((ISimCtrlDevice)obj).getInputPin(), 
                    rec, 
                    "INPUT_ID", 
                    "INPUT_ID");
            
            // Custom props are rendered before FUNCTION_TYPE is set. This record is not queued
            // with addDevice, so nothing else renders them.
            renderCustomFDSProps(rec, obj);
            
            if (obj instanceof KillDevice)
            {
                renderKillDevice(rec, (KillDevice)obj);
            }
            else if (obj instanceof RestartFileDevc)
            {
                renderRestartFileDevice(rec, (RestartFileDevc)obj);
            }
            else
            {
                return false;
            }
        }
        else if (obj instanceof ISprayer)
        {
            if (obj instanceof Nozzle)
            {
                renderNozzle(d_ramps, d_tables, (Nozzle)obj);
            }
            else if (obj instanceof Sprinkler)
            {
                renderSprinkler(d_ramps, d_tables, (Sprinkler)obj);
            }
            else
            {
                return false;
            }
        }
        else if (obj instanceof IDetector)
        {
            if (obj instanceof SprinklerLink)
            {
                renderSprinklerLink(d_ramps, d_tables, (SprinklerLink)obj);
            }
            else if (obj instanceof HeatDetector)
            {
                renderHeatDetector(d_ramps, d_tables, (HeatDetector)obj);
            }
            else if (obj instanceof SmokeDetector)
            {
                renderSmokeDetector(d_ramps, d_tables, (SmokeDetector)obj);
            }
            else if (obj instanceof Timer)
            {
                renderTimer((Timer)obj);
            }
            else
            {
                return false;
            }
        }
        else if (obj instanceof GasPointMeasurer && !(obj instanceof AspiratorSampler))
        {
            if (obj instanceof Clock)
            {
                renderClock((Clock)obj);
            }
            else if (obj instanceof Thermocouple)
            {
                renderThemocouple((Thermocouple)obj);
            }
            else
            {
                renderGasPointMeasurer((GasPointMeasurer)obj);
            }
        }
        else if (obj instanceof SolidPointMeasurer)
        {
            if (obj instanceof PressureCoeffMeasurer)
            {
                renderPressCoeffMsr((PressureCoeffMeasurer)obj);
            }
            else if (obj instanceof InnerTempMeasurer)
            {
                renderInnerTempMsr((InnerTempMeasurer)obj);
            }
            else if (obj instanceof GaugeHeatFluxMeasurer)
            {
                renderGaugeHeatFluxMsr((GaugeHeatFluxMeasurer)obj);
            }
            else if (obj instanceof SolidDensityMeasurer)
            {
                renderSolidDensityMsr((SolidDensityMeasurer)obj);
            }
            else
            {
                // A plain solid point measurer has no PROP and no extra values, only quantity,
                // attached location and alarm.
                SolidPointMeasurer msr = (SolidPointMeasurer)obj;
                FDSRenderRecord rec = newDevcRecord(msr.getOutputPins());
                renderSolidPointMeasurer(rec, (SolidPointMeasurer)obj);
                addDevice(msr, rec);
            }
        }
        else if (obj instanceof PathObscurationMeasurer)
        {
            renderPathObscurationMsr((PathObscurationMeasurer)obj);
        }
        else if (obj instanceof FlowMeasurer)
        {
            renderFlowMeasurer((FlowMeasurer)obj);
        }
        else if (obj instanceof AABoxMeasurer)
        {
            renderAABoxMeasurer((AABoxMeasurer)obj);
        }
        else if (obj instanceof HvacDevice)
        {
            renderHvacDevice((HvacDevice)obj);
        }
        else
        {
            return false;
        }
        
        return false;
    }
    
    /**
     * Creates a DEVC record whose ID comes from the pin-connection renderer for the given output
     * pins.
     */
    private FDSRenderRecord newDevcRecord(Collection<? extends IOutPin> pins)
    {
        return newDevcRecord(pins, false);
    }
    
    private FDSRenderRecord newDevcRecord(
            Collection<? extends IOutPin> pins, 
            boolean forcePinNames)
    {
        return d_pinConnections.generateRecord(
                "DEVC", 
                "ID", 
                pins.toArray(new IOutPin[pins.size()]))
                    .v1;
    }
    
    /**
     * Single-pin variant. Returns null when the boolean in the pair returned by generateRecord is
     * false, and callers then skip the device.
     */
    private FDSRenderRecord newDevcRecord(IOutPin pin)
    {
        Pair<FDSRenderRecord, Boolean> result = d_pinConnections.generateRecord(
                "DEVC", 
                "ID", 
                new IOutPin[] { pin });
        
        return result.v2 ? result.v1 : null;
    }
    
    /**
     * Builds a DEVC record whose ID is generated from the device name, with no pin wiring; used
     * for HVAC devices.
     */
    private FDSRenderRecord newDevcRecord(IDevice devc)
    {
        FDSRenderRecord rec = FDS6Const.newRenderRecord("DEVC");
        String id = getNameMap().generateName("DEVC", devc.getName());
        rec.setValue("ID", id);
        return rec;
    }
    
    /**
     * Delegates to the quantity map, naming the record fields that receive the quantity and its
     * part, species, material, duct or node reference.
     */
    private void renderQuantity(FDSRenderRecord rec, IQuantity m)
    {
        d_quantityMap.renderQuantity(
                rec, 
                "QUANTITY", 
                "PART_ID", 
                "SPEC_ID", 
                "MATL_ID",
                "DUCT_ID",
                "NODE_ID",
                m);
    }
        
    private void pushNestedDevc(IDevice devc)
    {
        d_devcStack.addLast(devc);
    }
    
    private void popNestedDevc(IDevice devc)
    {
        d_devcStack.removeLast();
    }
    
    /**
     * Renders the object's custom FDS props into the record and queues the record. While a nested
     * device is active, the record is attributed to the outermost one, so doneRendering sees the
     * enclosing sprinkler, not the generated link or nozzle.
     */
    private void addDevice(IPyroObject devc, FDSRenderRecord rec)
    {
        if (devc instanceof ICustomFDSPropsContainer)
        {
            renderCustomFDSProps(rec, (ICustomFDSPropsContainer)devc);            
        }
        
        IPyroObject src = !d_devcStack.isEmpty() ?
                d_devcStack.getFirst() :
                devc;
        d_devices.add(new Pair<>(src, rec));
    }
    
    /**
     * Emits one DEVC per layer value that is enabled, so a measurer with all three enabled yields
     * three records along the same beam.
     */
    private void renderLayerMsr(LayerMeasurer measurer)
    {    
        if (measurer.measureHeight())
            addLayerRec(measurer, Quantity.LAYER_HEIGHT, measurer.getHeightInfo());
        if (measurer.measureLowerTemp())
            addLayerRec(measurer, Quantity.LOWER_TEMPERATURE, measurer.getLowerTempInfo());
        if (measurer.measureUpperTemp())
            addLayerRec(measurer, Quantity.UPPER_TEMPERATURE, measurer.getUpperTempInfo());
    }
    
    /**
     * The alarm setpoint is converted using the unit type of the pin info's pin, not of the
     * quantity.
     */
    private void addLayerRec(IBeamDevice measurer, Quantity msr, MeasureOutInfo pinInfo)
    {
        FDSRenderRecord rec = newDevcRecord(pinInfo.getPins());
        renderQuantity(rec, msr.create());
        renderXB(rec, "XB", measurer.getBeam().getP1(), measurer.getBeam().getP2());
        renderAlarm(rec, pinInfo.getPin().getUnitType(), pinInfo.getAlarmInfo());
        addDevice(measurer, rec);
    }
        
    private void renderPathObscurationMsr(PathObscurationMeasurer measurer)
    {
        FDSRenderRecord rec = newDevcRecord(measurer.getOutputPins());
        renderQuantity(rec, measurer.getQuantity());
        renderXB(rec, "XB", measurer.getBeam().getP1(), measurer.getBeam().getP2());
        renderAlarm(rec, measurer.getQuantity(), measurer.getMsrInfo().getAlarmInfo());
        addDevice(measurer, rec);
    }
    
    /**
     * Gas flow direction is carried on the QUANTITY name. For other flows it is an IOR axis taken
     * from the rectangle's plane. For example, plane 1 with flow direction 1 gives IOR -2, and
     * plane 0 with direction 0 gives IOR 1. A direction or plane outside 0–2 leaves the QUANTITY
     * unchanged and writes no IOR.
     */
    private void renderFlowMeasurer(FlowMeasurer measurer)
    {
        FDSRenderRecord rec = newDevcRecord(measurer.getOutputPins());
        renderQuantity(rec, measurer.getQuantity());
        
        //gas flow direction is given by +/- on QUANTITY, other flows use IOR
        Integer ior = null;
        // The QUANTITY name is read back after renderQuantity has set it, so the sign suffix is
        // added to the mapped FDS name.
        String quantName = rec.getString("QUANTITY");
        
        if (measurer.getQuantity().get().quantityType == QuantityType.GAS)
        {
            switch (measurer.getFlowDir())
            {
            case 0:
                quantName += " +";
                break;
                     
            case 1:
                quantName += " -";
                break;
            }
        }
        else
        {
            AARectangle geom = measurer.getRect();
            
            switch (measurer.getFlowDir())
            {
            case 0:
                switch (geom.d_plane)
                {
                case 0: ior = 1; break;
                case 1: ior = 2; break;
                case 2: ior = 3; break;
                }
                break;
            case 1:
                switch (geom.d_plane)
                {
                case 0: ior = -1; break;
                case 1: ior = -2; break;
                case 2: ior = -3; break;
                }
                break;
            }
        }
        
        // The value is written back even when unchanged, so the QUANTITY field is always the
        // final, possibly suffixed, name.
        rec.setValue("QUANTITY", quantName);
        
        if (ior != null)
            rec.setValue("IOR", ior);
        
        renderAARectangle(rec, "XB", measurer.getRect());
        renderAlarm(rec, measurer.getQuantity(), measurer.getMsrInfo().getAlarmInfo());
        addDevice(measurer, rec);
    }
    
    private void renderAABoxMeasurer(AABoxMeasurer measurer)
    {
        FDSRenderRecord rec = newDevcRecord(measurer.getOutputPins());
        renderQuantity(rec, measurer.getQuantity());
        renderAABox(rec, "XB", measurer.getBox());
        renderAlarm(rec, measurer.getQuantity(), measurer.getMsrInfo().getAlarmInfo());
        addDevice(measurer, rec);
    }
    
    private void renderHvacDevice(HvacDevice devc)
    {
        FDSRenderRecord rec = newDevcRecord(devc);
        renderQuantity(rec, devc.getQuantity());
        addDevice(devc, rec);
    }
    
    private void renderRestartFileDevice(FDSRenderRecord rec, RestartFileDevc devc)
    {
        rec.setValue("FUNCTION_TYPE", "RESTART");
    }
    
    private void renderKillDevice(FDSRenderRecord rec, KillDevice device)
    {
        rec.setValue("FUNCTION_TYPE", "KILL");
    }
    
    private void renderTripFlags(FDSRenderRecord rec, int tripFlags)
    {
        rec.setValue(
                "INITIAL_STATE", 
                TripFlags.initiallyOn(tripFlags), 
                false);
        
        rec.setValue(
                "LATCH", 
                TripFlags.latch(tripFlags), 
                false);
    }
    
    private void renderAlarm(FDSRenderRecord rec, IQuantity msr, AlarmInfo ai)
    {
        renderAlarm(rec, msr.get().unitType, ai);
    }
    
    /**
     * With an alarm, SETPOINT is the setpoint converted to the SI unit for the unit type, followed
     * by INITIAL_STATE and LATCH from its trip flags. Without one, only INITIAL_STATE is set.
     */
    private void renderAlarm(FDSRenderRecord rec, int unitType, AlarmInfo ai)
    {
        if (ai != null)
        {
            rec.setValue(
                    "SETPOINT", 
                    ai.setpoint.getValue(SIUS.unit(unitType)),
                    true);
            
            renderTripFlags(rec, ai.tripFlags);
        }
        else
        {
            renderDefDeviceProps(rec);
        }
    }

    /**
     * Aspirators go into d_asps, not d_devices, so they are written after samplers and before
     * other devices. Custom props are rendered here because addDevice is not used.
     */
    private void renderAspirator(Aspirator aspirator)
    {
        FDSRenderRecord rec = newDevcRecord(aspirator.getOutputPins());
        rec.setValue("QUANTITY", "ASPIRATION");
        renderFreePointLoc(rec, aspirator.getLocation());
        rec.setValue(
                "BYPASS_FLOWRATE", 
                aspirator.getBypassFlowrate(),
                true);
        renderAlarm(rec, aspirator.getQuantity(), aspirator.getMsrInfo().getAlarmInfo());
        d_asps.add(new Pair<>(aspirator, rec));
        renderCustomFDSProps(rec, aspirator);
    }
    
    private void renderAspiratorSampler(AspiratorSampler sampler)
    {
        ObjectQuantity m = Quantity.SPEC_DENSITY.create(ExSpecList.getPredefinedSpecies("SOOT"));
                                
        FDSRenderRecord rec = newDevcRecord(sampler.getOutputPins());
        renderQuantity(rec, m);
        renderFreePointLoc(rec, sampler.getLocation());
        renderAlarm(rec, m, sampler.getMsrInfo().getAlarmInfo());
        d_aspSamplers.add(new Pair<>(sampler, rec));
        renderCustomFDSProps(rec, sampler);
        
        List<ReverseSamplerLine> asps = d_aspSampAspMap.get(sampler);
        if (asps != null)
        {
            assert !asps.isEmpty();
            ReverseSamplerLine revLine = asps.get(0);
            rec.setValue(
                    "DEVC_ID", 
                    d_pinConnections.getID(revLine.d_aspirator.getOutputPins().get(0)));
            rec.setValue("FLOWRATE", revLine.d_line.d_flowrate, true);
            rec.setValue("DELAY", revLine.d_line.d_delay, true);
            
            for (int m1 = 1; m1 < asps.size(); ++m1)
            {
                //duplicate the record for each further sampler line, with its own
                //ID and line info
                FDSRenderRecord recDup = (FDSRenderRecord)rec.clone();
                String newID = getNameMap().generateName("DEVC", sampler.getName());
                recDup.setValue("ID", newID);
                revLine = asps.get(m1);
                recDup.setValue(
                        "DEVC_ID", 
                        d_pinConnections.getID(revLine.d_aspirator.getOutputPins().get(0)));
                recDup.setValue("FLOWRATE", revLine.d_line.d_flowrate, true);
                recDup.setValue("DELAY", revLine.d_line.d_delay, true);
                d_aspSamplers.add(new Pair<>(sampler, recDup));
            }
        }
    }
    
    /**
     * The bead properties go into a PROP record shared by every device with the same thermocouple
     * object and the same custom PROP props. The PROP is named "<name> props" when first created.
     */
    private void renderThemocouple(Thermocouple thermocouple)
    {
        Consumer<FDSRenderRecord> init = propRec -> {
            propRec.setValue(
                    "BEAD_DIAMETER",
                    thermocouple.getBeadDiameter(),
                    false);
            propRec.setValue(
                    "BEAD_EMISSIVITY",
                    thermocouple.getEmissivity(),
                    false);
            propRec.setValue(
                    "BEAD_DENSITY",
                    thermocouple.getBeadDensity(),
                    false);
            propRec.setValue(
                    "BEAD_SPECIFIC_HEAT",
                    thermocouple.getBeadSpecHeat(),
                    false);
        };
        
        // The thermocouple serves as both the device that supplies custom PROP props and the
        // single object that keys the PROP.
        FDSRenderRecord propRec = getPropRecord(
                init, 
                thermocouple,
                String.format(Intl.intl("%s props"), thermocouple.getName()),
                thermocouple);
        
        FDSRenderRecord rec = newDevcRecord(thermocouple.getOutputPins());
        renderPropRef(rec, propRec);
        renderGasPointMeasurer(rec, thermocouple);
        addDevice(thermocouple, rec);
    }
    
    /**
     * A clock has no location of its own and is placed at the first grid's minimum corner, like a
     * timer.
     */
    private void renderClock(Clock clock)
    {
        FDSRenderRecord rec = newDevcRecord(clock.getOutputPins());
        renderQuantity(rec, clock.getQuantity());
        renderFreePointLoc(rec, getTimeLoc());
        renderAlarm(rec, clock.getQuantity(), clock.getMsrInfo().getAlarmInfo());
        addDevice(clock, rec);
    }
    
    /**
     * The three renderGasPointMeasurer overloads differ by argument order. This one creates the
     * record. The (measurer, rec) one fills and queues a given record. The (rec, measurer) one
     * only fills quantity, location and alarm.
     */
    private void renderGasPointMeasurer(GasPointMeasurer measurer)
    {
        FDSRenderRecord rec = newDevcRecord(measurer.getOutputPins());
        renderGasPointMeasurer(measurer, rec);
    }
    
    private void renderGasPointMeasurer(
            GasPointMeasurer measurer, FDSRenderRecord rec)
    {
        renderGasPointMeasurer(rec, measurer);
        addDevice(measurer, rec);
    }
    
    private void renderGasPointMeasurer(
            FDSRenderRecord rec, GasPointMeasurer measurer)
    {
        renderQuantity(rec, measurer.getQuantity());
        renderFreePointLoc(rec, measurer.getLocation());
        renderAlarm(rec, measurer.getQuantity(), measurer.getMsrInfo().getAlarmInfo());
    }
    
    private void renderGaugeHeatFluxMsr(GaugeHeatFluxMeasurer measurer)
    {
        FDSRenderRecord rec = newDevcRecord(measurer.getOutputPins());
        
        // GAUGE_TEMPERATURE is written only when set. GAUGE_EMISSIVITY is always written.
        Consumer<FDSRenderRecord> propInit = propRec -> {
            if (measurer.getGaugeTemperature() != null)
                propRec.setValue("GAUGE_TEMPERATURE", measurer.getGaugeTemperature(), false);
            propRec.setValue("GAUGE_EMISSIVITY", measurer.getGaugeEmissivity(), false);
        };
        
        FDSRenderRecord propRec = getPropRecord(
                propInit, 
                measurer,
                String.format(Intl.intl("%s props"), measurer.getName()),
                measurer);
        renderPropRef(rec, propRec);
        
        renderSolidPointMeasurer(rec, measurer);
        addDevice(measurer, rec);
    }
    
    private void renderInnerTempMsr(InnerTempMeasurer measurer)
    {
        FDSRenderRecord rec = newDevcRecord(measurer.getOutputPins());
        // DEPTH is written before the shared solid-point values; the inner-temperature and
        // solid-density measurers differ only in their quantity.
        rec.setValue("DEPTH", measurer.getDepth(), false);
        renderSolidPointMeasurer(rec, measurer);
        addDevice(measurer, rec);
    }
    
    private void renderSolidDensityMsr(SolidDensityMeasurer measurer)
    {
        FDSRenderRecord rec = newDevcRecord(measurer.getOutputPins());
        rec.setValue("DEPTH", measurer.getDepth(), false);
        renderSolidPointMeasurer(rec, measurer);
        addDevice(measurer, rec);
    }
    
    private void renderPressCoeffMsr(PressureCoeffMeasurer measurer)
    {
        Consumer<FDSRenderRecord> propInit = propRec -> {
            propRec.setValue("CHARACTERISTIC_VELOCITY", measurer.getCharacteristicVel(), false);
        };
        
        FDSRenderRecord propRec = getPropRecord(
                propInit, 
                measurer,
                String.format(Intl.intl("%s props"), measurer.getName()),
                measurer);

        
        FDSRenderRecord rec = newDevcRecord(measurer.getOutputPins());
        renderPropRef(rec, propRec);
        
        renderSolidPointMeasurer(rec, measurer);
        addDevice(measurer, rec);
    }
    
    private void renderSolidPointMeasurer(
            FDSRenderRecord rec, SolidPointMeasurer measurer)
    {
        renderQuantity(rec, measurer.getQuantity());
        renderAttachedPointLoc(rec, measurer.getAttachedLocation());
        renderAlarm(rec, measurer.getQuantity(), measurer.getMsrInfo().getAlarmInfo());
    }
       
    /**
     * Returns the minimum corner of the first grid collected so far, converted to length units.
     * With no grid seen yet it returns a default FreePointLoc.
     */
    private FreePointLoc getTimeLoc()
    {
        if (d_grids.isEmpty())
        {
            return new FreePointLoc();
        }
        else
        {
            //use the minimum corner of the first grid
            Grid g = d_grids.get(0);
            UnitPoint3D min = g.getMinPoint();
            return new FreePointLoc(new Point(min.getPoint3dValue(Geometry.LU)));
        }
    }
    
    private void renderTimer(Timer timer)
    {
        //only the first output pin is rendered
        FDSRenderRecord rec = newDevcRecord(timer.getOutputPins().get(0));
        if (rec == null)
        {
            //no record was generated for the pin, so the timer is not exported
            return;
        }
        
        renderQuantity(rec, Quantity.TIME.create());
        
        //FDS requires an XYZ spec -- timers have no location, so use a grid corner
        FreePointLoc loc = getTimeLoc();
        
        renderFreePointLoc(rec, loc);
        renderAlarm(rec, Quantity.TIME.create(), timer.getAlarmInfo());
        
        addDevice(timer, rec);
    }
    
    /**
     * The smoke detector's model is rendered as a PROP tied to this detector, so detectors sharing
     * a model but with different custom PROP props get separate PROPs.
     */
    private void renderSmokeDetector(
            Map<String,Ramp> ramps, 
            Map<String,List<List<Double>>> tables, 
            SmokeDetector obj)
    {
        FDSRenderRecord propRec = renderSmokeLinkModel(obj, obj.getModel());
        FDSRenderRecord rec = newDevcRecord(obj.getOutputPins());
        renderPropRef(rec, propRec);
        renderFreePointLoc(rec, obj.getLocation());
        renderTripFlags(rec, obj.getTripFlags());
        addDevice(obj, rec);
    }
    
    /**
     * The lambda runs only when no matching PROP exists yet, so a model shared by many detectors
     * is written once.
     */
    private FDSRenderRecord renderSmokeLinkModel(
            IDevice devc, SmokeLinkModel model)
    {
        Consumer<FDSRenderRecord> propInit = propRec -> {
            propRec.setValue("QUANTITY", "CHAMBER OBSCURATION");
            renderSmokeLinkModel(propRec, d_ramps, d_tables, model);
        };
        
        return getPropRecord(propInit, devc, model);
    }
    
    /**
     * Only the Cleary and Heskestad model specs write extra values. Any other spec writes just the
     * obscuration, optional species and custom props.
     */
    private void renderSmokeLinkModel(
            FDSRenderRecord rec, 
            Map<String,Ramp> ramps, 
            Map<String,List<List<Double>>> tables, 
            SmokeLinkModel obj)
    {
        rec.setValue(
                "ACTIVATION_OBSCURATION",
                obj.getActivationObscuration(),
                false);
        
        if (obj.getSmokeSpecies() != null)
        {
            rec.setValue("SPEC_ID", getNameMap().mapToName("SPEC", obj.getSmokeSpecies()));
        }
        
        SmokeLinkModel.ISpec spec = obj.getSpec();
        if (spec instanceof SmokeLinkModel.Cleary)
        {
            SmokeLinkModel.Cleary cspec = (SmokeLinkModel.Cleary)spec;
            rec.setValue("ALPHA_E", cspec.d_eAlpha, true);
            rec.setValue("BETA_E" , cspec.d_eBeta , true);
            rec.setValue("ALPHA_C", cspec.d_cAlpha, true);
            rec.setValue("BETA_C" , cspec.d_cBeta , true);
        }
        else if (spec instanceof SmokeLinkModel.Heskestad)
        {
            SmokeLinkModel.Heskestad hspec = (SmokeLinkModel.Heskestad)spec;
            rec.setValue("LENGTH", hspec.d_length, true);
        }        
        
        renderCustomFDSProps(rec, obj);
    }
    
    /**
     * Mirrors the smoke detector: PROP from the model, then location and trip flags on the DEVC.
     */
    private void renderHeatDetector(
            Map<String,Ramp> ramps, 
            Map<String,List<List<Double>>> tables, 
            HeatDetector obj)
    {
        FDSRenderRecord propRec = renderHeatLinkModel(obj, obj.getModel());
        
        FDSRenderRecord rec = newDevcRecord(obj.getOutputPins());
        renderPropRef(rec, propRec);
        renderFreePointLoc(rec, obj.getLocation());
        renderTripFlags(rec, obj.getTripFlags());
        addDevice(obj, rec);
    }
    
    private FDSRenderRecord renderHeatLinkModel(
            IDevice devc, HeatLinkModel model)
    {
        Consumer<FDSRenderRecord> propInit = propRec -> {
            propRec.setValue("QUANTITY", "LINK TEMPERATURE");
            renderHeatLinkModel(propRec, d_ramps, d_tables, model);
        };
        
        FDSRenderRecord propRec = getPropRecord(propInit, devc, model);
        return propRec;
    }
    
    /**
     * INITIAL_TEMPERATURE is optional. ACTIVATION_TEMPERATURE and RTI are always written.
     */
    private void renderHeatLinkModel(
            FDSRenderRecord rec, 
            Map<String,Ramp> ramps, 
            Map<String,List<List<Double>>> tables, 
            HeatLinkModel obj)
    {
        if (obj.getInitialTemp() != null)
        {
            rec.setValue(
                    "INITIAL_TEMPERATURE",
                    obj.getInitialTemp(),
                    false);
        }
        
        rec.setValue(
                "ACTIVATION_TEMPERATURE", 
                obj.getActivationTemp(), 
                true);
        
        rec.setValue(
                "RTI",
                obj.getRti(),
                false);
        
        renderCustomFDSProps(rec, obj);
    }
    
    private void renderSprinklerLink(
            Map<String,Ramp> ramps, 
            Map<String,List<List<Double>>> tables, 
            SprinklerLink link)
    {
        FDSRenderRecord rec = newDevcRecord(link.getOutputPins());
        renderSprinklerLink(ramps, tables, link, rec);
    }
    
    /**
     * Takes an existing record so renderSprinklerPreAct can pass one created from the sprinkler's
     * own pins instead of the link's.
     */
    private void renderSprinklerLink(
            Map<String,Ramp> ramps, 
            Map<String,List<List<Double>>> tables, 
            SprinklerLink link,
            FDSRenderRecord rec)
    {
        FDSRenderRecord propRec = renderSprinklerLinkModel(link, link.getModel());
        
        renderPropRef(rec, propRec);
        renderFreePointLoc(rec, link.getLocation());
        renderTripFlags(rec, link.getTripFlags());
        addDevice(link, rec);
    }
    
    /**
     * A sprinkler on a dry pipe is split into separate link and nozzle devices joined by controls.
     * Otherwise it becomes a single DEVC.
     */
    private void renderSprinkler(
            Map<String,Ramp> ramps, 
            Map<String,List<List<Double>>> tables, 
            Sprinkler sprk)
    {
        if (sprk.getDryPipe() != null)
        {
            renderSprinklerPreAct(ramps, tables, sprk);
        }
        else
        {
            renderSprinklerSimple(ramps, tables, sprk);
        }
    }
    
    /**
     * A traditional link model shares one PROP with the spray model, keyed by both objects. Their
     * custom PROP props are merged and each model's own custom props are turned off so they are
     * not written twice. A quantity link model uses only the spray PROP and puts QUANTITY and
     * SETPOINT on the DEVC.
     */
    private void renderSprinklerSimple(
            Map<String,Ramp> ramps, 
            Map<String,List<List<Double>>> tables, 
            Sprinkler sprk)
    {
        Sprinkler.LinkModel linkModel = sprk.getLinkModel();        
        SprayModel sprayModel = sprk.getSprayModel();
        
        FDSRenderRecord propRec;
        if (linkModel instanceof Sprinkler.TraditionalModel)
        {
            Sprinkler.TraditionalModel tradLink = (Sprinkler.TraditionalModel)linkModel;
            
            Consumer<FDSRenderRecord> propInit = rec -> {
                rec.setValue("QUANTITY", "SPRINKLER LINK TEMPERATURE");
                renderSprinklerLinkModel(rec, ramps, tables, tradLink.d_link, false);
                renderSprayModel(rec, ramps, tables, sprayModel, false);
                CustomFDSProps cprops = CustomFDSProps.union(
                        tradLink.d_link.getCustomFDSProps("PROP"), 
                        sprayModel.getCustomFDSProps("PROP"));
                renderCustomFDSProps(rec, cprops);
            };
            
            //a link and spray model with the same name share that name for the PROP
            String name = tradLink.d_link.getName().equals(sprayModel.getName()) ?
                    sprayModel.getName() :
                    null;
             
            // A null name makes getPropRecord join the two object names with an underscore.
            propRec = getPropRecord(propInit, sprk, name, tradLink.d_link, sprayModel);
        }
        else
        {
            propRec = renderSprayModel(sprk, sprayModel);
        }
        
        FDSRenderRecord devcRec = newDevcRecord(sprk.getOutputPins());
        renderPropRef(devcRec, propRec);
        renderFreePointLoc(devcRec, sprk.getLocation());
        devcRec.setValue(
                "INITIAL_STATE", 
                linkModel.d_initState, 
                false);
        devcRec.setValue(
                "LATCH", 
                linkModel.d_latch, 
                false);
        
        if (linkModel instanceof Sprinkler.QuantityModel)
        {
            Sprinkler.QuantityModel quanModel = (Sprinkler.QuantityModel)linkModel;
            renderQuantity(devcRec, quanModel.d_quantity);
            // The setpoint is converted to the SI unit of the quantity's unit type before it is
            // written.
            Unit u = SIUS.unit(quanModel.d_quantity.get().unitType);
            double setPoint = quanModel.d_setPoint.getValue(u);
            devcRec.setValue("SETPOINT", setPoint, false);
        }
        
        addDevice(sprk, devcRec);
    }
    
    /**
     * Copies only the custom record types that the destination already declares; other types on
     * the source are ignored.
     */
    private void copyCustomRecords(ICustomFDSPropsContainer src, ICustomFDSPropsContainer dest)
    {
        Set<String> dtypes = new HashSet<>(dest.getCustomFDSTypes());
        for (String type : src.getCustomFDSTypes())
        {
            if (!dtypes.contains(type))
            {
                continue;
            }
            
            dest.setCustomFDSProps(type, src.getCustomFDSProps(type));
        }
    }
    
    /**
     * The sprinkler's signal chain runs from the link output, through an optional latch, then an
     * optional inverter. That result feeds the dry pipe's OR, and is ANDed with the pipe's delayed
     * output to drive the nozzle. Latching comes before inversion, so the inverter acts on the
     * latched signal.
     */
    private void renderSprinklerPreAct(
            Map<String,Ramp> ramps, 
            Map<String,List<List<Double>>> tables, 
            Sprinkler sprk)
    {
        //decompose the sprinkler into a link device, a nozzle and the
        //controls joining them through the dry pipe
        
        Nozzle nozzle = new Nozzle(
                String.format(
                        Intl.intl("%s_NOZZLE"), sprk.getName()),
                sprk.getSprayModel(),
                sprk.getLocation());
        
        Sprinkler.LinkModel linkModel = sprk.getLinkModel();
        String linkName = String.format(
                "%s_%s", 
                sprk.getName(),
                sprk.getLinkAlarmPin().getName());
        
        // This variable tracks the current end of the chain; each control added below replaces it
        // with its own output pin.
        IOutPin linkOutPin = sprk.getLinkAlarmPin(); //may be adjusted for latching/inverting
        
        IDevice link; //will be cast to other types
        if (linkModel instanceof Sprinkler.TraditionalModel)
        {
            SprinklerLinkModel model = ((Sprinkler.TraditionalModel)linkModel).d_link;
            SprinklerLink sprkLink = new SprinklerLink(
                    linkName,
                    model,
                    sprk.getLocation());
            link = sprkLink;
        }
        else //instanceof QuantityModel
        {
            Sprinkler.QuantityModel model = (Sprinkler.QuantityModel)linkModel;
            GasPointMeasurer msr = new GasPointMeasurer(
                    linkName,
                    model.d_quantity,
                    sprk.getLocation());
            // A quantity link is modelled as a gas point measurer alarmed at the sprinkler's
            // setpoint.
            msr.getMsrInfo().setAlarmInfo(new AlarmInfo(model.d_setPoint));
            link = msr;
        }

        if (link instanceof IFreezable)
        {
            IFreezable flink = (IFreezable)link;
            // Whatever drives the sprinkler's freeze pin is connected to the link's input, so
            // freezing still applies to the generated link.
            for (IOutPin out : sprk.getFreezePin().getConnections())
            {
                assert flink.getInputPin().canConnect(out);
                flink.getInputPin().connect(out);
            }
        }
        
        copyCustomRecords(sprk, link);
        
        //latch
        if (linkModel.d_latch)
        {
            LatchCtrl ctrl = new LatchCtrl();
            ctrl.setName(String.format(
                    Intl.intl("%s_latch"), link.getName()));
            ctrl.getInputPin().connect(linkOutPin);
            linkOutPin = ctrl.getOutputPins().get(0);
            d_addedControls.add(ctrl);
        }
        
        //initially on
        if (linkModel.d_initState)
        {
            NotOp op = new NotOp();
            op.setName(String.format(
                    Intl.intl("%s_invert"), link.getName()));
            op.getInputPin().connect(linkOutPin);
            linkOutPin = op.getOutputPins().get(0);
            d_addedControls.add(op);
        }
        
        //dry pipe interjection
        assert sprk.getDryPipe() != null;
        DryPipeCtrl ctrl = d_dryPipeCtrlMap.get(sprk.getDryPipe());
        ctrl.getInputPin().connect(linkOutPin);
        
        // The nozzle opens only when both the pipe's delayed output and this sprinkler's own link
        // chain are on.
        AndOp op = new AndOp();
        op.setName(String.format(
                Intl.intl("%s_input"), nozzle.getName()));
        op.getInputPin().connect(ctrl.getOutputPins().get(0));
        op.getInputPin().connect(linkOutPin);
        nozzle.getInputPin().connect(op.getOutputPins().get(0));
        d_addedControls.add(op);
        
        pushNestedDevc(sprk); //records added below are attributed to the sprinkler
        
        // The link's record takes its ID from the sprinkler's link alarm and link quantity pins,
        // so connections to those pins resolve to it.
        FDSRenderRecord linkRec = newDevcRecord(Arrays.asList(
                sprk.getLinkAlarmPin(),
                sprk.getLinkQuantityPin()),
                false);
        if (link instanceof SprinklerLink)
        {
            renderSprinklerLink(ramps, tables, (SprinklerLink)link, linkRec);
        }
        else
        {
            renderGasPointMeasurer((GasPointMeasurer)link, linkRec);
        }
        
        // The nozzle's record takes its ID from the sprinkler's nozzle alarm pin.
        FDSRenderRecord nozzleRec = newDevcRecord(
                Collections.singletonList(sprk.getNozzleAlarmPin()), 
                false);
        renderNozzle(ramps, tables, nozzle, nozzleRec);
        
        // Popped only after both records are queued, so both are attributed to the sprinkler.
        popNestedDevc(sprk);
    }
    
    private void renderNozzle(
            Map<String,Ramp> ramps, 
            Map<String,List<List<Double>>> tables, 
            Nozzle nozzle)
    {
        FDSRenderRecord rec = newDevcRecord(nozzle.getOutputPins());
        renderNozzle(ramps, tables, nozzle, rec);
    }
    
    /**
     * How the nozzle activates depends on its first finalized input. With no inputs it fires at
     * time zero. A timer source copies the timer's setpoint in seconds and its trip flags. A
     * device source goes through an intermediate latch CTRL. Any other source is wired in as
     * CTRL_ID or DEVC_ID.
     */
    private void renderNozzle(
            Map<String,Ramp> ramps, 
            Map<String,List<List<Double>>> tables, 
            Nozzle nozzle,
            FDSRenderRecord rec)
    {
        FDSRenderRecord propRec = renderSprayModel(nozzle, nozzle.getSprayModel());
        renderPropRef(rec, propRec);
        renderFreePointLoc(rec, nozzle.getLocation());
        
        Set<IOutPin> inputs = PinConnectionRenderer.finalizeInputs(nozzle.getInputPin());
        if (!inputs.isEmpty())
        {
            renderDefDeviceProps(rec);
            IOutPin outPin = inputs.iterator().next();
            if (outPin.getAttachedSource() instanceof Timer)
            {
                Timer timer = (Timer)outPin.getAttachedSource();
                
                rec.setValue("QUANTITY", "TIME");
                rec.setValue(
                        "SETPOINT",
                        timer.getAlarmInfo().setpoint.getValue(SI.SECOND));
                renderTripFlags(rec, timer.getTripFlags());
                addDevice(nozzle, rec);
            }
            else
            {
                rec.setValue("LATCH", false, false);
                rec.setValue("QUANTITY", "CONTROL");
                               
                if (outPin.getAttachedSource() instanceof IDevice)
                {
                    //feed the device through an intermediate latch control
                    //whose CTRL record drives the nozzle
                    LatchCtrl intCtrl = new LatchCtrl();
                    intCtrl.getInputPin().connect(outPin);
                    
                    Pair<FDSRenderRecord, Boolean> intRes = d_pinConnections.generateRecord(
                            "CTRL", 
                            "ID", 
                            new IOutPin[] { intCtrl.getOutputPins().get(0) });
                    
                    if (intRes.v2)
                    {
                        intRes.v1.setValue("FUNCTION_TYPE", "ALL");
                        intRes.v1.setValue("LATCH", false, false);
                        intRes.v1.setValue("INITIAL_STATE", false, false);
                        rec.setValue("CTRL_ID", intRes.v1.getString("ID"));
                    }
                    
                    d_pinConnections.markForInputRetrieval(
                            intCtrl.getInputPin(), 
                            intRes.v1, 
                            "INPUT_ID", 
                            "INPUT_ID");
                    
                    addDevice(nozzle, rec);
                }
                else
                {
                    // On this path the record is handed to markForInputRetrieval instead of
                    // addDevice, so the custom props that addDevice would render are rendered
                    // here.
                    d_pinConnections.markForInputRetrieval(
                            nozzle.getInputPin(), 
                            rec, 
                            "CTRL_ID", 
                            "DEVC_ID");
                    
                    renderCustomFDSProps(rec, nozzle);
                }                
            }
        }
        else
        {
            //no inputs: activate at time zero
            rec.setValue("QUANTITY", "TIME");
            rec.setValue("SETPOINT", 0.0);
            addDevice(nozzle, rec);
        }
    }
    
    /**
     * Used for standalone sprinkler links and model-only rendering. Custom props are on because no
     * spray model shares this PROP.
     */
    private FDSRenderRecord renderSprinklerLinkModel(
            IDevice devc, SprinklerLinkModel model)
    {
        Consumer<FDSRenderRecord> propInit = propRec -> {
            propRec.setValue("QUANTITY", "SPRINKLER LINK TEMPERATURE");
            renderSprinklerLinkModel(propRec, d_ramps, d_tables, model, true);
        };
        
        FDSRenderRecord propRec = getPropRecord(propInit, devc, model);
        return propRec;
    }
    
    /**
     * The renderCustom flag lets the combined sprinkler PROP write the merged custom props once
     * instead of each model's separately.
     */
    private void renderSprinklerLinkModel(
            FDSRenderRecord rec, 
            Map<String,Ramp> ramps, 
            Map<String,List<List<Double>>> tables, 
            SprinklerLinkModel obj,
            boolean renderCustom)
    {
        if (obj.getInitialTemp() != null)
        {
            rec.setValue(
                    "INITIAL_TEMPERATURE",
                    obj.getInitialTemp(),
                    false);
        }
        
        rec.setValue(
                "ACTIVATION_TEMPERATURE", 
                obj.getActivationTemp(), 
                true);
        
        rec.setValue(
                "RTI",
                obj.getRti(),
                false);
        
        rec.setValue(
                "C_FACTOR",
                obj.getCFactor(),
                false);
        
        if (renderCustom)
        {
            renderCustomFDSProps(rec, obj);
        }
    }
    
    /**
     * Renders the spray model as its own PROP, tied to the device for custom PROP props, with the
     * model's custom props included.
     */
    private FDSRenderRecord renderSprayModel(
            IDevice devc, SprayModel model)
    {
        Consumer<FDSRenderRecord> propInit = propRec -> renderSprayModel(
                propRec, d_ramps, d_tables, model, true);
        FDSRenderRecord propRec = getPropRecord(propInit, devc, model);
        return propRec;
    }
    
    private void renderSprayModel(
            FDSRenderRecord rec, 
            Map<String,Ramp> ramps, 
            Map<String,List<List<Double>>> tables, 
            SprayModel obj,
            boolean renderCustom)
    {
        // The record's ID is already set when this runs, because getPropRecord assigns it before
        // calling the initializer. Ramp and table IDs are derived from it.
        String id = (String)rec.get("ID");
        rec.setValue(
                "PART_ID", 
                getNameMap().getName(obj.getParticle()));
        rec.setValue(
                "OFFSET", 
                obj.getSprayOffset(), 
                false);
        rec.setValue(
                "PARTICLES_PER_SECOND",
                obj.getDropsPerSecond(),
                false);
        renderFlowRate(rec, id, ramps, obj.getFlowRate());
        renderJets(rec, id, tables, obj.getJets());
        
        if (renderCustom)
        {
            renderCustomFDSProps(rec, obj);
        }
    }
    
    /**
     * Explicit rates write FLOW_RATE, and pressurized rates write K_FACTOR and OPERATING_PRESSURE.
     * Varying rates register a pressure ramp under a generated ID and write whichever of the three
     * optional values are present. Every kind then passes its time ramp to renderTimeFunc for
     * FLOW_RAMP or FLOW_TAU.
     */
    private void renderFlowRate(
            FDSRenderRecord rec, 
            String id, 
            Map<String,Ramp> ramps, 
            SprayModel.FlowRate rate)
    {
        if (rate instanceof SprayModel.ExplicitFlowRate)
        {
            SprayModel.ExplicitFlowRate efr = (SprayModel.ExplicitFlowRate)rate;
            rec.setValue("FLOW_RATE", efr.d_rate);
        }
        else if (rate instanceof SprayModel.PressurizedFlowRate)
        {
            SprayModel.PressurizedFlowRate pfr = (SprayModel.PressurizedFlowRate)rate;
            rec.setValue("K_FACTOR", pfr.d_kFactor, true);
            rec.setValue("OPERATING_PRESSURE", pfr.d_opPressure, true);
        }
        else if (rate instanceof SprayModel.VaryingFlowRate)
        {
            SprayModel.VaryingFlowRate vfr = (SprayModel.VaryingFlowRate)rate;

            //generate name for pressure ramp
            String rName = RampRenderer.createID(getNameMap(), id, "PRESSURE_RAMP");
            // Adding the ramp to the shared map is what makes it appear later, since doneRendering
            // renders only what is in d_ramps.
            ramps.put(rName, vfr.d_pressureRamp);
            
            rec.setValue("PRESSURE_RAMP", rName, false);
            
            if (vfr.d_kFactor != null)
                rec.setValue("K_FACTOR", vfr.d_kFactor, true);
            if (vfr.d_opPressure != null)
                rec.setValue("OPERATING_PRESSURE", vfr.d_opPressure, true);            
            if (vfr.d_rate != null)
                rec.setValue("FLOW_RATE", vfr.d_rate, true);
        }
        
        renderTimeFunc(
                rec, 
                getNameMap(),
                ramps, 
                id, 
                rate.d_ramp, 
                "FLOW_RAMP", 
                "FLOW_TAU");        
    }
    
    private void renderJets(
            FDSRenderRecord rec, 
            String id, 
            Map<String,List<List<Double>>> tables, 
            List<SprayModel.Jet> jets)
    {
        /*
         * if 1 value jet -- use values
         * otherwise -- generate table data
         */
        
        if (jets.size() == 1)
        {
            // A single jet is described either by velocity or by orifice diameter, never both. The
            // asserts check exactly one is set.
            SprayModel.Jet jet = jets.get(0);
            if (jet.d_velocity != null)
            {
                assert jet.d_orificeDiam == null;
                rec.setValue("PARTICLE_VELOCITY", jet.d_velocity, true);
            }
            else
            {
                assert jet.d_orificeDiam != null;
                rec.setValue("ORIFICE_DIAMETER", jet.d_orificeDiam, true);
            }
            
            // A conical spray writes two latitude angles. Otherwise two latitude and two longitude
            // angles are written into SPRAY_ANGLE.
            FDSArray<UnitDouble> angles = 
                    new FDSArray<>(FDS6Const.PROP_SPRAY_ANGLE_DIMENSIONS);
            
            if (jet.isConicalSpray())
            {
                angles.set(0, new UnitDouble[] { jet.d_lat1, jet.d_lat2 });
            }
            else
            {
                angles.set(
                        0, 
                        new UnitDouble[] { 
                                jet.d_lat1,
                                jet.d_lat2,
                                jet.d_long1,
                                jet.d_long2 });
            }
            
            rec.setValue("SPRAY_ANGLE", angles);
        }
        else if (!jets.isEmpty())
        {
            //generate a new table
            String tableName = TableRenderer.createID(
                    getNameMap(),
                    id,
                    "SPRAY_PATTERN_TABLE");
            
            // Each jet becomes a six-value row. For example, three jets give a 3×6 table stored
            // under a generated ID, and PROP refers to it through SPRAY_PATTERN_TABLE. With no
            // jets, neither path writes anything.
            List<List<Double>> table = new ArrayList<>(jets.size());
            for (SprayModel.Jet jet : jets)
            {
                //spray angles given in degrees
                //SPRAY_PATTERN_BETA == longitude == ^long == ^beta
                List<Double> jetData = Arrays.asList(
                        jet.d_lat1.getValue(NonSI.DEGREE_ANGLE),    //spray angle 1
                        jet.d_lat2.getValue(NonSI.DEGREE_ANGLE),    //spray angle 2
                        jet.d_long1.getValue(NonSI.DEGREE_ANGLE),   //spray pattern beta 1
                        jet.d_long2.getValue(NonSI.DEGREE_ANGLE),   //spray pattern beta 2
                        jet.d_velocity.getValue(SIUS.unit(8)),      //particle velocity
                        jet.d_flowFrac);                            //flow fraction
                
                table.add(jetData);
            }
            
            tables.put(tableName, table);
            rec.setValue("SPRAY_PATTERN_TABLE", tableName);
        }
    }
    
    private void renderDefDeviceProps(FDSRenderRecord rec)
    {
        //used as default state/props for a device that doesn't truly have any props
        rec.setValue("INITIAL_STATE", false, false);
    }
    
    /**
     * A free location must hold a Point. Orientation is written as a three-value array, together
     * with the rotation.
     */
    private void renderFreePointLoc(FDSRenderRecord rec, FreePointLoc loc)
    {
        IGeom pointGeom = loc.d_geom;
        assert pointGeom instanceof Point;
        renderLoc(rec, "XYZ", new UnitPoint3D(((Point)pointGeom).loc, Geometry.LU));
        
        Vector3d orient = loc.d_orientation;
        FDSArray<Double> orientArr = new FDSArray<>(orient.x, orient.y, orient.z);
        rec.setValue("ORIENTATION", orientArr, false);
        
        rec.setValue("ROTATION", loc.d_rotation, false);
    }
    
    /**
     * The face normal is turned into an FDS axis index for IOR by GeomUtil.
     */
    private void renderAttachedPointLoc(FDSRenderRecord rec, AttachedPointLoc loc)
    {
        renderLoc(rec, "XYZ", loc.d_location);
        
        int ior = GeomUtil.toFDSVec(loc.d_faceNormal);
        rec.setValue("IOR", ior, false);
        
        rec.setValue("ROTATION", loc.d_rotation, false);
    }
    
    /* finds a matching existing property record or creates a new one if it
     * does not exist
     */
    private <T extends INamed> FDSRenderRecord getPropRecord(
            Consumer<FDSRenderRecord> initFunc, 
            IDevice devc,
            T ... objs)
    {
        return getPropRecord(initFunc, devc, null, objs);
    }
    
    /**
     * Looks up a PROP by the identity of the given objects plus the device's custom PROP props, so
     * equal objects with different custom props get different PROPs. On a miss, the ID is
     * overrideName or the object names joined with underscores (for example "LinkA" and "SprayB"
     * give "LinkA_SprayB"), made unique by the name map. The initializer then runs, followed by
     * the device's custom props.
     */
    private <T extends INamed> FDSRenderRecord getPropRecord(
            Consumer<FDSRenderRecord> initFunc, 
            IDevice devc,
            String overrideName,
            T ... objs)
    {
        Map<String,String> cprops = Collections.emptyMap();
        if (devc != null && devc.getCustomFDSTypes().contains("PROP"))
        {
            cprops = devc.getCustomFDSProps("PROP").getProps();
        }
        
        PropHasher<T> hasher = new PropHasher<T>(cprops, objs);
        
        return d_propMap.computeIfAbsent(hasher, h -> {
            FDSRenderRecord rec = FDS6Const.newRenderRecord("PROP");
            final String baseID;
            if (overrideName != null)
                baseID = overrideName;
            else
            {
                String baseIDlocal = "";
                for (T obj : objs)
                {
                    if (baseIDlocal.length() != 0) baseIDlocal += "_";
                    baseIDlocal += obj.getName();
                }
                
                baseID = baseIDlocal;
            }
            
            String id = getNameMap().generateName("PROP", baseID);
            rec.setValue("ID", id);
            initFunc.accept(rec);            
            if (devc != null)
            {
                renderCustomFDSProps(rec, devc);
            }
            
            // Registers the reverse entry so renderPropRef can remove this record if it turns out
            // empty.
            d_revPropMap.put(rec, hasher);
            return rec;
        });
    }
    
    /**
     * A PROP counts as set unless it has no unknown props and its properties are either empty or
     * only ID.
     */
    private boolean arePropsSet(FDSRenderRecord rec)
    {
        Map<String, Object> props = rec.getProperties();
        List<FDSRecord.UnknownProp> custom = rec.getUnknownProps();
        boolean notSet = 
                (custom.isEmpty() && 
                        //either empty or the ID value is the only property
                        (props.size() == 0 ||
                        props.size() == 1 &&
                        props.keySet().iterator().next().equals("ID")));
        
        return !notSet;
    }
    
    /**
     * An empty PROP is removed from both maps and not referenced. If a later device requests the
     * same key, a new record is built and checked again.
     */
    private void renderPropRef(FDSRenderRecord devcRec, FDSRenderRecord propRec)
    {
        if (arePropsSet(propRec))
        {
            devcRec.setValue("PROP_ID", propRec.get("ID"));
        }
        else
        {
            //the PROP record has no values -- remove it so it is not rendered
            PropHasher hasher = d_revPropMap.remove(propRec);
            d_propMap.remove(hasher);
        }
    }
    
    /**
     * Map key for shared PROP records. The hash is the custom-props hash plus the sum of the
     * objects' hashes. Equality needs equal custom-prop maps and the same objects in the same
     * order, compared by identity. At least one object is required.
     */
    private static class PropHasher<T>
    {
        private final Map<String,String> d_customProps;
        private final T[] d_objs;
        
        public PropHasher(Map<String,String> customProps, T ... objs)
        {
            assert objs.length > 0;
            
            d_customProps = customProps;
            d_objs = objs;
        }
        
        @Override
        public int hashCode()
        {
            int code = d_customProps.hashCode();
            for (T o : d_objs)
                code += o.hashCode();
            return code;
        }
        
        @Override
        public boolean equals(Object obj)
        {
            if (!(obj instanceof PropHasher))
                return false;
            
            PropHasher hasher = (PropHasher)obj;
            
            if (!d_customProps.equals(hasher.d_customProps))
                return false;
            
            if (d_objs.length != hasher.d_objs.length)
                return false;
            
            //objects are compared by identity
            for (int m = 0; m < d_objs.length; ++m)
                if (d_objs[m] != hasher.d_objs[m])
                    return false;
            
            return true;
        }
    }
    
    /**
     * One per dry pipe. Each sprinkler's link chain connects to the shared OR input, and the OR
     * output feeds a time delay of the pipe's configured delay. Both controls join d_addedControls
     * as soon as this is constructed.
     */
    private class DryPipeCtrl
    {
        private final OrOp or;
        private final TimeDelayCtrl timeDelay;
        private final IOutPin d_outPin;
        private final IInPin d_inPin;
        
        public DryPipeCtrl(DryPipe dryPipe)
        {
            or = new OrOp();
            or.setName(String.format(
                    Intl.intl("%s_inputs"), dryPipe.getName()));
            d_inPin = or.getInputPin();
            
            timeDelay = new TimeDelayCtrl(dryPipe.getDelay());
            timeDelay.setName(String.format(
                    Intl.intl("%s_delay"), dryPipe.getName()));
            timeDelay.getInputPin().connect(or.getOutputPins().get(0));
            
            d_outPin = timeDelay.getOutputPins().get(0);
            
            d_addedControls.add(or);
            d_addedControls.add(timeDelay);
        }
        
        /**
         * Exposes the delay's output as the single output pin, so callers use the same accessors
         * as on a control.
         */
        public List<? extends IOutPin> getOutputPins()
        {
            return Arrays.asList(d_outPin);
        }
        
        public IInPin getInputPin()
        {
            return d_inPin;
        }
    }
}
