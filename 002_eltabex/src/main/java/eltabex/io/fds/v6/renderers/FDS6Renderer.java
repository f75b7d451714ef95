/*
 * Writes a model's objects as an FDS 6 input file, then the companion files the preferences ask
 * for. The File overload opens the .fds file as UTF-8 and calls the Filenames overload. That
 * overload runs one pass of the record renderers, then adds the model's unprocessed records and
 * TAIL. Each pass builds a fresh set of renderers that share one FDSNameMap, PinConnectionRenderer
 * and QuantityMap, so an ID given by an earlier renderer is known to the later ones. The
 * obstruction and vent indexes of the last pass are kept in fields, so writeGeom must run after
 * the .fds file has been written.
 */
package eltabex.io.fds.v6.renderers;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import eltabex.PyroMod;
import eltabex.PyroPrefs;
import eltabex.domain.IPyroObject;
import eltabex.domain.dependencies.DepSnapshot;
import eltabex.domain.geom.IObstruction;
import eltabex.domain.geom.Vent;
import eltabex.io.fds.FDSGrammar;
import eltabex.io.fds.FDSParseException;
import eltabex.io.fds.FDSParseRecord;
import eltabex.io.fds.FDSPrintRenderer;
import eltabex.io.fds.FDSRenderProps;
import eltabex.io.fds.FDSRenderRecord;
import eltabex.io.fds.FDSRenderer;
import eltabex.io.fds.FDSWarningReport;
import eltabex.io.fds.IFDSRecordRenderer;
import eltabex.io.fds.v6.FDS6Const;
import eltabex.io.fds.v6.QuantityMap;

import melvotra.image.IImage;

/**
 * Writes a model as an FDS 6 input file. The record renderers run in file order: the single
 * records (HEAD, TIME, MISC, ...), meshes, species, reactions, materials, surfaces, particles, devices, controls,
 * obstructions, holes, vents, HVAC, initial regions, particle clouds, pressure zones, FDS+Evac objects, output requests (SLCF, ISOF, PROF, BNDF), then the records the model keeps as text ("additional records") and TAIL.
 */
public class FDS6Renderer extends FDSRenderer
{
   public FDS6Renderer(PyroMod model, FDSRenderProps props, RENDER_ORIGIN origin)
   {
      super(model, props, origin);
   }

   /** The renderers of one pass, in the order they write. */
   private static class Pass
   {
      /**
       * Shared by every renderer of the pass, so an ID is generated once per object and later
       * records name it by that same ID.
       */
      final FDSNameMap nameMap = new FDSNameMap();
      /**
       * This renderer is last in the list and is given no objects of its own; the other renderers
       * hand it records and pins as they run.
       */
      final PinConnectionRenderer pinConns = new PinConnectionRenderer(nameMap);
      final QuantityMap quantityMap = new QuantityMap(nameMap);
      final ControlRenderer ctrlRenderer = new ControlRenderer(nameMap, pinConns);
      final ExSpecRenderer specRenderer = new ExSpecRenderer(nameMap);
      final GeomRenderer geomRenderer;
      final VentRenderer ventRenderer;
      final Map<Vent, String> ventNames = new HashMap<>();
      /**
       * These write into one shared SingletonRecords before any other record is written.
       */
      final List<AFDS6Renderer> singletons = new ArrayList<>();
      final List<AFDS6Renderer> renderers = new ArrayList<>();

