package eltabex.io.eltabexV5V6;

import java.awt.Color;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import eltabex.Intl;
import eltabex.domain.CustomFDSProps;
import eltabex.domain.ExSpecList;
import eltabex.domain.FloorManager;
import eltabex.domain.GridList;
import eltabex.domain.IPyroObject;
import eltabex.domain.ModelImage;
import eltabex.domain.bridge.BridgeList;
import eltabex.domain.geom.EvacProps;
import eltabex.domain.geom.FDSObject;
import eltabex.domain.geom.ModelComposite;
import eltabex.domain.geom.PartCloud;
import eltabex.domain.particle.IColoring;
import eltabex.domain.particle.Output;
import eltabex.domain.particle.Particle;
import eltabex.domain.particle.ParticleList;
import eltabex.domain.zones.ZoneMgr;
import eltabex.legacy_2012_1.LegacyDictionary_2012_1;
import eltabex.legacy_2012_1.domain.Composite;
import eltabex.legacy_2012_1.domain.ExSpec;
import eltabex.legacy_2012_1.domain.Floor;
import eltabex.legacy_2012_1.domain.Grid;
import eltabex.legacy_2012_1.domain.boundcond.surf.Surface;
import eltabex.legacy_2012_1.domain.geom.AFDSObject;
import eltabex.legacy_2012_1.domain.geom.GenericGeomSrc;
import eltabex.legacy_2012_1.domain.geom.Hole;
import eltabex.legacy_2012_1.domain.geom.IModelObj;
import eltabex.legacy_2012_1.domain.geom.InitRegion;
import eltabex.legacy_2012_1.domain.geom.Obstruction;
import eltabex.legacy_2012_1.domain.geom.Vent;
import eltabex.legacy_2012_1.domain.zones.Leak;
import eltabex.legacy_2012_1.domain.zones.LeakMgr;
import eltabex.legacy_2012_1.domain.zones.Zone;

import melvotra.geometry.objs.AABoxGeom;
import melvotra.geometry.objs.AARectangle;
import melvotra.units.UnitDouble;
import melvotra.units.UnitPoint3D;
import melvotra.util.Warning;
import melvotra.util.WarningReport;

public class Convert {
    private WarningReport<Warning> d_warnings;
    private Map<Object, DelayedRef> d_delayLoadMap;
    private Map<InitRegion, eltabex.domain.geom.InitRegion> d_initRegions;
    private final LegacyDictionary_2012_1 d_dictionary;
    private final Set<PartCloud> d_staticPartClouds;
    @SuppressWarnings("unchecked")
    private ModelComposite fromLegacyModelComp(eltabex.legacy_2012_1.domain.geom.ModelComposite legacy, ModelComposite newComp) {
        newComp.setName(legacy.getName());
        ModelComposite newSubComp;
        eltabex.domain.geom.IModelObj convertedComp;

        for (eltabex.legacy_2012_1.domain.IPyroObject legObj : legacy.getMembers()) {
            if (legObj instanceof Composite) { // Handle composite
                eltabex.legacy_2012_1.domain.geom.ModelComposite oldSubComp = (eltabex.legacy_2012_1.domain.geom.ModelComposite) legObj;
                newSubComp = new ModelComposite(oldSubComp.getName());
                // Recurse
                newComp.add(fromLegacyModelComp(oldSubComp, newSubComp));
                continue;
            }

            // Everything else is leaf
            IModelObj legGeom = (IModelObj) legObj;
            convertedComp = fromLegacyModelObj(legGeom);
            // Conversion returns null only for legacy types none of the branches handle; with
            // assertions enabled that stops here, otherwise the object is skipped and a warning is
            // recorded.
            assert convertedComp != null;
            if (convertedComp != null) {
                newComp.add(convertedComp);
            } else {
                addUnableToLoadWarn(legGeom.getName(), Intl.intl("geometry object"));
            }
        }
        return newComp;
    }

