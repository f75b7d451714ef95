package eltabex.io.eltabexV5V6;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.jscience.physics.units.NonSI;
import org.jscience.physics.units.SI;

import eltabex.Intl;
import eltabex.domain.IPyroObject;
import eltabex.domain.Serialized;
import eltabex.domain.controls.ControlMgr;
import eltabex.domain.devices.DeviceManager;
import eltabex.domain.devices.IDevice;
import eltabex.domain.devices.detectors.HeatLinkModelMgr;
import eltabex.domain.devices.detectors.SmokeLinkModelMgr;
import eltabex.domain.devices.detectors.SprinklerLinkModelMgr;
import eltabex.domain.devices.sprayers.SprayModelMgr;
import eltabex.domain.evac.CorrList;
import eltabex.domain.evac.DoorList;
import eltabex.domain.evac.EntrList;
import eltabex.domain.evac.EvacList;
import eltabex.domain.evac.EvhoList;
import eltabex.domain.evac.EvssList;
import eltabex.domain.evac.ExitList;
import eltabex.domain.ramp.IRampInput;
import eltabex.domain.ramp.Ramp;
import eltabex.legacy_2012_1.domain.Composite;
import eltabex.legacy_2012_1.domain.NamedPyroObject;
import eltabex.legacy_2012_1.domain.controls.ControlBridge;
import eltabex.legacy_2012_1.domain.devices.detectors.HeatLinkModel;
import eltabex.legacy_2012_1.domain.devices.detectors.SmokeLinkModel;
import eltabex.legacy_2012_1.domain.devices.detectors.SprinklerLinkModel;
import eltabex.legacy_2012_1.domain.devices.sprayers.SprayModel;
import eltabex.legacy_2012_1.domain.evac.Corr;
import eltabex.legacy_2012_1.domain.evac.Door;
import eltabex.legacy_2012_1.domain.evac.Entr;
import eltabex.legacy_2012_1.domain.evac.Evac;
import eltabex.legacy_2012_1.domain.evac.Evho;
import eltabex.legacy_2012_1.domain.evac.Evss;
import eltabex.legacy_2012_1.domain.evac.Exit;
import melvotra.units.UnitDouble;
import melvotra.util.Warning;
import melvotra.util.WarningReport;

public class Convert {
    private WarningReport<Warning> d_warnings;
    /**
     * Maps legacy evac objects to their replacements; filled while the lists are converted. The
     * map has to be set before any fromLegacy evac call, or put throws.
     */
    private Map<NamedPyroObject, eltabex.domain.NamedPyroObject> d_evacMap;

    /**
     * Rebuilds the legacy tree with nested Composite folders recreated under their original names,
     * depth first. Every non-folder member must be an Exit, otherwise the cast throws. Each leaf
     * is recorded in d_evacMap so later steps can look up the new object for a legacy one. The
     * other evac list overloads below follow the same pattern for their own element type.
     */
    private ExitList fromLegacy(eltabex.legacy_2012_1.domain.evac.ExitList legacy, ExitList newList) {
        for (eltabex.legacy_2012_1.domain.IPyroObject legObj : legacy.getMembers()) {
            if (legObj instanceof Composite) {
                eltabex.legacy_2012_1.domain.evac.ExitList oldSubComp = (eltabex.legacy_2012_1.domain.evac.ExitList) legObj;
                ExitList newSubComp = new ExitList(oldSubComp.getName());
                newList.add(fromLegacy(oldSubComp, newSubComp));
                continue;
            }
            Exit legExit = (Exit) legObj;
            eltabex.domain.evac.Exit newExit = new eltabex.domain.evac.Exit(legExit.getName());
            assert newExit != null;
            newList.add(newExit);
            d_evacMap.put(legExit, newExit);
        }
        return newList;
    }