      /**
       * chid may be null (renderObjects passes null) and only reaches SimParamsRenderer.
       */
      Pass(PyroMod model, String chid, RENDER_ORIGIN origin)
      {
         geomRenderer = new GeomRenderer(model.getRasterizations(), pinConns);
         ventRenderer = new VentRenderer(pinConns, nameMap, specRenderer, ventNames);
         singletons.add(new SimParamsRenderer(chid));
         singletons.add(new Plot3dRenderer(quantityMap));
         // The parallel flag is true only for the MPI and cluster run origins, so only those files
         // get the MPI_PROCESS GridRenderer works out.
         renderers.add(new GridRenderer(nameMap, origin == RENDER_ORIGIN.RUN_FDS_MPI || origin == RENDER_ORIGIN.RUN_FDS_CLUSTER));
         renderers.add(specRenderer);
         renderers.add(new ReactionRenderer(nameMap));
         renderers.add(new MaterialRenderer(nameMap));
         SurfaceRenderer surfRenderer = new SurfaceRenderer(nameMap, pinConns);
         renderers.add(surfRenderer);
         renderers.add(new ParticleRenderer(nameMap));
         // The control renderer is handed to the device renderer before its own place in the list,
         // which comes after the devices.
         renderers.add(new DeviceRenderer(nameMap, pinConns, quantityMap, ctrlRenderer));
         // the surfaces' ramps that devices drive, once the devices' records have their IDs
         renderers.add(new AFDS6Renderer()
         {
            @Override
            protected void doneRendering(IFDSRecordRenderer props)
            {
               surfRenderer.renderDeviceRamps(props);
            }
         });
         // controls follow the devices they read and precede the objects they open or remove
         renderers.add(ctrlRenderer);
         // typesOf also gives this renderer every IObstruction, beyond the types it declares
         // itself.
         renderers.add(geomRenderer);
         renderers.add(new HoleRenderer(nameMap, pinConns));
         renderers.add(ventRenderer);
         renderers.add(new HvacRenderer(nameMap, pinConns));
         renderers.add(new InitRegionRenderer(nameMap));
         renderers.add(new PartCloudRenderer(nameMap, pinConns));
         renderers.add(new ZoneRenderer(nameMap));
         renderers.add(new EvacRenderer(nameMap));
         renderers.add(new OutputRenderer(nameMap, quantityMap));
         renderers.add(pinConns);
      }
   }

   /**
    * A LinkedHashSet drops a type that is declared twice and keeps the declared order.
    */
   private static Set<Class<? extends IPyroObject>> typesOf(AFDS6Renderer r)
   {
      Set<Class<? extends IPyroObject>> types = new LinkedHashSet<>();
      r.getPyroTypes(types);
      if (r instanceof GeomRenderer)
         types.add(IObstruction.class);
      return types;
   }

   /**
    * Matches by instance, so subclasses count; a renderer with an empty type set receives no
    * objects.
    */
   private static boolean isA(IPyroObject obj, Set<Class<? extends IPyroObject>> types)
   {
      for (Class<? extends IPyroObject> c : types)
         if (c.isInstance(obj))
            return true;
      return false;
   }

   /**
    * imgFilenames is not used here, and no CHID is given.
    */
   @Override
   public void renderObjects(IFDSRecordRenderer props, Collection<? extends IPyroObject> objs, DepSnapshot deps,
      Map<IImage, String> imgFilenames)
   {
      renderPass(props, objs, deps, null);
   }

   /** Renders the objects and the objects they depend on in one pass; chid may be null. */
   private Pass renderPass(IFDSRecordRenderer props, Collection<? extends IPyroObject> objs, DepSnapshot deps,
      String chid)
   {
      // A new Pass on each call, so names, mesh numbers and collected ramps from an earlier render
      // do not carry over.
      Pass pass = new Pass(getModel(), chid, getRenderOrigin());

      // objects asked for, then the objects they depend on
      Set<IPyroObject> explicit = Collections.newSetFromMap(new java.util.IdentityHashMap<>());
      // An identity set, so two distinct objects that are equal by equals() are still told apart.
      explicit.addAll(objs);
      // The requested objects come first in their given order, followed by the depended-on objects
      // not among them.
      List<IPyroObject> all = new ArrayList<>(objs);
      for (IPyroObject dep : deps.getAllDependedOn())
         if (!explicit.contains(dep))
            all.add(dep);

      SingletonRecords sr = new SingletonRecords();
      for (AFDS6Renderer r : pass.singletons)
         r.fillSingletonRecords(sr, select(r, all, explicit, deps));
      // A singleton record with no known and no unknown properties is left out, so an empty MISC,
      // for example, writes nothing.
      for (FDSRenderRecord rec : sr.getRecords())
         if (!rec.getProperties().isEmpty() || !rec.getUnknownProps().isEmpty())
            props.render(rec, null);

      for (AFDS6Renderer r : pass.renderers)
         r.render(props, r == pass.pinConns ? Collections.emptyList() : select(r, all, explicit, deps));
      return pass;
   }

