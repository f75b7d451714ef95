/*
 * Collects the enabled aspirator samplers that no enabled aspirator is connected to, and words the
 * prompt that reports how many there are. validateModel gathers the enabled aspirators once and
 * then tests every enabled sampler against each of them. The size of the returned list is the
 * count that getPrompt puts into its message, and the cancel button is relabelled Ignore.
 */
package eltabex.gui.actions;

import java.awt.Window;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import eltabex.EltaBex;
import eltabex.Intl;
import eltabex.PyroMod;
import eltabex.domain.IPyroObject;
import eltabex.domain.devices.aspiration.Aspirator;
import eltabex.domain.devices.aspiration.AspiratorSampler;
import melvotra.gui.guiDialog;

/**
 * Every aspirator sampler must feed an aspirator: FDS stops on a sampler no
 * aspirator draws from. The check finds the enabled samplers that no enabled
 * aspirator is connected to.
 */
public class AspiratorSamplerValidation extends ARunFDSValidation {

    public AspiratorSamplerValidation(EltaBex app, PyroMod mod) {
        super(app, mod);
    }

    @Override
    public Collection<IPyroObject> validateModel() {
        // Disabled aspirators are filtered out here, so a sampler fed only by a disabled aspirator
        // counts as unconnected.
        Collection<Aspirator> aspirators = d_pyroMod.getDevices().flatten(Aspirator.class, a -> a.isEnabled());
        List<IPyroObject> result = new ArrayList<>();
        for (AspiratorSampler sampler : d_pyroMod.getDevices().flatten(AspiratorSampler.class, s -> s.isEnabled())) {
            boolean connected = false;
            for (Aspirator asp : aspirators)
                connected |= asp.isConnectedTo(sampler);
            if (!connected)
                result.add(sampler);
        }
        return result;
    }

    @Override
    public Prompt getPrompt(Window owner, int issueSize) {
        String instructions = String.format(Intl.intl(
                "The model contains %d aspirator samplers that are not connected to an\n" +
                "aspirator. FDS requires each sampler to feed an aspirator.\n\n" +
                "Click OK to select the samplers.\n\n" +
                "Click Ignore to continue."), issueSize);
        Prompt p = new Prompt(owner, instructions);
        p.overrideButtonDesc(guiDialog.CANCEL, Intl.intl("Ignore"));
        return p;
    }

    @Override
    public String getValidationDescription() {
        return Intl.intl("Aspirator Sampler Validation");
    }
}