    private EvacList fromLegacy(eltabex.legacy_2012_1.domain.evac.EvacList legacy, EvacList newList) {
        for (eltabex.legacy_2012_1.domain.IPyroObject legObj : legacy.getMembers()) {
            if (legObj instanceof Composite) {
                eltabex.legacy_2012_1.domain.evac.EvacList oldSubComp = (eltabex.legacy_2012_1.domain.evac.EvacList) legObj;
                EvacList newSubComp = new EvacList(oldSubComp.getName());
                newList.add(fromLegacy(oldSubComp, newSubComp));
                continue;
            }
            Evac legEvac = (Evac) legObj;
            // The second Evac argument is left null here; only the name is carried over at this
            // stage.
            eltabex.domain.evac.Evac newEvac = new eltabex.domain.evac.Evac(legEvac.getName(), null);
            assert newEvac != null;
            newList.add(newEvac);
            d_evacMap.put(legEvac, newEvac);
        }
        return newList;
    }

    private EntrList fromLegacy(eltabex.legacy_2012_1.domain.evac.EntrList legacy, EntrList newList) {
        for (eltabex.legacy_2012_1.domain.IPyroObject legObj : legacy.getMembers()) {
            if (legObj instanceof Composite) {
                eltabex.legacy_2012_1.domain.evac.EntrList oldSubComp = (eltabex.legacy_2012_1.domain.evac.EntrList) legObj;
                EntrList newSubComp = new EntrList(oldSubComp.getName());
                newList.add(fromLegacy(oldSubComp, newSubComp));
                continue;
            }
            Entr legEntr = (Entr) legObj;
            eltabex.domain.evac.Entr newEntr = new eltabex.domain.evac.Entr(legEntr.getName());
            assert newEntr != null;
            newList.add(newEntr);
            d_evacMap.put(legEntr, newEntr);
        }
        return newList;
    }

    private EvhoList fromLegacy(eltabex.legacy_2012_1.domain.evac.EvhoList legacy, EvhoList newList) {
        for (eltabex.legacy_2012_1.domain.IPyroObject legObj : legacy.getMembers()) {
            if (legObj instanceof Composite) {
                eltabex.legacy_2012_1.domain.evac.EvhoList oldSubComp = (eltabex.legacy_2012_1.domain.evac.EvhoList) legObj;
                EvhoList newSubComp = new EvhoList(oldSubComp.getName());
                newList.add(fromLegacy(oldSubComp, newSubComp));
                continue;
            }
            Evho legEvho = (Evho) legObj;
            eltabex.domain.evac.Evho newEvho = new eltabex.domain.evac.Evho(legEvho.getName());
            assert newEvho != null;
            newList.add(newEvho);
            d_evacMap.put(legEvho, newEvho);
        }
        return newList;
    }

    private CorrList fromLegacy(eltabex.legacy_2012_1.domain.evac.CorrList legacy, CorrList newList) {
        for (eltabex.legacy_2012_1.domain.IPyroObject legObj : legacy.getMembers()) {
            if (legObj instanceof Composite) {
                eltabex.legacy_2012_1.domain.evac.CorrList oldSubComp = (eltabex.legacy_2012_1.domain.evac.CorrList) legObj;
                CorrList newSubComp = new CorrList(oldSubComp.getName());
                newList.add(fromLegacy(oldSubComp, newSubComp));
                continue;
            }
            Corr legCorr = (Corr) legObj;
            eltabex.domain.evac.Corr newCorr = new eltabex.domain.evac.Corr(legCorr.getName());
            assert newCorr != null;
            newList.add(newCorr);
            d_evacMap.put(legCorr, newCorr);
        }
        return newList;
    }

    private EvssList fromLegacy(eltabex.legacy_2012_1.domain.evac.EvssList legacy, EvssList newList) {
        for (eltabex.legacy_2012_1.domain.IPyroObject legObj : legacy.getMembers()) {
            if (legObj instanceof Composite) {
                eltabex.legacy_2012_1.domain.evac.EvssList oldSubComp = (eltabex.legacy_2012_1.domain.evac.EvssList) legObj;
                EvssList newSubComp = new EvssList(oldSubComp.getName());
                newList.add(fromLegacy(oldSubComp, newSubComp));
                continue;
            }
            Evss legEvss = (Evss) legObj;
            eltabex.domain.evac.Evss newEvss = new eltabex.domain.evac.Evss(legEvss.getName());
            assert newEvss != null;
            newList.add(newEvss);
            d_evacMap.put(legEvss, newEvss);
        }
        return newList;
    }

