package eltabex.gui.devices;

import eltabex.Intl;
import eltabex.PyroMod;
import eltabex.domain.devices.aspiration.AspiratorSampler;
import eltabex.domain.devices.measurers.GasPointMeasurer;
import eltabex.domain.geom.FreePointLoc;

/**
 * Editor of an aspirator's sampling point: a gas-phase point device (the gas-phase editor's
 * fields) whose new devices are AspiratorSamplers, which an aspirator then draws its samples from.
 */
public class AspiratorSamplerEditor extends GasPointDevcEditor {

    public AspiratorSamplerEditor(PyroMod pyMod, Mode mode) {
        // The description and the SAMP base name replace those of the gas-phase editor.
        super(pyMod, Intl.intl("Aspirator Sampler"), Intl.intl("SAMP"), null, mode);
    }

    @Override
    public AspiratorSampler create() {
        // The gas point device is built only for its quantity. The sampler gets a fresh free point
        // location, and save fills it from the fields.
        GasPointMeasurer base = super.create();
        AspiratorSampler sampler = new AspiratorSampler("", base.getQuantity(), new FreePointLoc());
        save(sampler);
        return sampler;
    }
}
