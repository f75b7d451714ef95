/*
 * Adds a black background rectangle that covers the combined bounds of the deep-selected
 * ImportedGeom objects, and is enabled only while any are selected. The rectangle goes into their
 * common parent if that parent is a Composite whose filter accepts it. The insertion is one undo
 * step and leaves the rectangle selected. All of run happens under the data write lock.
 */
package merlin.actions;

import java.awt.Color;
import java.util.Collection;

import merlin.Intl;
import merlin.MerlinApp;
import merlin.actions.importgeom.ImportCAD;
import merlin.data.Composite;
import merlin.data.ImportedGeom;
import merlin.data.MerlinData;

import melvotra.geometry.AABox;
import melvotra.util.Events;
import melvotra.util.IEventObserver;

public class AddBackgroundQuad extends AMerlinOp implements IEventObserver {
  public static final UIHook UI_HOOK = new UIHook(new AddBackgroundQuad(), Intl.intl("Add Background Rectangle")); //$NON-NLS-1$
  
  public AddBackgroundQuad() {
    SelectionObserver.add(this, ImportedGeom.class);
    update(null);
  }

  protected Collection<ImportedGeom> getObjs(MerlinData md) {
    return md.selection.getDeepSelected(ImportedGeom.class);
  }
  @Override
  public void update(Events events) {
    setEnabled(!getObjs(MerlinApp.getApp().getData()).isEmpty());
  }
  
  @Override
  public void run(MerlinApp app, MerlinData md) {
    md.beginWrite();
    try {
      Collection<ImportedGeom> geom = getObjs(md);
      
      AABox bounds = new AABox();
      for (ImportedGeom ig : geom)
        bounds.add(ig.getBounds());
      // The box stays invalid if nothing was added to it or the added bounds were unusable, and
      // then nothing is created.
      if (!bounds.isValid())
        // bad geometry
        return;
      
      ImportedGeom quad = ImportCAD.createBackgroundQuad(bounds, Color.BLACK);
      Object commonParent = md.hierarchy.getCommonParent(geom);
      // If the common parent is not a Composite or its filter rejects the quad, nothing is added
      // and no undo step is opened.
      if (commonParent instanceof Composite<?> && ((Composite<?>)commonParent).getFilter().test(quad)) {
        // the common parent accepts the new quad
        Undo.begin(Intl.intl("Add Background Rectangle")); //$NON-NLS-1$
        Undo.insertUndoEntry_delete(md, (Composite<? super ImportedGeom>)commonParent, quad);
        ((Composite<? super ImportedGeom>)commonParent).add(quad);
        md.selection.set(quad);
        Undo.end(md);
      }
    } finally {
      md.endWrite();
    }
  }
}
