package eltabex.gui.devices;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import eltabex.PyroMod;
import eltabex.domain.devices.IDevice;
import eltabex.domain.devices.aspiration.Aspirator;
import eltabex.domain.devices.detectors.HeatDetector;
import eltabex.domain.devices.detectors.SmokeDetector;
import eltabex.domain.devices.detectors.SprinklerLink;
import eltabex.domain.devices.hvac.HvacDevice;
import eltabex.domain.devices.measurers.FlowMeasurer;
import eltabex.domain.devices.measurers.GasPointMeasurer;
import eltabex.domain.devices.measurers.SolidPointMeasurer;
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
            GasPointMeasurer.class, SolidPointMeasurer.class, FlowMeasurer.class, Aspirator.class,
            SmokeDetector.class, HeatDetector.class, SprinklerLink.class, Sprinkler.class, Nozzle.class,
            DryPipe.class, ASimCtrlDevice.class, HvacDevice.class));

    private DevcEditorFactory() { }

    /** @return the device kinds that have an editor */
    public static Collection<Class<? extends IDevice>> getAllDevcTypes() {
        return TYPES;
    }

    /**
     * @param hvacType  for HVAC devices: 0 for a duct device, 1 for a node device
     * @return the editor of the kind, or null when the kind has none
     */
    @SuppressWarnings("unchecked")
    public static <T extends IDevice> IDevcEditor<T> create(PyroMod mod, Class<T> type, IDevcEditor.Mode mode, int hvacType) {
        IDevcEditor<?> editor = null;
        if (type == GasPointMeasurer.class)
            editor = new GasPointDevcEditor(mod, mode);
        else if (type == SolidPointMeasurer.class)
            editor = new SolidPointDeviceEditor(mod, mode);
        else if (type == FlowMeasurer.class)
            editor = new FlowMeasurerEditor(mod);
        else if (type == Aspirator.class)
            editor = new AspiratorEditor(mod);
        else if (type == SmokeDetector.class)
            editor = new SmokeDetectorEditor(mod);
        else if (type == HeatDetector.class)
            editor = new HeatDetectorEditor(mod);
        else if (type == SprinklerLink.class)
            editor = new SprinklerLinkEditor(mod);
        else if (type == Sprinkler.class)
            editor = new SprinklerEditor(mod);
        else if (type == Nozzle.class)
            editor = new NozzleEditor(mod);
        else if (type == DryPipe.class)
            editor = new DryPipeEditor();
        else if (ASimCtrlDevice.class.isAssignableFrom(type))
            editor = new SimControlEditor();
        else if (HvacDevice.class.isAssignableFrom(type))
            editor = new HvacDevcEditor(mod, mode, hvacType);
        return (IDevcEditor<T>) editor;
    }
}
