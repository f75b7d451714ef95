package merlin.actions.importgeom;

import java.awt.Color;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BiFunction;
import java.util.function.Predicate;

import javax.vecmath.Vector3d;

import merlin.Intl;
import merlin.MerlinApp;
import melvotra.util.CancelledException;
import merlin.data.GeomComposite;
import merlin.data.IMerlinObj;
import merlin.data.ImportType;
import merlin.data.ImportedGeom;
import merlin.data.MerlinData;
import merlin.data.material.Material;
import merlin.geom.Geometry;
import merlin.unitsystem.UnitSystem;

import melvotra.cad.bim.BIMType;
import melvotra.cad.in.CadImportUI;
import melvotra.cad.in.CadImporter;
import melvotra.cad.in.IGeomImportSession;
import melvotra.geometry.AABox;
import melvotra.geometry.Util3D;
import melvotra.geometry.objs.node.GeomNodeUtil;
import melvotra.geometry.objs.node.IGeomNode;
import melvotra.geometry.objs.transform.TransformInfo;
import melvotra.geometry.objs.transform.TransformUtil;
import melvotra.gui.wizard.AWizardCard;
import melvotra.scene3d.geom.DisplayGeom;
import melvotra.scene3d.geom.IMatAttrs;
import melvotra.scene3d.geom.IMaterial;
import melvotra.units.UnitDouble;
import melvotra.util.IPropertySet;
import melvotra.util.theUtil;

/**
 * Importer for arbitrary CAD files.
 */
public class ImportCAD implements IImporter
{
   @Override
   public String[] getFileFilters()
   {
      return CadImporter.getSupportedFileFormats();
   }

   @Override
   public void initDefaultOptions(MerlinData md, String ext, IPropertySet options)
   {
   }
   
   @Override
   public AWizardCard<IPropertySet> getCard(IPropertySet options)
   {
      // These defaults are written only when no value is set, so choices kept in the cached
      // options survive from one import to the next.
      options.setIfNotDefault(IGeomImportSession.DST_LENGTH_UNIT, Geometry.LENGTH_UNIT);
      options.setIfNotDefault(CadImportUI.LENGTH_UNIT_SRC, UnitSystem.getType(0, false));
      
      // Materials made during import go through the material cache, which may return an existing
      // material instead of the new one.
      options.setIfNotDefault(CadImportUI.MAT_FACTORY, (BiFunction<String, IMatAttrs, IMaterial>) (name,attrs)->
      {
         Material mat = new Material(name, attrs);
         return options.get(ImportOptions.MAT_CACHE).get().add(mat);
      });
      
      // Copied freshly on every call, because the options were just reset for the current file.
      options.set(CadImportUI.FILE, options.get(ImportOptions.FILE));
      return CadImportUI.getFirstWizardCard(options);
   }

   @Override
   public void cleanup(IPropertySet options)
   {
      // Removes the CAD keys so a cached options set keeps no file, warnings or factory from this
      // run into the next import.
      options.remove(IGeomImportSession.DST_LENGTH_UNIT);
      options.remove(CadImportUI.FILE);
      options.remove(CadImportUI.LENGTH_UNIT_SRC);
      options.remove(CadImportUI.DEF_OFFSET);
      options.remove(CadImportUI.MAT_FACTORY);
      options.remove(CadImportUI.WARNINGS);
      CadImportUI.cleanup(options);
   }
   