    private eltabex.domain.geom.IModelObj fromLegacyModelObj(IModelObj legacy) {
        eltabex.domain.geom.IModelObj newObj = null;
        if (legacy instanceof GenericGeomSrc) {
            GenericGeomSrc geom = (GenericGeomSrc) legacy;
            newObj = new eltabex.domain.geom.GenericGeomSrc(
                    geom.getName(),
                    fromLegacyNode(geom.getGeom(), geom.getTexCoordGen()),
                    fromLegacyProp(geom.getDisplayProps()));
        } else if (legacy instanceof Hole) {
            Hole hole = (Hole) legacy;
            newObj = new eltabex.domain.geom.Hole(hole.getName(), fromLegacyNode(hole.getGeom()));
            setFDSObjectProps(hole, (eltabex.domain.geom.FDSObject) newObj);
        } else if (legacy instanceof Obstruction) {
            Obstruction obst = (Obstruction) legacy;
            List<eltabex.domain.boundcond.surf.Surface> newSurfs = new ArrayList<eltabex.domain.boundcond.surf.Surface>();
            for (Surface oldSurf : obst.getSurfaces()) {
                // Each legacy surface must already be registered in the delay-load map before
                // obstructions are converted; a missing entry makes get() fail on null here.
                newSurfs.add((eltabex.domain.boundcond.surf.Surface) d_delayLoadMap.get(oldSurf).get());
            }
            eltabex.domain.boundcond.surf.Surface[] newSurfArray = newSurfs.toArray(new eltabex.domain.boundcond.surf.Surface[newSurfs.size()]);
            eltabex.domain.geom.Obstruction newObst = new eltabex.domain.geom.Obstruction(
                    obst.getName(), fromLegacyNode(obst.getGeom()),
                    newSurfArray); // FIXME - possible incorrect faces case
            //TODO null surf handling
            newObst.setBulkDensity(ConvertUtil.c(obst.getBulkDensity()));
            // Clearing every bit but bit 2 (0xFD) turns off all options except Smooth before the
            // legacy mask is reapplied, so only flags set in the legacy object end up on.
            newObst.setOptions(0xFD, false); // Set everything but Smooth
            if ((obst.getSetOptions() & 2) != 0) { //was smooth
                d_warnings.addWarning(new Warning(Intl.intl("EltaBex no longer supports Smooth surfaces."), String.format(Intl.intl("Smooth option removed from obstruction, %s."), obst.getName())));
            }
            // Bit 2 is masked out of the legacy options, so Smooth is never set on a converted
            // obstruction; the warning above is the only trace that it was dropped.
            newObst.setOptions(obst.getSetOptions() & (~2), true); // No smooth
            newObj = newObst;
            setFDSObjectProps(obst, (eltabex.domain.geom.FDSObject) newObj);
        } else if (legacy instanceof InitRegion) {
            InitRegion init = (InitRegion) legacy;
            newObj = new eltabex.domain.geom.InitRegion(
                    init.getName(), (AABoxGeom) fromLegacyNode(init.getGeom()).flatten().getLocalGeom());
            ((eltabex.domain.geom.InitRegion) newObj).setDensity(ConvertUtil.c(init.getDensity()));
            ((eltabex.domain.geom.InitRegion) newObj).setTemperature(ConvertUtil.c(init.getTemperature()));
            // Init regions are also kept in their own map, keyed by the legacy object, apart from
            // the general delay-load map.
            d_initRegions.put(init, (eltabex.domain.geom.InitRegion) newObj);
            setFDSObjectProps(init, (eltabex.domain.geom.FDSObject) newObj);
        } else if (legacy instanceof eltabex.legacy_2012_1.domain.geom.PartCloud) {
            //TODO might not need a registration mechanism here
            eltabex.legacy_2012_1.domain.geom.PartCloud cloud = (eltabex.legacy_2012_1.domain.geom.PartCloud) legacy;
            PartCloud newPC = new PartCloud(cloud.getName(), null, (AABoxGeom) fromLegacyNode(cloud.getGeom()).flatten().getLocalGeom());
            newObj = newPC;
            newPC.setInitDrops(fromLegacyPCDropCount(cloud.getInitDrops()));
            newPC.setInsertion(fromLegacyPCInsert(cloud.getInsertion()));
            // Static clouds are collected separately so they can be handled after conversion.
            if (cloud.isStatic()) {
                d_staticPartClouds.add(newPC);
            }
            // particle is filled in on delayed load
            try {
                // The particle field is left null in the constructor and filled in by reflection
                // later, so renaming d_particle in PartCloud breaks conversion at runtime, not at
                // compile time.
                registerForDelayLoad(newObj, PartCloud.class.getDeclaredField("d_particle"), cloud.getParticle());
            } catch (Throwable t) {
                throw new RuntimeException(t);
            }
            setFDSObjectProps(cloud, (eltabex.domain.geom.FDSObject) newObj);
        } else if (legacy instanceof Vent) {
            Vent vent = (Vent) legacy;
            eltabex.legacy_2012_1.domain.geom.Vent.VentGeom vg = vent.getGeom();
            AARectangle geom = new AARectangle(
                    vg.d_plane, vg.d_planeVal, vg.d_minx, vg.d_miny, vg.d_maxx, vg.d_maxy, false);
            UnitPoint3D centerPoint = null;
            UnitDouble spreadRate = null;
            // Fire spread is optional; without it both center point and spread rate stay null.
            if (vent.getFireSpread() != null) {
                centerPoint = vent.getFireSpread().d_source.fromLegacy(d_dictionary);
                spreadRate = vent.getFireSpread().d_spreadRate.fromLegacy(d_dictionary);
            }
            newObj = new eltabex.domain.geom.Vent(
                    vent.getName(), null, geom, spreadRate, centerPoint);
            // surface is filled in on delayed load
            try {
                // As with particle clouds, d_surf is set later by reflection; the field name must
                // match eltabex.domain.geom.Vent exactly.
                registerForDelayLoad(newObj, eltabex.domain.geom.Vent.class.getDeclaredField("d_surf"), vent.getSurface());
            } catch (Throwable t) {
                throw new RuntimeException(t);
            }
            if (vent.getOpenProps() != null) {
                // Open-vent species mass fractions cannot be carried over, so they are dropped
                // with a warning while temperature and pressure are kept.
                if (!vent.getOpenProps().species.isEmpty()) {
                    d_warnings.addWarning(new Warning(Intl.intl("EltaBex no longer supports Open Vent Species Mixture Fractions."), String.format(Intl.intl("%s dropped from Vent %s."), "MASS_FRACTION", vent.getName())));
                }
                ((eltabex.domain.geom.Vent) newObj).setOpenProps(new eltabex.domain.geom.Vent.OpenProps(
                        ConvertUtil.c(vent.getOpenProps().temp), fromLegacyTBV(vent.getOpenProps().pressure)));
            }
            setFDSObjectProps(vent, (eltabex.domain.geom.FDSObject) newObj);
        }
        // Only FDS objects are recorded in the connections map; generic geometry sources are not.
        if (legacy instanceof AFDSObject) {
            //TODO shouldn't this register zone as well?
            addToConnectionsMap(newObj, legacy);
        }
        if (newObj != null) {
            newObj.setVisible(legacy.isVisible());
            newObj.setEnabled(legacy.isEnabled());
            // Registering legacy to new lets later delay-load references to this legacy object
            // resolve to the converted one.
            makeAvailableForDelayLoad(newObj, legacy);
        }
        return newObj;
    }