    private DoorList fromLegacy(eltabex.legacy_2012_1.domain.evac.DoorList legacy, DoorList newList) {
        for (eltabex.legacy_2012_1.domain.IPyroObject legObj : legacy.getMembers()) {
            if (legObj instanceof Composite) {
                eltabex.legacy_2012_1.domain.evac.DoorList oldSubComp = (eltabex.legacy_2012_1.domain.evac.DoorList) legObj;
                DoorList newSubComp = new DoorList(oldSubComp.getName());
                newList.add(fromLegacy(oldSubComp, newSubComp));
                continue;
            }
            Door legDoor = (Door) legObj;
            eltabex.domain.evac.Door newDoor = new eltabex.domain.evac.Door(legDoor.getName());
            assert newDoor != null;
            newList.add(newDoor);
            d_evacMap.put(legDoor, newDoor);
        }
        return newList;
    }

    /**
     * Controls keep their folder nesting. Each control is also registered in the connections map
     * by fromLegacyControl, so its links can be restored after every object exists.
     */
    private ControlMgr fromLegacy(eltabex.legacy_2012_1.domain.controls.ControlMgr legacy, ControlMgr newMgr) {
        for (eltabex.legacy_2012_1.domain.IPyroObject legObj : legacy.getMembers()) {
            if (legObj instanceof Composite) {
                eltabex.legacy_2012_1.domain.controls.ControlMgr oldSubComp = (eltabex.legacy_2012_1.domain.controls.ControlMgr) legObj;
                ControlMgr newSubComp = new ControlMgr(oldSubComp.getName());
                newMgr.add(fromLegacy(oldSubComp, newSubComp));
                continue;
            }
            ControlBridge legCtrl = (ControlBridge) legObj;
            eltabex.domain.controls.ControlBridge convertedControl = fromLegacyControl(legCtrl);
            assert convertedControl != null;
            // fromLegacyControl never returns null, so this warning branch is not reached with the
            // code as shown; the null check stays in case a conversion can fail.
            if (convertedControl != null) {
                newMgr.add(convertedControl);
            } else {
                addUnableToLoadWarn(legCtrl.getName(), Intl.intl("control"));
            }
        }
        return newMgr;
    }

    private eltabex.domain.controls.ControlBridge fromLegacyControl(ControlBridge legacy) {
        eltabex.domain.controls.ControlBridge bridge = new eltabex.domain.controls.ControlBridge(
                legacy.getName());
        addToConnectionsMap(bridge, legacy);
        return bridge;
    }

    /**
     * Heat link models carry over RTI, initial temperature and activation temperature through
     * ConvertUtil.c; FYI is not copied here, unlike the sprinkler and smoke models.
     */
    private HeatLinkModelMgr fromLegacyHeatLinkMgr(eltabex.legacy_2012_1.domain.devices.detectors.HeatLinkModelMgr legacy,
            HeatLinkModelMgr newMgr) {
        for (eltabex.legacy_2012_1.domain.IPyroObject legObj : legacy.getMembers()) {
            if (legObj instanceof Composite) {
                eltabex.legacy_2012_1.domain.devices.detectors.HeatLinkModelMgr oldSubComp =
                        (eltabex.legacy_2012_1.domain.devices.detectors.HeatLinkModelMgr) legObj;
                HeatLinkModelMgr newSubComp = new HeatLinkModelMgr(oldSubComp.getName());
                newMgr.add(fromLegacyHeatLinkMgr(oldSubComp, newSubComp));
                continue;
            }
            HeatLinkModel model = (HeatLinkModel) legObj;

            eltabex.domain.devices.detectors.HeatLinkModel newModel = new eltabex.domain.devices.detectors.HeatLinkModel(
                    model.getName(), ConvertUtil.c(model.getRti()), ConvertUtil.c(model.getInitialTemp()),
                    ConvertUtil.c(model.getActivationTemp()));
            assert newModel != null;
            makeAvailableForDelayLoad(newModel, model);
            newMgr.add(newModel);
        }
        return newMgr;
    }

