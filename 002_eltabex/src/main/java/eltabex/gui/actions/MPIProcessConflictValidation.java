/*
 * Reports enabled meshes whose custom MESH parameters contain MPI_PROCESS, but only when the check
 * comes from an MPI or cluster run, and builds the matching prompt. The render origin is fixed at
 * construction, so one instance checks one kind of run. For any other origin, validateModel
 * returns an empty list without looking at the meshes.
 */
package eltabex.gui.actions;

import java.awt.Window;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import eltabex.EltaBex;
import eltabex.Intl;
import eltabex.PyroMod;
import eltabex.domain.CustomFDSProps;
import eltabex.domain.Grid;
import eltabex.domain.IPyroObject;
import eltabex.io.fds.FDSRenderer;
import melvotra.gui.guiDialog;

/**
 * For a parallel (MPI) run EltaBex assigns the meshes to MPI processes itself;
 * a mesh whose custom FDS parameters also set MPI_PROCESS conflicts with that
 * assignment. The check finds such enabled meshes when the run is an MPI or
 * cluster run.
 */
public class MPIProcessConflictValidation extends ARunFDSValidation {
    /**
     * Tells which kind of run started the check; only RUN_FDS_MPI and RUN_FDS_CLUSTER can lead to
     * any findings.
     */
    private final FDSRenderer.RENDER_ORIGIN d_callFrom;

    public MPIProcessConflictValidation(EltaBex app, PyroMod mod, FDSRenderer.RENDER_ORIGIN callFrom) {
        super(app, mod);
        d_callFrom = callFrom;
    }

    @Override
    public Collection<IPyroObject> validateModel() {
        List<IPyroObject> result = new ArrayList<>();
        if (d_callFrom != FDSRenderer.RENDER_ORIGIN.RUN_FDS_MPI && d_callFrom != FDSRenderer.RENDER_ORIGIN.RUN_FDS_CLUSTER)
            return result;
        for (Grid grid : d_pyroMod.getGridManager().flatten()) {
            // Disabled meshes are never reported, whatever their parameters.
            if (!grid.isEnabled())
                continue;
            CustomFDSProps props = grid.getCustomFDSProps("MESH");
            // A null property set is passed over. Only the presence of the MPI_PROCESS key
            // matters, not its value.
            if (props != null && props.getProps().containsKey("MPI_PROCESS"))
                result.add(grid);
        }
        return result;
    }

    @Override
    public Prompt getPrompt(Window owner, int issueSize) {
        String instructions = String.format(Intl.intl(
                "The model contains %d meshes whose custom parameters set MPI_PROCESS.\n" +
                "For a parallel run the meshes are assigned to MPI processes\n" +
                "automatically, which conflicts with these settings.\n\n" +
                "Click OK to select the meshes.\n\n" +
                "Click Ignore to continue."), issueSize);
        Prompt p = new Prompt(owner, instructions);
        p.overrideButtonDesc(guiDialog.CANCEL, Intl.intl("Ignore"));
        return p;
    }

    @Override
    public String getValidationDescription() {
        return Intl.intl("MPI Process Validation");
    }
}
