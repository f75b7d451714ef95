package eltabex.gui.actions;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

import eltabex.Intl;
import eltabex.domain.Floor;
import eltabex.domain.FloorManager;
import eltabex.geom.Geometry;
import eltabex.io.IOUtil;

/**
 * Exports the model's floors for the 3D results viewer, which uses them to
 * show one floor at a time. The format is a JSON array of floors, each with its
 * name, elevation, slab bottom and ceiling (in metres).
 */
public class ExportPyroFloorsAction extends ExportMetaAction {
    private static final long serialVersionUID = -2064893155740823126L;

    public static final String EXT = "pyrofloors";

    public ExportPyroFloorsAction() {
        super(Intl.intl("EltaBex Floors..."), Intl.intl("Exports Floor Data for 3D Results"),
                Intl.intl("Results Floor Files"), EXT, (app, file) -> {
                    try {
                        writeFloorsFile(file, app.getMediator().getFloorManager());
                    } catch (IOException e) {
                        // The export callback cannot throw a checked exception, so an IOException
                        // reaches the caller wrapped and unchecked.
                        throw new RuntimeException(e);
                    }
                });
    }

    @SuppressWarnings("unchecked")
    public static void writeFloorsFile(File floorsFile, FloorManager floors) throws IOException {
        JSONArray objects = new JSONArray();
        // Floors are written in the order flatten returns them. A model with no floors gives the
        // one line "[]".
        for (Floor floor : floors.flatten()) {
            JSONObject obj = new JSONObject();
            obj.put("type", "floor");
            obj.put("name", floor.getName());
            // Heights are written in Geometry.LU, whatever unit system the user has chosen.
            obj.put("elevation", floor.getElevation().getValue(Geometry.LU));
            obj.put("slabBottom", floor.getSlabBottom().getValue(Geometry.LU));
            obj.put("ceiling", floor.getCeilingLoc().getValue(Geometry.LU));
            objects.add(obj);
        }
        // The writer is closed even when println fails. The whole array is written as a single
        // UTF-8 line.
        try (PrintWriter fWrite = IOUtil.newPrintWriterUTF8(floorsFile)) {
            fWrite.println(objects.toJSONString());
        }
    }
}
