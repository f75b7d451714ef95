/*
 * Builds a one-room model in memory and writes it as a .pth file. PthToTxt then converts it to
 * simulator text in an "out" subfolder, and TestSim runs that text. The run is expected to fail
 * with an ExecutionException whose cause reports the licence manager could not start. The log is
 * ended whatever the outcome, and the .pfd beside the text shows the engine was built there.
 */
package inferno;

import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutionException;

import javax.vecmath.Point3d;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import melvotra.geometry.LineSeg3D;
import melvotra.geometry.nmt.Model;
import melvotra.geometry.objs.GeomUtil;
import melvotra.geometry.objs.ICurve;
import melvotra.geometry.objs.IPlanarFace;
import melvotra.geometry.objs.PolyUtil;
import melvotra.gui.OutputLog;
import melvotra.util.TeciProps;
import melvotra.util.theUtil;
import merlin.MerlinPrefs;
import merlin.data.MerlinData;
import merlin.data.egress.geom.EgressRoom;
import merlin.io.MerlinIO;

/**
 * A model converted to the simulator's text by PthToTxt is run by TestSim: the engine is built
 * with its output files in the text's folder, and stops at its licence check.
 */
class PthToTxtTest {

	@Test
	void convertedModelRunsInTestSim(@TempDir Path dir) throws Throwable {
		MerlinPrefs.installAlternate(new TeciProps());
		MerlinData md = new MerlinData(false);
		// A 6 by 4 rectangle on the z=0 plane gives the room its floor.
		IPlanarFace face = (IPlanarFace) PolyUtil.newPoly(new Point3d(0, 0, 0), new Point3d(6, 0, 0), new Point3d(6, 4, 0), new Point3d(0, 4, 0));
		List<ICurve> boundary = new ArrayList<>();
		face.getBoundary(boundary);
		Model model = new Model();
		// The boundary curves become line segments and are added as face 0, on the rectangle's own
		// plane.
		merlin.geom.GeomUtil.addFaceToModel(model, 0, face.getPlane(true),
				theUtil.map(GeomUtil.getLineSegs(0, boundary), ls -> new LineSeg3D(ls.p1, ls.p2)));
		// Every edge of the model is put in group 1 before the room is made from it.
		for (melvotra.geometry.nmt.Edge edge : model.getEdges()) edge.groups = new int[] { 1 };
		EgressRoom room = new EgressRoom("Office", model);
		md.activeFloor().getWorkingGeomGroup().add(room);
		String pth = dir.resolve("office.pth").toString();
		MerlinIO.writeModel(pth, md);

		// The test never creates "out", so the text file goes to a folder that does not exist
		// beforehand.
		Path txt = dir.resolve("out").resolve("office.txt");
		PthToTxt.main(new String[] { pth, txt.toString() });
		try {
			ExecutionException e = assertThrows(ExecutionException.class, () -> TestSim.main(new String[] { txt.toString() }));
			assertTrue(e.getCause().getMessage().contains("Unable to start license manager"), e.toString());
		}
		finally {
			// This runs even when an assertion above fails, so a failing test still ends the log.
			OutputLog.end();
		}
		// This is checked only after TestSim has stopped, and looks beside the text file, not the
		// .pth.
		assertTrue(Files.exists(txt.resolveSibling("office.pfd")));
	}
}