    /**
     * A count that is not constant is assumed to be density-based; any other subtype fails the
     * cast below.
     */
    private PartCloud.IDropletCount fromLegacyPCDropCount(
            eltabex.legacy_2012_1.domain.geom.PartCloud.IDropletCount count) {
        if (count instanceof eltabex.legacy_2012_1.domain.geom.PartCloud.ConstDropletCount) {
            eltabex.legacy_2012_1.domain.geom.PartCloud.ConstDropletCount cdc =
                    (eltabex.legacy_2012_1.domain.geom.PartCloud.ConstDropletCount) count;
            return new PartCloud.ConstDropletCount(cdc.d_dropCount);
        }
        assert count instanceof eltabex.legacy_2012_1.domain.geom.PartCloud.DropDensityCount;
        eltabex.legacy_2012_1.domain.geom.PartCloud.DropDensityCount ddc =
                (eltabex.legacy_2012_1.domain.geom.PartCloud.DropDensityCount) count;
        return new PartCloud.DropDensityCount(ConvertUtil.c(ddc.d_density));
    }

    /**
     * Insertion is either once or periodic; any other subtype fails the cast below.
     */
    private PartCloud.IInsertion fromLegacyPCInsert(
            eltabex.legacy_2012_1.domain.geom.PartCloud.IInsertion insertion) {
        if (insertion instanceof eltabex.legacy_2012_1.domain.geom.PartCloud.InsertOnce) {
            eltabex.legacy_2012_1.domain.geom.PartCloud.InsertOnce ionce =
                    (eltabex.legacy_2012_1.domain.geom.PartCloud.InsertOnce) insertion;
            return new PartCloud.InsertOnce(ConvertUtil.c(ionce.massPerVolume));
        }
        assert insertion instanceof eltabex.legacy_2012_1.domain.geom.PartCloud.InsertPeriodically;
        eltabex.legacy_2012_1.domain.geom.PartCloud.InsertPeriodically iper =
                (eltabex.legacy_2012_1.domain.geom.PartCloud.InsertPeriodically) insertion;
        return new PartCloud.InsertPeriodically(ConvertUtil.c(iper.dt), ConvertUtil.c(iper.massPerTime));
    }

