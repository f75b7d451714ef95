/*
 * Splits one 2 × 1 × 1 m mesh of 20 × 10 × 10 cells with the plane (1, 0, 0, -1). Both resulting
 * pieces must carry over the mesh's custom FDS parameters, evacuation flags, evacuation z offset
 * and hidden state.
 */
package eltabex.gui.actions;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.util.List;
import java.util.Map;

import org.jscience.physics.units.SI;
import org.junit.jupiter.api.Test;

import eltabex.PyroMod;
import eltabex.domain.CustomFDSProps;
import eltabex.domain.Grid;

import melvotra.geometry.Plane3d;
import melvotra.units.UnitDouble;
import melvotra.units.UnitPoint3D;

/** Model > Split Mesh (the task its action runs): the pieces keep the mesh's settings. */
class MeshActionsTest {

    @Test
    void splitPiecesKeepTheMeshsExtraFieldsEvacuationAndVisibility() {
        PyroMod mod = new PyroMod(true);
        Grid mesh = new Grid("MESH", new UnitPoint3D(0, 0, 0, SI.METER), new UnitPoint3D(2, 1, 1, SI.METER), 20, 10, 10);
        mod.getGridManager().add(mesh);
        CustomFDSProps extra = CustomFDSProps.get(Map.of("MPI_PROCESS", "0"));
        mesh.setCustomFDSProps(extra);
        mesh.setEvacuation(true);
        mesh.setEvacHumans(true);
        mesh.setEvacZOffset(new UnitDouble(0.5, SI.METER));
        mesh.setVisible(false);

        // taskSplit returns a runnable that is run directly here with a null third argument. The
        // count check below shows that the pieces replace the original mesh in the grid manager.
        ActionsMesh.SplitMeshAction.taskSplit(List.of(mesh), List.of(new Plane3d(1, 0, 0, -1)), null).run();
        List<Grid> pieces = List.copyOf(mod.getGridManager().flatten());
        assertEquals(2, pieces.size());
        for (Grid piece : pieces) {
            // The same CustomFDSProps value is expected on each piece, compared with equals.
            assertEquals(extra, piece.getCustomFDSProps());
            assertEquals(Boolean.TRUE, piece.getEvacuation());
            assertEquals(Boolean.TRUE, piece.getEvacHumans());
            assertEquals(0.5, piece.getEvacZOffset().getValue(SI.METER), 1e-12);
            assertFalse(piece.isVisible());
        }
    }
}
