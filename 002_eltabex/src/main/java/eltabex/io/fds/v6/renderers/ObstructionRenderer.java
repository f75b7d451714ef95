/*
 * Builds one FDS OBST record for each rendered block, taking names, options, colour and density
 * from the first source obstruction and the surface layout from the block geometry. Per-face
 * surfaces are moved into FDS face order using outward face normals, then written as SURF_ID,
 * SURF_IDS or SURF_ID6, whichever is the most compact that fits. Each record's input pin is queued
 * with the shared PinConnectionRenderer, and those connections are rendered straight after the
 * record. The running record count is stored per source obstruction so callers can find which OBST
 * records came from which object.
 */
package eltabex.io.fds.v6.renderers;

import java.awt.Color;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import eltabex.domain.GeomUtil;
import eltabex.domain.boundcond.surf.Surface;
import eltabex.domain.geom.IObstruction;
import eltabex.domain.rasterization.FDSRasterization;
import eltabex.domain.rasterization.FaceProps;
import eltabex.io.fds.FDSArray;
import eltabex.io.fds.FDSRenderRecord;
import eltabex.io.fds.IFDSRecordRenderer;
import eltabex.io.fds.v6.FDS6Const;

import melvotra.geometry.AABox;
import melvotra.geometry.Plane3d;
import melvotra.geometry.Util3D;
import melvotra.geometry.objs.AABoxGeom;
import melvotra.geometry.objs.IFace;
import melvotra.geometry.objs.IGeom;
import melvotra.geometry.objs.IPolygon;
import melvotra.units.UnitDouble;
import melvotra.util.LinkedIdentityHashMap;