    private void setFDSObjectProps(eltabex.legacy_2012_1.domain.geom.FDSObject legacy,
                                   eltabex.domain.geom.FDSObject newObj) {
        newObj.setColors(legacy.getColors());
        newObj.setEvac(EvacProps.get(
                legacy.getEvac().evacuation,
                (eltabex.domain.Grid) d_delayLoadMap.get(legacy.getEvac().mesh).get()));
    }

    @SuppressWarnings("unchecked")
    private GridList fromLegacyGridList(eltabex.legacy_2012_1.domain.GridList legacy, GridList newGridList) {
        GridList newSubComp;
        eltabex.domain.Grid convertedGrid;

        for (eltabex.legacy_2012_1.domain.IPyroObject legObj : legacy.getMembers()) {
            if (legObj instanceof Composite) { // Handle composite
                eltabex.legacy_2012_1.domain.GridList oldSubComp = (eltabex.legacy_2012_1.domain.GridList) legObj;
                newSubComp = new GridList(oldSubComp.getName());
                // Recurse
                newGridList.add(fromLegacyGridList(oldSubComp, newSubComp));
                continue;
            }

            // Everything else is leaf
            Grid legGrid = (Grid) legObj;
            convertedGrid = fromLegacyGrid(legGrid);
            assert convertedGrid != null;
            if (convertedGrid != null) {
                newGridList.add(convertedGrid);
            } else {
                addUnableToLoadWarn(legGrid.getName(), Intl.intl("mesh"));
            }
        }
        return newGridList;
    }

    public eltabex.domain.Grid fromLegacyGrid(Grid legacy) {
        if (legacy == null) {
            return null;
        }
        eltabex.domain.Grid newGrid = new eltabex.domain.Grid(
                legacy.getName(),
                ConvertUtil.c(legacy.getMinPoint()), ConvertUtil.c(legacy.getMaxPoint()),
                ConvertUtil.c(legacy.getXDivisions()),
                ConvertUtil.c(legacy.getYDivisions()),
                ConvertUtil.c(legacy.getZDivisions()));
        newGrid.setFYI(legacy.getFYI());
        if (legacy.getColor() != null) {
            newGrid.setColor(new Color(
                    legacy.getColor().getRed(), legacy.getColor().getGreen(), legacy.getColor().getBlue(), 255));
            // Meshes are always made opaque: alpha is forced to 255 and a warning is recorded when
            // the legacy color was translucent.
            if (legacy.getColor().getAlpha() < 255) {
                d_warnings.addWarning(new Warning(Intl.intl("EltaBex no longer supports transparency for MESHES."),
                        String.format(Intl.intl("Parameter Alpha dropped from MESH %s"), legacy.getName())));
            }
        }
        newGrid.setSyncTimeStep(legacy.syncTimeStep());
        // Visibility of legacy meshes is ignored; every converted mesh starts visible.
        newGrid.setVisible(true); // Always true for now
        newGrid.setEvacuation(legacy.getEvacuation());
        newGrid.setEvacHumans(legacy.getEvacHumans());
        newGrid.setEvacZOffset(ConvertUtil.c(legacy.getEvacZOffset()));
        makeAvailableForDelayLoad(newGrid, legacy);
        return newGrid;
    }

    private ZoneMgr fromLegacyZoneMgr(eltabex.legacy_2012_1.domain.zones.ZoneMgr legacy, ZoneMgr newMgr) {
        // Mapping the outer zones first lets leaks that reference the legacy outer zone resolve to
        // the new manager's outer zone.
        makeAvailableForDelayLoad(newMgr.getOuter(), legacy.getOuter());

        ZoneMgr newSubComp;
        eltabex.domain.zones.Zone convertedZone;

        for (eltabex.legacy_2012_1.domain.IPyroObject legObj : legacy.getMembers()) {
            if (legObj instanceof Composite) { // Handle composite
                eltabex.legacy_2012_1.domain.zones.ZoneMgr oldSubComp = (eltabex.legacy_2012_1.domain.zones.ZoneMgr) legObj;
                newSubComp = new ZoneMgr(oldSubComp.getName());
                // Recurse
                newMgr.add(fromLegacyZoneMgr(oldSubComp, newSubComp));
                continue;
            }
            // Everything else is leaf
            Zone oldZone = (Zone) legObj;
            // The outer zone is not added as a member; it was already mapped to the new manager's
            // outer zone at the top, which assumes there is only one.
            if (!oldZone.isOuter()) { //assumes Outer is singular
                convertedZone = fromLegacyZone(oldZone);
                assert convertedZone != null;
                if (convertedZone != null) {
                    newMgr.add(convertedZone);
                } else {
                    addUnableToLoadWarn(oldZone.getName(), Intl.intl("zone"));
                }
            }
        }
        return newMgr;
    }

