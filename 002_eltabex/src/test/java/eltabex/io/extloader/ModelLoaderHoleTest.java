/*
 * Loads a wall with a doorway hole through DataStore in two ways, from an FDS input file and from
 * a saved .psm model, with hole cutting on. Both paths must give the wall's geometry as a
 * composite of more than six faces. That count must equal the faces found in its polygon and mesh
 * leaves. The wall spans x 0.5 to 0.6 and the hole x 0.4 to 0.7, so the hole passes through the
 * wall's full thickness.
 */
package eltabex.io.extloader;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.ObjectOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.vecmath.Point3d;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import eltabex.EltaBex;
import eltabex.PyroMod;
import eltabex.domain.boundcond.surf.Surface;
import eltabex.domain.geom.Hole;
import eltabex.domain.geom.Obstruction;
import eltabex.io.EltaBexObjectOutputStream;

import melvotra.geometry.objs.AABoxGeom;
import melvotra.geometry.objs.node.GeomNodeUtil;
import teltaria.IPyroGeom;
import teltaria.IPyroGeomSrc;
import teltaria.PyroLoadOptions;

/**
 * The model loader that the egress program's PSM/FDS import hands to teltaria.TeltaRia: the holes
 * of an FDS or model file are cut out of the obstructions it gives.
 */
class ModelLoaderHoleTest
{
   @TempDir
   Path d_dir;

   @Test
   void wallOfAnFDSFileComesWithItsDoorwayCut() throws Exception
   {
      Path file = d_dir.resolve("wall.fds");
      // The trailing empty string makes the joined text end with a newline after &TAIL.
      Files.writeString(file, String.join("\n", "&HEAD CHID='wall' /", "&MESH IJK=10,10,10, XB=0,1,0,1,0,1 /",
         "&OBST ID='Wall', XB=0.5,0.6,0,1,0,1 /", "&HOLE ID='Door', XB=0.4,0.7,0.4,0.6,0,0.8 /", "&TAIL /", ""));
      DataStore ds = new DataStore();
      ds.readFDS(file.toString(), options());
      assertWallCut(ds);
   }

   @Test
   void wallOfAModelFileComesWithItsDoorwayCut() throws Exception
   {
      PyroLoadOptions opts = options();
      // The EltaBex instance is built from the same application name and install directory as the
      // load options, before the model is made, and is not kept.
      new EltaBex(opts.getAppName(), opts.getInstallDir(), null);
      PyroMod mod = new PyroMod();
      mod.getObstructions().add(new Obstruction("Wall", GeomNodeUtil.newNode(new AABoxGeom(new Point3d(0.5, 0, 0),
         new Point3d(0.6, 1, 1))), new Surface[] { mod.getDefaultSurface() }));
      mod.getObstructions().add(new Hole("Door", GeomNodeUtil.newNode(new AABoxGeom(new Point3d(0.4, 0.4, 0),
         new Point3d(0.7, 0.6, 0.8)))));
      File file = d_dir.resolve("wall.psm").toFile();
      try (ObjectOutputStream oos = new EltaBexObjectOutputStream(new BufferedOutputStream(new FileOutputStream(file))))
      {
         mod.saveModel(oos);
      }
      DataStore ds = new DataStore();
      ds.readEltaBex(file.toString(), opts);
      assertWallCut(ds);
   }

   /**
    * The shared options point the application data at a relative install directory.
    * setCutHoles(true) asks the loader to cut holes.
    */
   private static PyroLoadOptions options() throws Exception
   {
      PyroLoadOptions opts = new PyroLoadOptions();
      opts.setApplicationData("EltaBex", new File("../stubs/install/eltabex").getCanonicalPath(), null);
      opts.setCutHoles(true);
      return opts;
   }

   /** Not the plain box (6 faces): the faces around the doorway, each one the egress program can read. */
   private static void assertWallCut(DataStore ds)
   {
      // The first object with type code 3 is taken; get() throws NoSuchElementException if none
      // was loaded, failing the test.
      IPyroGeomSrc wall = ds.getGeomObjs().stream().filter(o -> o.getType() == 3).findFirst().get();
      IPyroGeom geom = wall.getGeomRoot().getGeom();
      assertEquals(IPyroGeom.TYPE_COMPOSITE, geom.getType());
      // A plain box has 6 faces, so more than 6 shows the doorway was cut. The next check makes
      // the composite's count equal the sum over its polygon and mesh leaves.
      assertTrue(geom.getNumPrims() > 6, "faces: " + geom.getNumPrims());
      assertEquals(geom.getNumPrims(), leafFaces(geom));
   }

   /** The faces of the polygons and meshes under a geometry. */
   private static int leafFaces(IPyroGeom g)
   {
      // Composites sum their children recursively, polygons and meshes count their own primitives,
      // and any other type counts zero.
      if (g.getType() == IPyroGeom.TYPE_COMPOSITE)
         return g.getChildren().stream().mapToInt(ModelLoaderHoleTest::leafFaces).sum();
      return g.getType() == IPyroGeom.TYPE_POLYGON || g.getType() == IPyroGeom.TYPE_MESH ? g.getNumPrims() : 0;
   }
}