    private SmokeLinkModelMgr fromLegacySmokeLinkMgr(
            eltabex.legacy_2012_1.domain.devices.detectors.SmokeLinkModelMgr legacy, SmokeLinkModelMgr newMgr) {
        for (eltabex.legacy_2012_1.domain.IPyroObject legObj : legacy.getMembers()) {
            if (legObj instanceof Composite) {
                eltabex.legacy_2012_1.domain.devices.detectors.SmokeLinkModelMgr oldSubComp =
                        (eltabex.legacy_2012_1.domain.devices.detectors.SmokeLinkModelMgr) legObj;
                SmokeLinkModelMgr newSubComp = new SmokeLinkModelMgr(oldSubComp.getName());
                newMgr.add(fromLegacySmokeLinkMgr(oldSubComp, newSubComp));
                continue;
            }
            SmokeLinkModel legModel = (SmokeLinkModel) legObj;
            eltabex.domain.devices.detectors.SmokeLinkModel convertedModel = fromLegacySmokeLink(legModel);
            assert convertedModel != null;
            // Same null guard as for controls; fromLegacySmokeLink always returns a model.
            if (convertedModel != null) {
                newMgr.add(convertedModel);
            } else {
                addUnableToLoadWarn(legModel.getName(), Intl.intl("smoke link model"));
            }
        }
        return newMgr;
    }

    private eltabex.domain.devices.detectors.SmokeLinkModel fromLegacySmokeLink(SmokeLinkModel legacy) {
        eltabex.domain.devices.detectors.SmokeLinkModel model = new eltabex.domain.devices.detectors.SmokeLinkModel(
                legacy.getName(), ConvertUtil.c(legacy.getActivationObscuration()), null,
                fromLegacySmokeLinkSpec(legacy.getSpec()));
        try {
            // The particle and smoke-species references are resolved later by reflection on the
            // named private field. Renaming that field makes getDeclaredField throw, and the error
            // is rethrown unchecked, so conversion stops.
            registerForDelayLoad(
                    model,
                    eltabex.domain.devices.detectors.SmokeLinkModel.class
                            .getDeclaredField("d_smokeSpecies"),
                    legacy.getSmokeSpecies());
        } catch (Throwable t) {
            throw new RuntimeException(t);
        }
        model.setFYI(legacy.getFYI());
        makeAvailableForDelayLoad(model,
                legacy);
        return model;
    }

    private eltabex.domain.devices.detectors.SmokeLinkModel.ISpec fromLegacySmokeLinkSpec(SmokeLinkModel.ISpec legacy) {
        // Only the Cleary and Heskestad specs are mapped; any other spec, or null, gives a null
        // spec on the new model.
        if (legacy instanceof SmokeLinkModel.Cleary) {
            SmokeLinkModel.Cleary spec = (SmokeLinkModel.Cleary) legacy;
            return new eltabex.domain.devices.detectors.SmokeLinkModel.Cleary(spec.d_cAlpha, spec.d_cBeta, spec.d_eAlpha,
                    spec.d_eBeta);
        } else if (legacy instanceof SmokeLinkModel.Heskestad) {
            return new eltabex.domain.devices.detectors.SmokeLinkModel.Heskestad(
                    ConvertUtil.c(((SmokeLinkModel.Heskestad) legacy).d_length));
        }
        return null;
    }

    private SprinklerLinkModelMgr fromLegacySprinklerLinkMgr(
            eltabex.legacy_2012_1.domain.devices.detectors.SprinklerLinkModelMgr legacy, SprinklerLinkModelMgr newMgr) {
        for (eltabex.legacy_2012_1.domain.IPyroObject legObj : legacy.getMembers()) {
            if (legObj instanceof Composite) {
                eltabex.legacy_2012_1.domain.devices.detectors.SprinklerLinkModelMgr oldSubComp =
                        (eltabex.legacy_2012_1.domain.devices.detectors.SprinklerLinkModelMgr) legObj;
                SprinklerLinkModelMgr newSubComp = new SprinklerLinkModelMgr(oldSubComp.getName());
                newMgr.add(fromLegacySprinklerLinkMgr(oldSubComp, newSubComp));
                continue;
            }
            SprinklerLinkModel model = (SprinklerLinkModel) legObj;

            // A loaded "Water Spray" model replaces the existing one of that name
            if ("Water Spray".equals(model.getName())) {
                Iterator<?> iterator = newMgr.flatten().iterator();
                while (iterator.hasNext()) {
                    eltabex.domain.devices.detectors.SprinklerLinkModel defModel =
                            (eltabex.domain.devices.detectors.SprinklerLinkModel) iterator.next();
                    if (defModel.getName().equals("Water Spray")) {
                        newMgr.remove(defModel);
                        break;
                    }
                }
            }
            eltabex.domain.devices.detectors.SprinklerLinkModel newModel = new eltabex.domain.devices.detectors.SprinklerLinkModel(
                    model.getName(), ConvertUtil.c(model.getRti()),
                    ConvertUtil.c(model.getInitialTemp()), ConvertUtil.c(model.getActivationTemp()),
                    ConvertUtil.c(model.getCFactor()));
            newModel.setFYI(model.getFYI());
            assert newModel != null;
            makeAvailableForDelayLoad(newModel, model);
            newMgr.add(newModel);
        }
        return newMgr;
    }

