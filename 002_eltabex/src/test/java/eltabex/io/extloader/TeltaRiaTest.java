/*
 * Checks that a model saved as .psm can be read through a separately loaded copy of the program's
 * classes. The test saves a model with one mesh and one obstruction that uses a Wood surface. It
 * packs the classes behind DataStore and theUtil into a temporary jar, leaving out teltaria/ and
 * META-INF/ entries. It then opens the model through TeltaRia.get on that jar. The data store must
 * list the geometry as M1 then Table and include Wood among its surfaces.
 */
package eltabex.io.extloader;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.ObjectOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.jar.JarOutputStream;
import java.util.stream.Stream;

import javax.vecmath.Point3d;

import org.jscience.physics.units.SI;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import eltabex.PyroMod;
import eltabex.domain.Grid;
import eltabex.domain.boundcond.surf.Surface;
import eltabex.domain.geom.Obstruction;
import eltabex.io.EltaBexObjectOutputStream;
import eltabex.mv.ModelView;

import melvotra.geometry.objs.AABoxGeom;
import melvotra.geometry.objs.node.GeomNodeUtil;
import melvotra.units.UnitPoint3D;
import melvotra.util.theUtil;

import teltaria.IPyroDataStore;
import teltaria.IPyroGeomSrc;
import teltaria.IPyroSurface;
import teltaria.PyroLoadOptions;
import teltaria.TeltaRia;

/**
 * Another program reads a .psm model through the loader: the data store comes from the loader's
 * own class path and gives the model's meshes and obstructions as geometry, with their surfaces.
 */
class TeltaRiaTest
{
   @TempDir
   Path d_dir;

   /** The loader jar: the program's classes and its library, without the shared loader interfaces. */
   private File loaderJar() throws Exception
   {
      File jar = d_dir.resolve("eltabex.jar").toFile();
      try (JarOutputStream out = new JarOutputStream(new FileOutputStream(jar)))
      {
         // Each class stands for one code root to copy; its code source is either a jar or a class
         // directory.
         for (Class<?> c : new Class<?>[] { DataStore.class, theUtil.class })
         {
            Path root = Path.of(c.getProtectionDomain().getCodeSource().getLocation().toURI());
            if (Files.isRegularFile(root)) // a module built as a jar (in a full build)
            {
               try (JarFile in = new JarFile(root.toFile()))
               {
                  for (JarEntry e : java.util.Collections.list(in.entries()))
                  {
                     // Directory entries are skipped. An entry name found in both roots would make
                     // putNextEntry throw a ZipException.
                     if (e.isDirectory() || e.getName().startsWith("teltaria/") || e.getName().startsWith("META-INF/"))
                        continue;
                     out.putNextEntry(new JarEntry(e.getName()));
                     in.getInputStream(e).transferTo(out);
                  }
               }
               continue;
            }
            // A class directory is walked and each file becomes an entry named by its path
            // relative to the root.
            try (Stream<Path> files = Files.walk(root))
            {
               // The method reference casts the stream to an Iterable so a for loop can drive it
               // while the try block still closes it.
               for (Path f : (Iterable<Path>) files.filter(Files::isRegularFile)::iterator)
               {
                  // Jar entry names use '/', so the platform separator is replaced, which matters
                  // where it is '\'.
                  String name = root.relativize(f).toString().replace(File.separatorChar, '/');
                  if (name.startsWith("teltaria/") || name.startsWith("META-INF/"))
                     continue;
                  out.putNextEntry(new JarEntry(name));
                  Files.copy(f, out);
               }
            }
         }
      }
      return jar;
   }

   @Test
   void anotherProgramReadsTheModelsGeometry() throws Exception
   {
      PyroMod mod = new PyroMod();
      mod.getGridManager().add(new Grid("M1", new UnitPoint3D(new Point3d(0, 0, 0), SI.METER),
         new UnitPoint3D(new Point3d(1, 1, 1), SI.METER), 10, 10, 10));
      Surface wood = new Surface("Wood");
      mod.getSurfaceMgr().add(wood);
      mod.getObstructions().add(new Obstruction("Table", GeomNodeUtil.newNode(new AABoxGeom(new Point3d(0.2, 0.2, 0),
         new Point3d(0.6, 0.6, 0.7))), new Surface[] { wood }));
      File file = d_dir.resolve("room.psm").toFile();
      try (ObjectOutputStream oos = new EltaBexObjectOutputStream(new BufferedOutputStream(new FileOutputStream(file))))
      {
         mod.saveModel(oos);
         // The view settings follow the model just as in a program-written file, so the loader
         // sees a complete .psm layout.
         oos.writeDouble(0.25);
         oos.writeBoolean(true);
         oos.writeInt(1);
         oos.writeObject(new ModelView.ModelViewFilterProps());
      }

      PyroLoadOptions options = new PyroLoadOptions();
      options.setApplicationData("EltaBex", new File("../stubs/install/eltabex").getCanonicalPath(), null);
      IPyroDataStore data = TeltaRia.get(loaderJar().getPath()).loadEltaBex(file.getPath(), options);

      Collection<IPyroGeomSrc> objs = data.getGeomObjs();
      List<String> names = new ArrayList<>();
      for (IPyroGeomSrc obj : objs)
         names.add(obj.getName());
      // The order is the one getGeomObjs iterates in: the mesh comes before the obstruction.
      assertEquals(List.of("M1", "Table"), names);
      List<String> surfs = new ArrayList<>();
      for (IPyroSurface s : data.getSurfaces())
         surfs.add(s.getName());
      // Only membership is required, and the failure message lists every surface name that was
      // read.
      assertEquals(true, surfs.contains("Wood"), surfs.toString());
   }
}