   private static IMerlinObj convert(IPropertySet options, Map<Long, IGeomNode> holeGeoms,
      TransformInfo parentToWorldXform, IGeomImportSession.Node node)
   {
      List<IMerlinObj> objs = new ArrayList<>();
      // Node geometry is transformed to world space here, so children get the combined transform
      // of all their ancestors.
      TransformInfo nodeToWorld = parentToWorldXform.concatenate(node.transform);
      if (node.dg != DisplayGeom.EMPTY)
      {
         ImportedGeom obj = new ImportedGeom(node.name, node.dg.transform(nodeToWorld));
         obj.set(ImportedGeom.PROP_OBJECT_TYPE, node.props.nodeType);        
         obj.setBIMType(node.props.getBIMType());
         if (node.props.getBIMType().isDescendentOf(BIMType.Door))
         {
            if (!Double.isNaN(node.props.doorWidth))
               obj.set(ImportedGeom.PROP_DOOR_WIDTH, new UnitDouble(node.props.doorWidth, Geometry.LENGTH_UNIT));
            if (!Double.isNaN(node.props.doorHeight))
               obj.set(ImportedGeom.PROP_DOOR_HEIGHT, new UnitDouble(node.props.doorHeight, Geometry.LENGTH_UNIT));
            // A value of -1 means the door has no opening id; an id with no collected hole
            // geometry leaves the void unset.
            if (node.props.doorOpening != -1)
            {
               IGeomNode holeGeom = holeGeoms.get(node.props.doorOpening);
               if (holeGeom != null) obj.set(ImportedGeom.PROP_DOOR_VOID, holeGeom);
            }
            Vector3d doorDir = new Vector3d(node.props.getDoorDir());
            // A zero-length direction cannot be normalised, so no direction is stored for it.
            if (Util3D.safeNormalize(doorDir, 0) != 0) obj.set(ImportedGeom.PROP_DOOR_DIR, doorDir);
         }
         if (node.props.getBIMType().isDescendentOf(BIMType.Covering))
         {
            obj.set(ImportedGeom.PROP_COVERING_TYPE, node.props.getBIMCoveringType());
         }
         if (node.props.getBIMType().isDescendentOf(BIMType.TransportElement))
         {
            obj.set(ImportedGeom.PROP_TRANSPORT_TYPE, node.props.getBIMTransportType());
         }
         if (!testFloorExtract(node))
         {
            obj.setImportedType(ImportType.IGNORED);
         }
         else
         {
            obj.setImportedType(obj.getImportedTypeFromBIMType());
         }
         objs.add(obj);
         // A leaf with geometry becomes the object itself; a node with children is wrapped in a
         // group that holds its own geometry first, then its children.
         if (node.children.isEmpty()) return objs.get(0);
      }
      for (IGeomImportSession.Node child : node.children)
         objs.add(convert(options, holeGeoms, nodeToWorld, child));
      GeomComposite group = new GeomComposite(node.name);
      group.addAll(objs);
      return group;
   }

   /**
    * Tests the properties of {@code node} to see if the node is allowed to be extracted as part
    * of the floor models.
    * @param node the node to test
    * @return false if the node is a named building element proxy that must not be extracted
    */
   private static boolean testFloorExtract(IGeomImportSession.Node node)
   {
      BIMType type = node.props.getBIMType();
      if (!type.isDescendentOf(BIMType.BuildingElementProxy)) return true;
      String name = node.name;
      if (name.isEmpty()) return true; // no name; nothing to test
      // Building element proxies whose names contain these markers are imported but marked
      // ignored.
      if (name.contains("Path of Travel") || name.contains("RPC Male") || name.contains("RPC Female")) return false;
      return true;
   }

   private void getHoleGeom(TransformInfo parentXform, Collection<IGeomImportSession.Node> nodes,
      Map<Long, ArrayList<IGeomNode>> geoms)
   {
      for (IGeomImportSession.Node node : nodes)
      {
         TransformInfo nxform = parentXform.concatenate(node.transform);
         if (node.props.getBIMType().isDescendentOf(BIMType.FeatureElementSubtraction) &&
            node.dg.node != DisplayGeom.EMPTY.node)
         {
            // Openings are keyed by node id; several pieces with one id end up combined into one
            // node.
            List<IGeomNode> holeGeom = geoms.computeIfAbsent(node.id, id -> { return new ArrayList<>(); });
            // Stored in world space, matching the geometry of the doors that will point to it.
            holeGeom.add(node.dg.node.transform(nxform));
         }
         getHoleGeom(nxform, node.children, geoms);
      }
   }