    private SprayModelMgr fromLegacySprayMgr(eltabex.legacy_2012_1.domain.devices.sprayers.SprayModelMgr legacy, SprayModelMgr newMgr) {
        // Spray models are flattened, so legacy sub-folders are not rebuilt and every model lands
        // directly in newMgr.
        for (SprayModel model : legacy.flatten()) {
            List<eltabex.domain.devices.sprayers.SprayModel.Jet> newJets = new ArrayList<eltabex.domain.devices.sprayers.SprayModel.Jet>();
            for (SprayModel.Jet jet : model.getJets())
                newJets.add(new eltabex.domain.devices.sprayers.SprayModel.Jet(ConvertUtil.c(jet.d_velocity), ConvertUtil.c(jet.d_orificeDiam),
                        jet.d_flowFrac, ConvertUtil.c(jet.d_long1), ConvertUtil.c(jet.d_long2), ConvertUtil.c(jet.d_lat1),
                        ConvertUtil.c(jet.d_lat2)));

            SprayModel defModel = new SprayModel(null, null);
            // The defaults here are legacy SprayModel's own: the warning fires only when the
            // legacy insertion interval equals that value, and a model with any other interval
            // converts without one.
            if (defModel.getDtInsert() == model.getDtInsert())
                d_warnings.addWarning(new Warning(Intl.intl("EltaBex no longer supports Insertion Interval for Spray Models."),
                        String.format(Intl.intl("Insertion Interval removed from Spray Model, %s."), model.getName())));
            eltabex.domain.devices.sprayers.SprayModel newModel = new eltabex.domain.devices.sprayers.SprayModel(model.getName(),
                    null, ConvertUtil.c(model.getSprayOffset()), fromLegacySprayFlow(model, model.getFlowRate()),
                    model.getDropsPerSecond(), newJets);
            try {
                registerForDelayLoad(
                        newModel,
                        eltabex.domain.devices.sprayers.SprayModel.class
                                .getDeclaredField("d_particle"),
                        model.getParticle());
            } catch (Throwable t) {
                throw new RuntimeException(t);
            }
            newModel.setFYI(model.getFYI());
            makeAvailableForDelayLoad(newModel, model);
            newMgr.add(newModel);
        }
        return newMgr;
    }

