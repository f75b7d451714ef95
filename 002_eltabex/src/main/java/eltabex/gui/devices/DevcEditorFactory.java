/*
 * Maps a device class to its editor. TYPES lists the kinds that are offered, and create picks an
 * editor by exact class match, with subclass matches only for simulation-control and HVAC devices.
 * Some kinds share an editor class with different arguments: thermocouples reuse the gas-point
 * editor with their own title, short name and a fixed thermocouple quantity. mode reaches only the
 * editors that take it, and hvacType reaches only the HVAC editor.
 */
package eltabex.gui.devices;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import eltabex.Intl;
import eltabex.PyroMod;
import eltabex.domain.devices.IDevice;
import eltabex.domain.devices.aspiration.Aspirator;
import eltabex.domain.devices.aspiration.AspiratorSampler;
import eltabex.domain.devices.detectors.HeatDetector;
import eltabex.domain.devices.detectors.SmokeDetector;
import eltabex.domain.devices.detectors.SprinklerLink;
import eltabex.domain.devices.hvac.HvacDevice;
import eltabex.domain.devices.measurers.AABoxMeasurer;
import eltabex.domain.devices.measurers.FlowMeasurer;
import eltabex.domain.devices.measurers.GasPointMeasurer;
import eltabex.domain.devices.measurers.LayerMeasurer;
import eltabex.domain.devices.measurers.PathObscurationMeasurer;
import eltabex.domain.devices.measurers.SolidPointMeasurer;
import eltabex.domain.devices.measurers.Thermocouple;
import eltabex.domain.quantity.Quantity;
import eltabex.domain.devices.simctrl.ASimCtrlDevice;
import eltabex.domain.devices.sprayers.DryPipe;
import eltabex.domain.devices.sprayers.Nozzle;
import eltabex.domain.devices.sprayers.Sprinkler;

/**
 * Makes the editor of a kind of device.
 */
public final class DevcEditorFactory {

    /** the device kinds that have an editor */
    private static final List<Class<? extends IDevice>> TYPES = Collections.unmodifiableList(Arrays.asList(
            GasPointMeasurer.class, Thermocouple.class, SolidPointMeasurer.class, FlowMeasurer.class,
            PathObscurationMeasurer.class, LayerMeasurer.class, AABoxMeasurer.class, Aspirator.class, AspiratorSampler.class,
            SmokeDetector.class, HeatDetector.class, SprinklerLink.class, Sprinkler.class, Nozzle.class,
            DryPipe.class, ASimCtrlDevice.class, HvacDevice.class));

    /**
     * Only static members; never instantiated.
     */
    private DevcEditorFactory() { }

    /** @return the device kinds that have an editor */
    public static Collection<Class<? extends IDevice>> getAllDevcTypes() {
        // The list is unmodifiable, so callers cannot change the kinds offered.
        return TYPES;
    }

    /**
     * @param hvacType  for HVAC devices: 0 for a duct device, 1 for a node device
     * @return the editor of the kind, or null when the kind has none
     */
    @SuppressWarnings("unchecked")
    public static <T extends IDevice> IDevcEditor<T> create(PyroMod mod, Class<T> type, IDevcEditor.Mode mode, int hvacType) {
        // Stays null for a kind with no branch, and that null is what gets returned.
        IDevcEditor<?> editor = null;
        // Classes are compared by identity, so a subclass of a listed kind gets no editor unless
        // one of the two isAssignableFrom branches at the end matches it.
        Class<?> kind = type;
        if (kind == Thermocouple.class)
            editor = new GasPointDevcEditor(mod, Intl.intl("Thermocouple"), Intl.intl("THCP"),
                    Quantity.THERMOCOUPLE.create(), mode);
        else if (kind == AspiratorSampler.class)
            editor = new AspiratorSamplerEditor(mod, mode);
        else if (kind == PathObscurationMeasurer.class)
            editor = new PathObscurationEditor();
        else if (kind == LayerMeasurer.class)
            editor = new LayerMeasurerEditor();
        else if (kind == AABoxMeasurer.class)
            editor = new AABoxMeasurerEditor();
        else if (kind == GasPointMeasurer.class)
            editor = new GasPointDevcEditor(mod, mode);
        else if (kind == SolidPointMeasurer.class)
            editor = new SolidPointDeviceEditor(mod, mode);
        else if (kind == FlowMeasurer.class)
            editor = new FlowMeasurerEditor(mod);
        else if (kind == Aspirator.class)
            editor = new AspiratorEditor(mod);
        else if (kind == SmokeDetector.class)
            editor = new SmokeDetectorEditor(mod);
        else if (kind == HeatDetector.class)
            editor = new HeatDetectorEditor(mod);
        else if (kind == SprinklerLink.class)
            editor = new SprinklerLinkEditor(mod);
        else if (kind == Sprinkler.class)
            editor = new SprinklerEditor(mod);
        else if (kind == Nozzle.class)
            editor = new NozzleEditor(mod);
        else if (kind == DryPipe.class)
            editor = new DryPipeEditor();
        else if (ASimCtrlDevice.class.isAssignableFrom(type))
            editor = new SimControlEditor();
        else if (HvacDevice.class.isAssignableFrom(type))
            editor = new HvacDevcEditor(mod, mode, hvacType);
        // The cast is unchecked and relies on each branch above having been picked by type.
        return (IDevcEditor<T>) editor;
    }
}