   private Map<Long, IGeomNode> getHoleGeom(Collection<IGeomImportSession.Node> nodes)
   {
      Map<Long, ArrayList<IGeomNode>> geoms = new HashMap<>();
      getHoleGeom(TransformUtil.IDENTITY_INFO, nodes, geoms);
      Map<Long, IGeomNode> hgeoms = new HashMap<>();
      for (Map.Entry<Long, ArrayList<IGeomNode>> entry : geoms.entrySet())
      {
         // A single piece is used as is; two or more are merged into one new node with the list
         // first trimmed.
         if (entry.getValue().size() == 1)
            hgeoms.put(entry.getKey(), entry.getValue().get(0));
         else
         {
            entry.getValue().trimToSize();
            hgeoms.put(entry.getKey(), GeomNodeUtil.newNode(entry.getValue()));
         }
      }
      return hgeoms;
   }
   
   @Override
   public Result read(
      MerlinApp app, String fn, IPropertySet options) throws IOException, CancelledException
   {
      System.out.println("Converting CAD file: " + fn);
      List<IMerlinObj> newGeoms = new ArrayList<>();
      // Subtractions must be present while gathering hole geometry; they are then filtered out of
      // the converted result.
      options.set(CadImportUI.INCLUDE_ELEMENT_SUBTRACTIONS, true);
      Collection<IGeomImportSession.Node> nodes = CadImportUI.finalizeResult(options);
      Map<Long, IGeomNode> holeGeom = getHoleGeom(nodes);
      // remove FeatureElementSubtraction nodes from further checking, the holeGeoms is a map connecting
      // the node id of an opening with the geometry of the opening; the individual FeatureElementSubtraction
      // geometry is no longer needed as actual geometry in the result (the holeGeoms map will be used to
      // populate the volume of openings for doors)
      Predicate<IGeomImportSession.Node> nodeFilter = (n) -> { return !n.props.getBIMType().isDescendentOf(BIMType.FeatureElementSubtraction); };
      nodes = CadImportUI.filter(nodes, nodeFilter);
      for (IGeomImportSession.Node node : nodes)
         newGeoms.add(convert(options, holeGeom, TransformUtil.IDENTITY_INFO, node));

      DisplayGeom bgquad = CadImportUI.createBackgroundQuad(options, () ->
      {
         // bounds of the imported geometry contained in the imported groups
         AABox importBounds = new AABox();
         for (GeomComposite<? extends IMerlinObj> group : theUtil.filter(newGeoms, GeomComposite.class))
         {
            for (ImportedGeom ig : group.getDeepMembers(ImportedGeom.class))
               ig.getGeom().getBoundingBox(importBounds);
         }
         return importBounds;
      });
      if (bgquad != null)
      {
         ImportedGeom ig = createBackgroundQuad(bgquad);
         // The background quad goes first in the root and is dropped when its bounds are infinite,
         // for example when there was no imported geometry to size it by.
         if (!ig.getBounds().isInfinite()) newGeoms.add(0, ig);
      }

      String name = new File(fn).getName();
      GeomComposite root = new GeomComposite(name);
      root.addAll(newGeoms);
      return new Result(root);
   }

   /**
    * Returns an imported geometry object that can be used for the background quad.
    * @param geomBounds bounds of the background quad to be created
    * @param color the color of the background quad
    * @return the imported geometry object
    */
   public static ImportedGeom createBackgroundQuad(AABox geomBounds, Color color)
   {
      DisplayGeom dg = CadImportUI.createBackgroundQuad(geomBounds, color);
      return createBackgroundQuad(dg);
   }

   /**
    * Returns an imported geometry object that can be used for the background quad based
    * on the supplied display geometry for the quad.
    * @param dg representation of geometry for the background quad
    * @return the imported geometry object
    */
   public static ImportedGeom createBackgroundQuad(DisplayGeom dg)
   {
      String name = Intl.intl("background");
      ImportedGeom ig = new ImportedGeom(name, dg);
      // The background is marked ignored, so it is displayed but gets no imported type of its own.
      ig.setImportedType(ImportType.IGNORED);
      return ig;
   }

}