    private eltabex.domain.devices.sprayers.SprayModel.FlowRate fromLegacySprayFlow(SprayModel legSprayModel, SprayModel.FlowRate legacy) {
        if (legacy instanceof SprayModel.ExplicitFlowRate) {
            SprayModel.ExplicitFlowRate rate = (SprayModel.ExplicitFlowRate) legacy;
            return new eltabex.domain.devices.sprayers.SprayModel.ExplicitFlowRate(ConvertUtil.c(rate.d_rate),
                    fromLegacyTimeFunc(rate.d_ramp));
        } else if (legacy instanceof SprayModel.PressurizedFlowRate) {
            SprayModel.PressurizedFlowRate rate = (SprayModel.PressurizedFlowRate) legacy;
            return new eltabex.domain.devices.sprayers.SprayModel.PressurizedFlowRate(ConvertUtil.c(rate.d_opPressure),
                    ConvertUtil.c(rate.d_kFactor), fromLegacyTimeFunc(rate.d_ramp));
        } else if (legacy instanceof SprayModel.VaryingFlowRate) {
            SprayModel.VaryingFlowRate rate = (SprayModel.VaryingFlowRate) legacy;
            IRampInput defInput;
            // A ramp input equal to the legacy default maps to the new default constant; any other
            // input goes through fromLegacyRampInput.
            if (rate.d_pressureRamp.getDefaultInput().equals(SprayModel.VaryingFlowRate.DEF_RAMP_INPUT))
                defInput = eltabex.domain.devices.sprayers.SprayModel.VaryingFlowRate.DEF_RAMP_INPUT;
            else
                defInput = fromLegacyRampInput(rate.d_pressureRamp.getDefaultInput());
            IRampInput input;
            if (rate.d_pressureRamp.getInput().equals(SprayModel.VaryingFlowRate.DEF_RAMP_INPUT))
                input = eltabex.domain.devices.sprayers.SprayModel.VaryingFlowRate.DEF_RAMP_INPUT;
            else
                input = fromLegacyRampInput(rate.d_pressureRamp.getInput());

            // Set by either unit branch so that one warning per spray model is added, however many
            // ramp entries were rewritten.
            boolean convertedUnit = false;
            List<Ramp.Entry> newEntries = new ArrayList<Ramp.Entry>();
            for (eltabex.legacy_2012_1.domain.ramp.Ramp.Entry entry : rate.d_pressureRamp.getRecords()) {
                UnitDouble f;
                // Pascal-tagged entries are taken as atmospheres and their number is kept
                // unchanged, on the view that the stored unit tag was wrong rather than the value;
                // for example 2.0 tagged Pa becomes 2.0 atm.
                if (entry.f.getUnit().equals(SI.PASCAL)) {
                    f = new UnitDouble(entry.f.getValueNoUnit(), NonSI.ATMOSPHERE);
                    convertedUnit = true;
                } else if (entry.f.getUnit().equals(NonSI.BAR)) {
                    double fval = entry.f.getValue(SI.PASCAL);
                    f = new UnitDouble(fval, NonSI.ATMOSPHERE);
                    convertedUnit = true;
                } else {
                    f = ConvertUtil.c(entry.f);
                }
                newEntries.add(new Ramp.Entry(ConvertUtil.c(entry.t), f));
            }
            if (convertedUnit)
                d_warnings.addWarning(new Warning(String.format(Intl.intl("Spray Model, %s, contained incorrectly stored Pipe Pressure Ramp units."),
                        legSprayModel.getName()),
                        String.format(Intl.intl("Attempted to auto-correct. Verify values for %s are correct."), legSprayModel.getName())));
            // The ramp keeps the legacy entry order; 12 is passed through unchanged into the Ramp
            // constructor.
            return new eltabex.domain.devices.sprayers.SprayModel.VaryingFlowRate(new Ramp(newEntries, defInput, input,
                    12), ConvertUtil.c(rate.d_opPressure), ConvertUtil.c(rate.d_kFactor),
                    ConvertUtil.c(rate.d_rate), fromLegacyTimeFunc(rate.d_ramp));
        }
        // Any flow rate type other than the three handled here converts to null, and the caller
        // passes that null on to the new SprayModel.
        return null;
    }

    /**
     * A device is skipped with an "unable to load" warning when fromLegacyDevc returns null, so
     * one bad device does not stop the rest of the tree from loading.
     */
    private DeviceManager fromLegacyDevcMgr(eltabex.legacy_2012_1.domain.devices.DeviceManager legacy, DeviceManager newMgr, Serialized ser) {
        for (eltabex.legacy_2012_1.domain.IPyroObject legObj : legacy.getMembers()) {
            if (legObj instanceof Composite) {
                eltabex.legacy_2012_1.domain.devices.DeviceManager oldSubComp = (eltabex.legacy_2012_1.domain.devices.DeviceManager) legObj;
                DeviceManager newSubComp = new DeviceManager(oldSubComp.getName());
                newMgr.add(fromLegacyDevcMgr(oldSubComp, newSubComp, ser));
                continue;
            }
            eltabex.legacy_2012_1.domain.devices.IDevice legDevc = (eltabex.legacy_2012_1.domain.devices.IDevice) legObj;
            IDevice newDev = fromLegacyDevc(legDevc, ser);
            if (newDev != null) {
                newMgr.add(newDev);
            } else {
                addUnableToLoadWarn(legDevc.getName(), Intl.intl("device"));
            }
        }
        return newMgr;
    }

}