public class ObstructionRenderer extends AFDSObjRenderer<IObstruction> implements
      IObstructionRenderer
{
   private final PinConnectionRenderer d_pinConns;
   
   /**
    * Maps each source obstruction to the zero-based indices of the OBST records it took part in; a
    * merged block adds the same index to every one of its sources.
    */
   private final Map<IObstruction, List<Integer>> d_obstIxes =
      new LinkedIdentityHashMap<IObstruction, List<Integer>>();
   private int d_obstIx = 0;   // number of OBST records rendered
   
   public ObstructionRenderer(FDSRasterization raster, PinConnectionRenderer pinConns) {
      super(raster);
      d_pinConns = pinConns;
   }
   
   @Override
   public Map<IObstruction, List<Integer>> getObstIxes() { return d_obstIxes; }
   
   @Override
   protected boolean renderBlock(IFDSRecordRenderer props, AABoxGeom geom,
         Collection<IObstruction> srcObjs, FaceProps[] faceProps)
   {
      // Splits the per-face properties into parallel colour and surface arrays that keep the face
      // order, so both overloads share one writer.
      Color[] colors = new Color[faceProps.length];
      Surface[] surfs = new Surface[faceProps.length];
      for (int i = 0; i < faceProps.length; ++i) {
         colors[i] = faceProps[i].color;
         surfs[i] = faceProps[i].surface;
      }
      return renderBlock(props, geom, srcObjs, colors, surfs);
   }
   
   @Override
   protected boolean renderBlock(IFDSRecordRenderer props, IObstruction obj) {
      // A lone obstruction is rendered from its flattened local geometry and is its only source.
      return renderBlock(props, obj.getGeom().flatten().getLocalGeom(),
            Collections.singleton(obj), obj.getColors(), obj.getSurfaces());
   }
   
   public boolean renderBlock(IFDSRecordRenderer props, IGeom geom,
         Collection<IObstruction> srcObjs, Color[] colors, Surface[] surfs)
   {
      // The first source supplies every scalar property of the record, so srcObjs must not be
      // empty; next() throws NoSuchElementException on an empty collection.
      IObstruction propSource = srcObjs.iterator().next();
      
      FDSRenderRecord rec = FDS6Const.newRenderRecord("OBST");
      rec.setValue("ID", propSource.getName());
      rec.setComment(propSource.getDesc());
      
      renderAABox(rec, "XB", geom.getBoundingBox(new AABox()));
      renderEvac(rec, "EVACUATION", "MESH_ID", propSource.getEvac());
      
      // Only the first face's colour and surface decide the record colour, even when the faces
      // differ.
      Color color = resolveSurfaceColor(colors[0], surfs[0]);
      renderColor(rec, propSource.isVisible(), color, "RGB", "COLOR", "TRANSPARENCY");
      
      rec.setValue("PERMIT_HOLE", propSource.getOptions(4), false);
      rec.setValue("THICKEN", propSource.getOptions(1), false);
      rec.setValue("ALLOW_VENT", propSource.getOptions(8), false);
      rec.setValue("BNDF_OBST", propSource.getOptions(16), false);
      rec.setValue("OUTLINE", propSource.getOptions(32), false);
      rec.setValue("REMOVABLE", propSource.getOptions(64), false);
      
      UnitDouble dens = propSource.getBulkDensity();
      if (dens != null) rec.setValue("BULK_DENSITY", dens, false);
      
      fillMaterialRecords(geom, surfs, rec);
      renderTextureOrigin(rec, "TEXTURE_ORIGIN", propSource, propSource.getTextureOrigin());
      renderCustomFDSProps(rec, propSource);
      
      // Queues this record for its input IDs; the renderConnections call that follows fills them
      // in and renders every pending retrieval, attributed here to propSource.
      d_pinConns.markForInputRetrieval(propSource.getInputPin(), rec, "CTRL_ID", "DEVC_ID");
      d_pinConns.renderConnections(props, propSource);
      
      for (IObstruction obst : srcObjs)
         d_obstIxes.computeIfAbsent(obst, o -> new ArrayList<>()).add(d_obstIx);
      // Incremented once per record, not once per source, so all sources of a merged block share
      // one index.
      ++d_obstIx;
      
      return true;
   }
   
   protected static void fillMaterialRecords(IGeom geom, Surface[] surfs, FDSRenderRecord rec)
   {
      // A single surface, or six identical ones, needs only SURF_ID; otherwise exactly six faces
      // are expected.
      if (surfs.length == 1 || GeomUtil.isUniform(surfs))
         rec.setValue("SURF_ID", surfs[0].getName());
      else {
         assert surfs.length == 6: "Only AABoxes support multiple surface materials";
         
         // there's way too much magic here, but two things we care about:
         // 1. re-order original input mats (assumed to be in cube order) to FDS order
         // 2. if the materials are the same *after* modification, collapse 
         
         surfs = swizzleSurfs(geom, surfs);
         if (GeomUtil.isUniform(surfs))
            rec.setValue("SURF_ID", surfs[0].getName());
         else {
            // After swizzling, slots 0–3 hold the x and y faces and slots 4 and 5 hold the -z and
            // +z faces. For example, four equal side surfaces S with top T and bottom B give
            // SURF_IDS = {T, S, B}.
            if (surfs[0] == surfs[1] && surfs[0] == surfs[2] && surfs[0] == surfs[3]) {
               // all x and y faces match, so SURF_IDS = {top mat, side mat, bottom mat}
               FDSArray<String> mats = new FDSArray<>(
                     surfs[5].getName(), surfs[0].getName(), surfs[4].getName());
               rec.setValue("SURF_IDS", mats);
            }
            else {
               FDSArray<String> mats = new FDSArray<>(
                     surfs[0].getName(), surfs[1].getName(), surfs[2].getName(),
                     surfs[3].getName(), surfs[4].getName(), surfs[5].getName());
               rec.setValue("SURF_ID6", mats);
            }
         }
      }
   }
   
   /**
    * Moves each surface into the slot named by its face's signed axis code. A face whose code is 0
    * is skipped, and if two faces share a code the later one wins.
    */
   private static Surface[] swizzleSurfs(IGeom geom, Surface[] surfs) {
      int[] normals = getFDSFaceNormals(geom);
      if (normals == null) return surfs;
      
      assert normals.length == surfs.length;
      Surface[] resultSurfs = new Surface[surfs.length];
      for (int i = 0; i < resultSurfs.length; ++i) {
         int normal = normals[i];
         if (normal != 0) resultSurfs[getFDSIndex(normal)] = surfs[i];
      }
      
      // fail-safe in case previous swizzles "odd" geoms
      for (int i = 0; i < resultSurfs.length; ++i)
         if (resultSurfs[i] == null) resultSurfs[i] = surfs[0];
      
      return resultSurfs;
   }
   
   /**
    * Maps signed axis codes to FDS face slots in the order -x, +x, -y, +y, -z, +z; for example -2
    * (facing -y) gives slot 2. Any other value gives -1.
    */
   private static int getFDSIndex(int fdsNormal) {
      switch (fdsNormal) {
         case 1: return 1;
         case -1: return 0;
         case 2: return 3;
         case -2: return 2;
         case 3: return 5;
         case -3: return 4;
         default: return -1;
      }
   }
   
   private static int[] getFDSFaceNormals(IGeom geom) {
      if (geom instanceof AABoxGeom)
         return getFDSFaceNormals((AABoxGeom) geom);
      else
         return getGeneralFDSFaceNormals(geom);
   }
   
   /**
    * Works out an outward axis code for each of six polygon faces, using the bounding-box centre
    * to settle which way each normal points.
    */
   private static int[] getGeneralFDSFaceNormals(IGeom geom) {
      AABox bounds = geom.getBoundingBox(new AABox());
      Point3d center = bounds.getCenter();
      
      List<IFace> faces = melvotra.geometry.objs.GeomUtil.explode(geom, IFace.class);
      assert faces.size() == 6;
      Vector3d[] normals = new Vector3d[faces.size()];
      for (int i = 0; i < faces.size(); ++i) {
         assert faces.get(i) instanceof IPolygon;
         IPolygon face = (IPolygon) faces.get(i);
         Vector3d norm = face.getNormal(true);
         if (norm.lengthSquared() > 0) {  // ignore degen, or make up some non-zero norm?
            Plane3d plane = new Plane3d(norm, face.getPoint(0, 0));
            // The normal is flipped when the centre lies on its positive side, so it ends up
            // pointing away from the body.
            if (plane.dot(center) > 0) norm = Util3D.negate(norm);
            normals[i] = norm;   // normal points to outside
         }
         else normals[i] = null;
      }
      
      int[] fdsNormals = new int[normals.length];
      for (int i = 0; i < normals.length; ++i) {
         // Degenerate faces get code 0, which swizzleSurfs leaves unassigned and then fills with
         // the first surface.
         if (normals[i] == null) fdsNormals[i] = 0;
         else fdsNormals[i] = eltabex.io.fds.v6.common.GeomUtil.toFDSVec(normals[i]);
      }
      return fdsNormals;
   }

   /**
    * For a box, the face's position in its own index-to-name order is turned straight into an axis
    * code, so no geometry is needed.
    */
   private static int[] getFDSFaceNormals(AABoxGeom box) {
      int[] boxNameOrder = box.getIndexToNameFaceOrder();
      int[] result = new int[boxNameOrder.length];
      for (int i = 0; i < boxNameOrder.length; ++i)
         result[i] = boxNameToFDSVec(boxNameOrder[i]);
      return result;
   }
   
   /**
    * Box face names 0–5 stand for -x, +x, -y, +y, -z, +z and become axis codes ±1, ±2, ±3; an
    * unknown name gives 0.
    */
   private static int boxNameToFDSVec(int boxName) {
      switch (boxName) {
         case 0: return -1;
         case 1: return 1;
         case 2: return -2;
         case 3: return 2;
         case 4: return -3;
         case 5: return 3;
         default: return 0;
      }
   }
}
