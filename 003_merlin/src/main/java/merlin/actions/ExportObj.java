/*
 * Exports all imported geometry in the scene as a Wavefront OBJ file. run reads the current
 * document name, asks the user for a target path and, only for an .obj extension, writes the file
 * while holding a read lock on the data; write failures are shown in an error dialog. Each face is
 * triangulated and written with its own vertex, normal and texture-coordinate lines, with indices
 * offset so they stay valid across faces.
 */
package merlin.actions;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;

import javax.vecmath.Point3d;

import merlin.Intl;
import merlin.MerlinApp;
import merlin.MerlinPrefs;
import merlin.data.ImportedGeom;
import merlin.data.MerlinData;
import merlin.gui.guiUtil;

import melvotra.geometry.objs.GeomUtil;
import melvotra.geometry.objs.IFace;
import melvotra.geometry.objs.IGeom;
import melvotra.geometry.objs.Mesh;
import melvotra.io.FilenameManager;

public class ExportObj extends AMerlinOp {

    public final static UIHook UI_HOOK = new UIHook(new ExportObj(), Intl.intl("Export Imported Geometry..."));

    @Override
    public void run(MerlinApp app, MerlinData md) {
        md.beginRead();
        String filename = md.filename;
        md.endRead();

        // A document with no filename seeds the save dialog with "untitled".
        if (filename == null)
            filename = "untitled";

        // prompt for filename
        String result = promptForSaveFile(app, md, filename);
        if (result == null)
            return;
        filename = result;

        md.beginRead();

        try {
            String ext = FilenameManager.getExtension(filename);

            try {
                // Any other extension writes nothing and shows no message.
                if (ext.equalsIgnoreCase("obj"))
                    exportWavefront(md, filename);
            } catch (IOException e) {
                guiUtil.showError(app, "Export Error",
                        "Could not export imported geometry", e);

            }
        } finally {
            md.endRead();
        }
    }

    private static String promptForSaveFile(MerlinApp app, MerlinData md, String fn) {
        if (fn == null)
            fn = Intl.intl("untitled.obj");

        File saveFile = guiUtil.getSaveFile(app, md,
                MerlinPrefs.OPEN_DIR_PREF,
                fn,
                "obj",
                Intl.intl("Wavefront"));

        // A cancelled dialog yields null, which run treats as an abort.
        return (saveFile == null) ? null : saveFile.getAbsolutePath();
    }

    private static void exportWavefront(MerlinData md, String filename) throws IOException {
        File f = new File(filename);
        PrintStream out = null;

        try {
            out = new PrintStream(new BufferedOutputStream(
                    new FileOutputStream(f)));

            // The material library is named after the output file without its extension, but no
            // .mtl file is written here.
            out.printf("mtllib %s.mtl%n", FilenameManager.splitFilename(f.getName())[0]);
            out.printf("o %s%n", f.getName());

            // OBJ vertex indices are 1-based and count across the whole file, so voffset starts at
            // 1 and grows by each mesh's vertex count.
            int voffset = 1;
            for (ImportedGeom gobj : md.sceneGeom.getDeepMembers(ImportedGeom.class)) {
                IGeom geom = gobj.getGeom().flatten().getLocalGeom();
                for (IFace face : GeomUtil.explode(geom, IFace.class)) {
                    // Triangulation tolerance is the display face-error preference.
                    Mesh mesh = face.triangulate(MerlinPrefs.getDouble(MerlinPrefs.DISPLAY_FACE_ERROR));

                    for (Point3d p : mesh.vertices) {
                        // Each point (x, y, z) is written as (x, z, -y), so the model's z axis
                        // becomes the file's y axis.
                        out.print("v ");
                        out.print(p.x);
                        out.print(' ');
                        out.print(p.z);
                        out.print(' ');
                        out.println(-p.y);
                    }

                    // One placeholder normal and one zero texture coordinate per vertex keep the
                    // v, vt and vn counts equal, so a face can use the same index for all three.
                    for (int j = 0; j < mesh.vertices.length; j++) {
                        out.println("vn 0.0 1.0 0.0");
                    }

                    for (int j = 0; j < mesh.vertices.length; j++) {
                        out.println("vt 0.0 0.0");
                    }
                    out.println("g Generic");
                    out.println("usemtl Default");
                    // Indices are consumed three at a time per triangle; for instance, with
                    // voffset 5 and mesh indices 0, 1, 2 the line is "f 5/5/5 6/6/6 7/7/7 ".
                    for (int i = 0; i < mesh.indices.length;) {
                        int index1 = voffset + mesh.indices[i++];
                        int index2 = voffset + mesh.indices[i++];
                        int index3 = voffset + mesh.indices[i++];
                        int[] faceIndices = new int[] { index1, index2, index3 };
                        out.print("f ");
                        for (int vertexIndex : faceIndices) {
                            out.print(vertexIndex);
                            out.print('/');
                            out.print(vertexIndex);
                            out.print('/');
                            out.print(vertexIndex);
                            out.print(' ');
                        }
                        out.println();
                    }
                    voffset += mesh.vertices.length;
                }
            }
            // PrintStream swallows IOExceptions, so checkError, which also flushes the buffer, is
            // the only way to notice a failed write.
            if (out.checkError())
                throw new IOException("Error writing " + f.getPath());
        } finally {
            if (out != null)
                out.close();
        }
    }
}
