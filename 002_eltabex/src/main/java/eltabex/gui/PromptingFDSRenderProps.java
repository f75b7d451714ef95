package eltabex.gui;

import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import javax.swing.JOptionPane;

import eltabex.EltaBex;
import eltabex.Intl;
import eltabex.PyroMod;
import eltabex.domain.Grid;
import eltabex.domain.IPyroObject;
import eltabex.io.fds.FDSRenderProps;

/**
 * The render settings of an interactive FDS export: the stored settings, with
 * objects written as blocks rasterized against the model's enabled meshes; when
 * objects need rasterizing and no mesh is enabled, the user is told once that
 * they are left out.
 */
public class PromptingFDSRenderProps extends FDSRenderProps {
    private final PyroMod d_model;
    private boolean d_warned;

    public PromptingFDSRenderProps(PyroMod model, FDSRenderProps base) {
        d_model = model;
        // Every stored setting is copied; only the source of the raster meshes differs from the
        // base.
        setDecimalFormatter(base.getDecimalFormatter());
        setRenderMultiLine(base.isRenderMultiLine());
        setLinkPyroGeom(base.getLinkPyroGeom());
        setGridProcessSetting(base.getGridProcessSetting());
        setMPIProcessRule(base.getMPIProcessRule());
        setRasterGridSupplier(this::rasterGrids);
    }

    private Collection<? extends Grid> rasterGrids(Collection<? extends IPyroObject> objs) {
        // Read again on each call, so meshes enabled since the export started are used.
        List<Grid> grids = d_model.getGridManager().flatten().stream().filter(Grid::isEnabled).collect(Collectors.toList());
        // The warning shows once per export; later calls give the empty list without a message.
        if (grids.isEmpty() && !objs.isEmpty() && !d_warned) {
            d_warned = true;
            JOptionPane.showMessageDialog(EltaBex.getApp().getActiveFrame(),
                    Intl.intl("There are no enabled meshes to convert objects to FDS blocks; they are not written."),
                    Intl.intl("Export FDS"), JOptionPane.WARNING_MESSAGE);
            return Collections.emptyList();
        }
        return grids;
    }
}
