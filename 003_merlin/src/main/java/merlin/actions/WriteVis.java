/*
 * Writes the model's imported geometry and background images to a geom file through
 * TeciGeomWriter. run prompts for a path and reports an IOException in a dialog. writeVis collects
 * every ImportedGeom and BGImage under sceneGeom while holding the read lock, and adapts each one
 * to the writer's interfaces through a private wrapper. The wrappers forward each call to the
 * wrapped object; the geometry wrapper adds only a fixed GENERIC type and an empty FDS id list.
 */
package merlin.actions;

import java.io.File;
import java.io.IOException;
import java.util.Collection;
import java.util.Collections;
import java.util.stream.Collectors;

import javax.vecmath.Matrix4d;

import merlin.Intl;
import merlin.MerlinApp;
import merlin.MerlinPrefs;
import merlin.data.ImportedGeom;
import merlin.data.MerlinData;
import merlin.data.image.BGImage;
import merlin.gui.guiUtil;

import melvotra.cad.out.TeciGeomWriter;
import melvotra.image.IImage;
import melvotra.scene3d.geom.DisplayGeom;

public class WriteVis extends AMerlinOp {
    public static final UIHook UI_HOOK = new UIHook(new WriteVis(), //
            Intl.intl("Save Imported Geometry file...,-,Write Imported Geometry file"));

    public WriteVis() {
        super();
    }

    @Override
    public void run(MerlinApp app, MerlinData md) {
        // The suggested name ends in ".geom"; cancelling returns null and nothing is written.
        File f = guiUtil.getSaveFile(app, md, MerlinPrefs.OPEN_DIR_PREF, md.getNewFilename(".geom"), "geom", Intl.intl("Egress Geom Files"));
        if (f == null) {
            return;
        }

        try {
            // force is true here, so the file is written even when the model has no imported
            // geometry or images.
            writeVis(md, f, true);
        } catch (IOException e) {
            guiUtil.showError(app, Intl.intl("Geom File Error"), Intl.intl("Could not create file"), e);
        }
    }

    /**
     * Every imported object is reported to the writer as GENERIC and with no FDS representation
     * ids.
     */
    private static class GeomWrapper implements TeciGeomWriter.IObject {
        public final ImportedGeom ig;

        public GeomWrapper(ImportedGeom ig) {
            this.ig = ig;
        }

        @Override
        public DisplayGeom getDisplay() {
            return ig.getDisplayGeom();
        }

        @Override
        public String getName() {
            return ig.getName();
        }

        @Override
        public TeciGeomWriter.Type getType() {
            return TeciGeomWriter.Type.GENERIC;
        }

        @Override
        public Collection<Integer> getFDSRepIds() {
            return Collections.emptyList();
        }
    }

    /**
     * Returns true when the file was written. With force false and neither geometry nor images,
     * the file at f is deleted and false is returned. The read lock is released in finally even
     * when the writer throws.
     */
    public static boolean writeVis(MerlinData md, File f, boolean force) throws IOException {
        md.beginRead();
        try {
            Collection<BGImage> bgImages = md.sceneGeom.getDeepMembers(BGImage.class);
            Collection<ImportedGeom> geoms = md.sceneGeom.getDeepMembers(ImportedGeom.class);

            // Both wrapper lists are built while the read lock is held, before the writer runs.
            Collection<GeomWrapper> displays = geoms.stream().map(GeomWrapper::new).collect(Collectors.toList());
            Collection<BGWrapper> bgWrappers = bgImages.stream().map(BGWrapper::new).collect(Collectors.toList());

            if (force || !displays.isEmpty() || !bgWrappers.isEmpty()) {
                // Edge and face tolerances are read from preferences on every call, so a
                // preference change applies to the next write.
                TeciGeomWriter.writeVis(f, //
                        new TeciGeomWriter.Options(MerlinPrefs.getDouble(MerlinPrefs.DISPLAY_EDGE_ERROR),
                                MerlinPrefs.getDouble(MerlinPrefs.DISPLAY_FACE_ERROR)), //
                        displays, bgWrappers);
                return true;
            }

            // Deleting here means no output from an earlier write remains at this path when there
            // is nothing to write; the result of delete is not checked.
            f.delete();
            return false;
        } finally {
            md.endRead();
        }
    }

    /**
     * Passes through the image's transform, opacity, name and pixel data unchanged.
     */
    private static class BGWrapper implements TeciGeomWriter.BGImage {
        public final BGImage img;

        public BGWrapper(BGImage img) {
            this.img = img;
        }

        @Override
        public Matrix4d getLWXform() {
            return img.getLWXform();
        }

        @Override
        public float getOpacity() {
            return img.getOpacity();
        }

        @Override
        public String getName() {
            return img.getName();
        }

        @Override
        public IImage getImage() {
            return img.getImage();
        }
    }
}
