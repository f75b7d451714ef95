/*
 * Writes a small model to a .psm file in the order the reader expects: the model, then a double, a
 * boolean, an int and the view filters. OpenModel then reads it back. The model chains a timer
 * through a time-delay control and a control bridge into a door obstruction's input pin. The
 * checks cover the mesh name, the surface reference, the box bounds and that pin chain, with links
 * compared by identity inside the read model. Callbacks records the values the reader passes back.
 */
package eltabex.io;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.ObjectOutputStream;
import java.nio.file.Path;

import javax.vecmath.Point3d;

import org.jscience.physics.units.SI;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import eltabex.OpenModel;
import eltabex.PyroMod;
import eltabex.domain.Grid;
import eltabex.domain.boundcond.surf.Surface;
import eltabex.domain.controls.ControlBridge;
import eltabex.domain.controls.TimeDelayCtrl;
import eltabex.domain.devices.detectors.Timer;
import eltabex.domain.geom.Obstruction;
import eltabex.mv.ModelView;

import melvotra.geometry.AABox;
import melvotra.geometry.objs.AABoxGeom;
import melvotra.geometry.objs.node.GeomNodeUtil;
import melvotra.units.UnitDouble;
import melvotra.units.UnitPoint3D;

/**
 * A model saved as a .psm file (the model, then the view settings, as the program writes them) is
 * opened again by the program's reader with its objects and their links.
 */
class PsmFileTest
{
   @TempDir
   Path d_dir;

   /** The view settings the reader hands back. */
   private static class Callbacks implements OpenModel.Callbacks
   {
      /**
       * Holds any error the reader reports; it becomes the message of the open assertion.
       */
      Throwable error;
      double spacing;
      int snapper;

      @Override public void setError(Throwable t) { error = t; }
      @Override public boolean doBackup() { return true; }
      @Override public void setSnapToSpacing(double s) { spacing = s; }
      @Override public void setShowBgImagesSelected(boolean b) { }
      @Override public void setActiveSnapper(int s) { snapper = s; }
      @Override public void setModelViewFilters(ModelView.ModelViewFilterProps f) { }
      @Override public boolean confirmOpenUnsupported(int version) { return false; }
   }

   @Test
   void savedModelOpensWithItsObjects() throws Exception
   {
      PyroMod mod = new PyroMod();
      mod.getGridManager().add(new Grid("M1", new UnitPoint3D(new Point3d(0, 0, 0), SI.METER),
         new UnitPoint3D(new Point3d(1, 1, 1), SI.METER), 10, 10, 10));
      Surface wood = new Surface("Wood");
      mod.getSurfaceMgr().add(wood);
      Obstruction door = new Obstruction("Door", GeomNodeUtil.newNode(new AABoxGeom(new Point3d(0.9, 0.4, 0),
         new Point3d(1, 0.6, 0.8))), new Surface[] { wood });
      mod.getObstructions().add(door);
      Timer timer = new Timer("Timer", new UnitDouble(30, SI.SECOND), false);
      mod.getDevices().add(timer);
      TimeDelayCtrl delay = new TimeDelayCtrl(new UnitDouble(5, SI.SECOND));
      // The pins run from the timer to the delay, from the delay to the bridge, and from the
      // bridge to the door. Only the bridge goes into the controls list, so the delay can be
      // reached only through the pins.
      delay.getInputPin().connect(timer.getOutputPins().get(0));
      ControlBridge ctrl = new ControlBridge("Delay");
      ctrl.getInputPin().connect(delay.getOutputPins().get(0));
      mod.getControls().add(ctrl);
      door.getInputPin().connect(ctrl.getOutputPins().get(0));

      File file = d_dir.resolve("room.psm").toFile();
      try (ObjectOutputStream oos = new EltaBexObjectOutputStream(new BufferedOutputStream(new FileOutputStream(file))))
      {
         mod.saveModel(oos);
         // These four values follow the model in the file. The reader hands the spacing 0.25 and
         // the snapper 2 back through the callbacks, and the test checks both.
         oos.writeDouble(0.25);
         oos.writeBoolean(true);
         oos.writeInt(2);
         oos.writeObject(new ModelView.ModelViewFilterProps());
      }

      PyroMod read = new PyroMod();
      Callbacks cb = new Callbacks();
      assertEquals(OpenModel.SUCCEEDED, OpenModel.openModel(read, file, false, cb), String.valueOf(cb.error));
      assertEquals(0.25, cb.spacing);
      assertEquals(2, cb.snapper);

      assertEquals("M1", read.getGridManager().flatten().iterator().next().getName());
      Obstruction rdoor = read.getObstructions().find("Door", Obstruction.class, true);
      Surface rwood = read.getSurfaceMgr().find("Wood", Surface.class, true);
      // assertSame requires the door's surface to be the very Wood object held by the read surface
      // manager, not an equal copy.
      assertSame(rwood, rdoor.getSurfaces()[0]);
      assertEquals(new AABox(new Point3d(0.9, 0.4, 0), new Point3d(1, 0.6, 0.8)), rdoor.getBounds());
      ControlBridge rctrl = read.getControls().flatten().iterator().next();
      // Walks the chain backwards: the door's source is the bridge, the bridge's source is the
      // delay, and the delay's source is the only device, the timer.
      assertSame(rctrl, rdoor.getInputPin().getConnectedSources().iterator().next());
      TimeDelayCtrl rdelay = (TimeDelayCtrl) rctrl.getInputPin().getConnectedSources().iterator().next();
      assertSame(read.getDevices().flatten().iterator().next(), rdelay.getInputPin().getConnectedSources().iterator().next());
   }
}
