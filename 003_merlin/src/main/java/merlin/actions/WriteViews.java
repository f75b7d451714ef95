/*
 * Exports the model's camera views and camera tours as one JSON array in a UTF-8 file. run asks
 * for a target path, and the boolean writeInputFile turns write failures into an error dialog. The
 * throwing overload walks the camera tree while holding the data read lock. Each plain camera
 * becomes a "camera_view" object and each tour a "camera_script" object whose keyframes form
 * "nodes"; both share one CameraRecord serializer that writes vectors as JSON number arrays and
 * times in seconds.
 */
package merlin.actions;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;

import javax.vecmath.Tuple2d;
import javax.vecmath.Tuple3d;

import merlin.Intl;
import merlin.MerlinApp;
import merlin.MerlinPrefs;
import merlin.data.MerlinData;
import merlin.data.camera.Camera;
import merlin.data.camera.CameraTour;
import merlin.data.camera.CameraTourKeyFrame;
import merlin.data.camera.ICameraObj;
import merlin.gui.guiUtil;

import org.jscience.physics.units.SI;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

import melvotra.io.IOUtil;
import melvotra.scene3d.nativebuffered.CameraRecord;
import melvotra.scene3d.nativebuffered.PerspectiveCamera;

public class WriteViews extends AMerlinOp {
    public static final UIHook UI_HOOK = new UIHook(new WriteViews(), //
            Intl.intl("Save Views File...,-,Update the 3D Results Views file"));

    public WriteViews() {
        super();
    }

    @Override
    public void run(MerlinApp app, MerlinData md) {
        // The dialog opens in the directory stored under OPEN_DIR_PREF and suggests a name ending
        // in "_views.json"; cancelling returns null, and then nothing is written.
        File f = guiUtil.getSaveFile(app, md, MerlinPrefs.OPEN_DIR_PREF, md.getNewFilename("_views.json"), "json", Intl.intl("JSON files"));
        if (f == null) {
            return;
        }
        writeInputFile(app, md, f.getAbsolutePath());
    }

    /**
     * Returns true on success; an IOException is not rethrown but shown in a dialog naming the
     * file, and false is returned.
     */
    public static boolean writeInputFile(MerlinApp app, MerlinData md, String fn) {
        try {
            writeInputFile(md, fn);

            return true;
        } catch (IOException e) {
            guiUtil.showError(app, Intl.intl("File Error"), //
                    String.format(Intl.intl("Could not write file: %s"), fn), e);
            return false;
        }
    }

    public static void writeInputFile(MerlinData md, String fn) throws IOException {
        // The writer is opened before the read lock is taken and closed by try-with-resources, so
        // a file that cannot be opened never leaves the lock held.
        try (PrintWriter fWrite = IOUtil.newPrintWriterUTF8(fn)) {
            md.beginRead();
            try {
                JSONArray objects = new JSONArray();

                // Output order follows flatten order; any ICameraObj that is neither an eligible
                // Camera nor a CameraTour is dropped without notice.
                for (ICameraObj obj : md.cameras.flatten(ICameraObj.class)) {
                    // Cameras whose PROP_SECURITY property is true are left out of the file.
                    if (obj instanceof Camera && !((Camera) obj).get(Camera.PROP_SECURITY)) {
                        objects.add(toJSON((Camera) obj));
                    } else if (obj instanceof CameraTour) {
                        objects.add(toJSON((CameraTour) obj));
                    }
                }

                // The whole array is serialized to one string and written as a single line.
                String text = objects.toJSONString();
                fWrite.println(text);
            } finally {
                md.endRead();
            }
        }
    }

    public static JSONObject toJSON(Camera view) {
        JSONObject obj = new JSONObject();

        obj.put("type", "camera_view");
        obj.put("name", view.getName());

        CameraRecord cr = view.getCameraState();
        JSONObject state = toJSON(cr);
        obj.put("state", state);

        return obj;
    }

    public static JSONObject toJSON(CameraTour cscript) {
        JSONObject obj = new JSONObject();

        obj.put("type", "camera_script");
        obj.put("name", cscript.getName());
        // The start time is converted to seconds, so a two-minute start is written as 120.0.
        obj.put("tstart", cscript.get(CameraTour.TSTART).get(SI.SECOND));
        obj.put("loop", cscript.get(CameraTour.LOOP));
        obj.put("repeat", cscript.get(CameraTour.REPEAT));
        obj.put("crsalpha", cscript.get(CameraTour.CRSTYPE).alpha);

        JSONArray nodes = new JSONArray();
        // Each keyframe node uses the same camera-state keys as a view's "state", plus "treach"
        // and "twait" in seconds.
        for (CameraTourKeyFrame node : cscript.flatten(CameraTourKeyFrame.class)) {
            CameraRecord cr = node.get(CameraTourKeyFrame.CAMDATA);
            JSONObject jsnode = toJSON(cr);

            jsnode.put("treach", node.get(CameraTourKeyFrame.TREACH).get(SI.SECOND));
            jsnode.put("twait", node.get(CameraTourKeyFrame.TWAIT).get(SI.SECOND));

            nodes.add(jsnode);
        }
        obj.put("nodes", nodes);

        return obj;
    }

    /**
     * Writes location, reference point and up vector as three-element arrays, the zoom location as
     * a two-element array, and zoom, near and far as plain numbers.
     */
    private static JSONObject toJSON(CameraRecord cr) {
        JSONObject jsnode = new JSONObject();

        jsnode.put("loc", toArray(cr.loc));
        jsnode.put("ref", toArray(cr.ref));
        jsnode.put("up", toArray(cr.up));
        jsnode.put("zoom", cr.zoom);

        jsnode.put("zoomloc", toArray(cr.zoomLoc));
        jsnode.put("near", cr.near);
        jsnode.put("far", cr.far);
        // Only a perspective frustum carries a field of view; any other frustum gets 45 degrees in
        // radians (about 0.785), so every record has an "fov" key.
        if (cr.frustum instanceof PerspectiveCamera.FrustumRecord) {
            PerspectiveCamera.FrustumRecord pfr = (PerspectiveCamera.FrustumRecord) cr.frustum;
            jsnode.put("fov", pfr.fov);
        } else {
            jsnode.put("fov", Math.toRadians(45));
        }

        return jsnode;
    }

    /**
     * Components are written in x, y, z order; for example (1, 2, 3) becomes [1.0,2.0,3.0].
     */
    private static JSONArray toArray(Tuple3d t) {
        JSONArray arr = new JSONArray();

        arr.add(t.x);
        arr.add(t.y);
        arr.add(t.z);

        return arr;
    }

    private static JSONArray toArray(Tuple2d t) {
        JSONArray arr = new JSONArray();

        arr.add(t.x);
        arr.add(t.y);

        return arr;
    }
}