   /**
    * Keeps the objects of the renderer's types in the order of all, each only if markDependency
    * accepts it, which is told whether the object was asked for. HvacRenderer always accepts, so
    * an HVAC part reached only as a dependency is still written.
    */
   private static List<IPyroObject> select(AFDS6Renderer r, List<IPyroObject> all, Set<IPyroObject> explicit,
      DepSnapshot deps)
   {
      Set<Class<? extends IPyroObject>> types = typesOf(r);
      List<IPyroObject> result = new ArrayList<>();
      for (IPyroObject obj : all)
         if (isA(obj, types) && r.markDependency(deps, obj, explicit.contains(obj)))
            result.add(obj);
      return result;
   }

   /**
    * Writes the FDS records of the objects, then the model's additional records and TAIL. A control
    * whose FDS text cannot be read is left out, and an IOException tells of it once the rest is written.
    */
   public void renderFileForVersion(Filenames fns, Collection<? extends IPyroObject> objs, DepSnapshot deps,
      IFDSRecordRenderer render, Map<IImage, String> imgFilenames) throws IOException
   {
      // Runs with the CHID of the file names, unlike renderObjects.
      Pass pass = renderPass(render, objs, deps, fns.chid);
      // Kept for writeGeom, which links the geometry file to the OBST and vent records written
      // here.
      d_lastObstIxes = pass.geomRenderer.getObstIxes();
      d_lastVentIxes = pass.ventRenderer.getVentIxes();

      // Text the model keeps unparsed is re-read with the FDS 6 record specs and written as
      // records after all the rendered ones.
      String unproc = getModel().getUnprocessedRecords();
      if (unproc != null && !unproc.trim().isEmpty())
      {
         try
         {
            for (FDSParseRecord rec : FDSGrammar.parse(unproc, null, new FDSWarningReport(), FDS6Const.getRecordSpecs(), "TAIL"))
               render.render(FDSRenderRecord.fromParseRecord(rec), null);
         }
         catch (FDSParseException e)
         {
            // A parse failure ends the write here, so neither TAIL nor the unreadable-control
            // error follows.
            throw new IOException(e.getMessage(), e);
         }
      }
      // When the unprocessed text parses, TAIL is always written last, after those records.
      render.render(FDS6Const.newRenderRecord("TAIL"), null);
      // Reported only after TAIL, so the file is complete apart from the control that was left
      // out.
      if (pass.ctrlRenderer.getUnreadable() != null)
         throw new IOException(pass.ctrlRenderer.getUnreadable());
   }

   /**
    * Empty until a file has been rendered; each render replaces both maps.
    */
   private Map<IObstruction, List<Integer>> d_lastObstIxes = Collections.emptyMap();
   private Map<Vent, Integer> d_lastVentIxes = Collections.emptyMap();

   @Override
   protected void renderFileForVersion(File file, Collection<? extends IPyroObject> objs, DepSnapshot deps)
      throws IOException
   {
      Filenames fns = new Filenames(file);
      // With no directory in the file names, the current directory is used.
      File dir = fns.dir != null ? fns.dir : new File(".");
      // The images of the appearances are copied beside the file, and their names are passed on to
      // the renderers.
      Map<IImage, String> imgs = copyImages(getModel().getAppearances(), dir, objs);

      // The try-with-resources closes and flushes the .fds file before the companion files are
      // written.
      try (PrintWriter out = new PrintWriter(new BufferedWriter(new OutputStreamWriter(
         new FileOutputStream(new File(dir, fns.fds)), StandardCharsets.UTF_8))))
      {
         renderFileForVersion(fns, objs, deps, new FDSPrintRenderer(out, getProps()), imgs);
      }

      boolean ge1 = PyroPrefs.getBoolean(PyroPrefs.RESULTS_WRITEGE1);
      if (ge1)
         ge1 = writeGE1(dir, fns.ge1, getModel(), imgs);
      // The geometry file is written when linking is requested or the preference is set, using the
      // indexes of this render.
      if (getProps().getLinkPyroGeom() || PyroPrefs.getBoolean(PyroPrefs.RESULTS_WRITEPYROGEOM))
         writeGeom(dir, fns.geom, getModel(), objs, getProps().getLinkPyroGeom(), d_lastObstIxes, d_lastVentIxes, false);
      write(dir, fns.ini, ge1, objs);
      if (PyroPrefs.getBoolean(PyroPrefs.RESULTS_WRITEVIEWS))
         writeViews(dir, fns.views, getModel().getViews());
      if (PyroPrefs.getBoolean(PyroPrefs.RESULTS_WRITEFLOORS))
         writeFloors(dir, fns.floors, getModel().getFloorManager());
   }
}