    private eltabex.domain.zones.Zone fromLegacyZone(Zone legacy) {
        if (legacy == null) {
            return null;
        } else if (d_delayLoadMap.containsKey(legacy)) {
            return (eltabex.domain.zones.Zone) d_delayLoadMap.get(legacy).get();
        } else {
            eltabex.domain.zones.Zone newZone = new eltabex.domain.zones.Zone(legacy.getName(), ConvertUtil.c(legacy.getBox()));
            newZone.setVisible(legacy.isVisible()); //TODO should this be true at present?
            newZone.setColor(legacy.getColor());
            makeAvailableForDelayLoad(newZone, legacy);
            return newZone;
        }
    }

    private BridgeList fromLegacyBridgeList(LeakMgr legacy, BridgeList newMgr) {
        BridgeList newSubComp;
        eltabex.domain.zones.Leak convertedLeak;
        for (eltabex.legacy_2012_1.domain.IPyroObject legObj : legacy.getMembers()) {
            if (legObj instanceof LeakMgr) { // Handle composite
                LeakMgr oldSubComp = (LeakMgr) legObj;
                newSubComp = new BridgeList(oldSubComp.getName());
                // Recurse
                newMgr.add(fromLegacyBridgeList(oldSubComp, newSubComp));
                continue;
            }

            // Everything else is leaf
            Leak legLeak = (Leak) legObj;
            convertedLeak = fromLegacyLeak(legLeak);
            assert convertedLeak != null;
            newMgr.add(convertedLeak);
        }
        // Every legacy leak yields exactly one converted leak, so the flattened counts must match.
        assert legacy.flatten().size() == newMgr.flatten().size();
        return newMgr;
    }

    private eltabex.domain.zones.Leak fromLegacyLeak(Leak legacy) {
        eltabex.domain.zones.Leak newLeak = new eltabex.domain.zones.Leak(null, null, ConvertUtil.c(legacy.area));
        //zones must be loaded later, so setup reference in proxy container
        try {
            // Zones may not be converted yet when leaks are read, so both zone fields start null
            // and are bound later by reflected field name; zone1 and zone2 must keep these names
            // in Leak.
            registerForDelayLoad(newLeak, eltabex.domain.zones.Leak.class.getDeclaredField("zone1"), legacy.zone1);
        } catch (Throwable t) {
            throw new RuntimeException(t);
        }
        try {
            registerForDelayLoad(newLeak, eltabex.domain.zones.Leak.class.getDeclaredField("zone2"), legacy.zone2);
        } catch (Throwable t) {
            throw new RuntimeException(t);
        }

        addToConnectionsMap(newLeak, legacy);
        return newLeak;
    }

    private FloorManager fromLegacyFloorMgr(eltabex.legacy_2012_1.domain.FloorManager legacy, FloorManager newMgr) {
        // The new manager holds a default floor, which is cleared so only legacy floors remain.
        newMgr.clear(); // remove default floor

        FloorManager newSubComp;
        eltabex.domain.Floor convertedFloor;

        for (eltabex.legacy_2012_1.domain.IPyroObject legObj : legacy.getMembers()) {
            if (legObj instanceof Composite) { // Handle composite
                eltabex.legacy_2012_1.domain.FloorManager oldSubComp = (eltabex.legacy_2012_1.domain.FloorManager) legObj;
                newSubComp = new FloorManager(oldSubComp.getName());
                // Recurse
                newMgr.add(fromLegacyFloorMgr(oldSubComp, newSubComp));
                continue;
            }

            // Everything else is leaf
            Floor legFloor = (Floor) legObj;
            convertedFloor = fromLegacyFloor(legFloor);
            assert convertedFloor != null;
            if (convertedFloor != null) {
                newMgr.add(convertedFloor);
            } else {
                addUnableToLoadWarn(legFloor.getName(), Intl.intl("floor"));
            }
        }
        return newMgr;
    }

    private eltabex.domain.Floor fromLegacyFloor(Floor legacy) {
        eltabex.domain.Floor newFloor = new eltabex.domain.Floor(legacy.getName(),
                ConvertUtil.c(legacy.getElevation()),
                ConvertUtil.c(legacy.getSlabThickness()),
                ConvertUtil.c(legacy.getWallHeight()),
                fromLegacyImg(legacy.getBgImage()),
                eltabex.domain.Floor.DEFAULT_COLOR); // legacy floor color is not carried over
        return newFloor;
    }

    private ModelImage fromLegacyImg(eltabex.legacy_2012_1.domain.texture.ModelImage legacy) {
        return legacy != null ?
                new ModelImage(fromLegacyImage(legacy.getImage()), ConvertUtil.c(legacy.getLWTransform()), legacy.getOpacity()) :
                null;
    }

    @SuppressWarnings("unchecked")
    private ParticleList fromLegacyPartList(eltabex.legacy_2012_1.domain.particle.ParticleList legacy, ParticleList newList,
                                            ExSpecList specList) {
        ParticleList newSubComp;
        Particle newPart;
        // This default list is built on every call and recursion, yet is not used by the code
        // below.
        eltabex.legacy_2012_1.domain.particle.ParticleList legDefList = new eltabex.legacy_2012_1.domain.particle.ParticleList();
        legDefList.addDefaults();
        for (eltabex.legacy_2012_1.domain.IPyroObject legObj : legacy.getMembers()) {
            if (legObj instanceof Composite) { // Handle composite
                eltabex.legacy_2012_1.domain.particle.ParticleList oldSubComp = (eltabex.legacy_2012_1.domain.particle.ParticleList) legObj;
                newSubComp = new ParticleList(oldSubComp.getName());
                // Recurse
                newList.add(fromLegacyPartList(oldSubComp, newSubComp, specList));
                continue;
            }

            // Everything else is leaf
            eltabex.legacy_2012_1.domain.particle.Particle legPart = (eltabex.legacy_2012_1.domain.particle.Particle) legObj;
            newPart = fromLegacyParticle(legPart, newList, specList);
            assert newPart != null;
            if (newPart != null) {
                newList.add(newPart);
            } else {
                addUnableToLoadWarn(legPart.getName(), Intl.intl("particle"));
            }
        }
        return newList;
    }

    private Particle fromLegacyParticle(
            eltabex.legacy_2012_1.domain.particle.Particle legacy, ParticleList partList, ExSpecList specList) {
        Output output = new Output(
                ConvertUtil.c(legacy.getDescription().getOutput().d_age),
                legacy.getDescription().getOutput().d_samplingFactor);
        IColoring coloring = createColoringFromLegacyPartDesc(legacy.getDescription());
        // The type is first set to LIQUID and then overwritten from the legacy description on the
        // next line.
        Particle newPart = new Particle(legacy.getName(), Particle.Type.LIQUID, output, coloring);
        setTypeFromLegacyPartDesc(legacy.getDescription(), newPart);
        //Species
        eltabex.domain.ExSpec partSpec
                = createSpeciesFromLegacyPartDesc(legacy, legacy.getDescription());
        // A species derived from the particle description is added to the shared species list and
        // linked to the particle; a null result leaves the particle with no species.
        if (partSpec != null) {
            specList.add(partSpec);
            newPart.setSpecies(partSpec);
        }
        //Custom Props
        CustomFDSProps newCustomProps = CustomFDSProps.get(
                convertDataFromLegacyPartDesc(legacy.getDescription(), newPart));
        // Custom props from the legacy object are merged with the props derived from the
        // description.
        newPart.setCustomFDSProps(CustomFDSProps.union(fromLegacyCustomFDS(legacy.getCustomFDSProps()), newCustomProps));
        newPart.setFYI(legacy.getFYI());
        String partName = newPart.getName();
        // If the list already holds a particle with this name, the existing one is renamed with a
        // "_1" suffix so the new particle keeps the original name; for example an existing "WATER"
        // becomes "WATER_1". A third particle of the same name would rename the one currently
        // holding it, so an earlier "WATER_1" could clash.
        Particle nameStealer = partList.get(partName);
        if (nameStealer != null) {
            nameStealer.setName(partName + "_1"); // rename the existing particle that has the same name
        }
        // Unlike the other converters, this does not add the particle to partList; the caller adds
        // it after the rename above.
        makeAvailableForDelayLoad(newPart, legacy);
        return newPart;
    }
}
