package eltabex.gui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import eltabex.EltaBex;
import eltabex.PyroMod;
import eltabex.domain.hvac.HvacDuct;
import eltabex.domain.hvac.IHvacGeomComp;
import eltabex.gui.actions.Actions;
import eltabex.io.ImportFDSFile;
import eltabex.io.fds.FDSRenderer;

/**
 * HVAC ducts and nodes imported from an FDS file, behind the licence check: Edit on a selected one
 * opens its editor, and OK on a duct keeps the losses, area and flow device they were read with.
 */
class ImportedHvacDuctEditTest {

    @Test
    void importedDuctsEditedWithOKAreExportedAsRead(@TempDir Path dir) throws Exception {
        EltaBex app = new EltaBex(false);
        PyroMod mod = app.getMediator();
        Method tb = EltaBex.class.getDeclaredMethod("createToolbar");
        tb.setAccessible(true);
        Path in = dir.resolve("in.fds");
        Files.writeString(in, String.join("\n", "&HEAD CHID='in' /", "&MESH IJK=10,10,10, XB=0,1,0,1,0,1 /",
            "&VENT ID='HV', XB=0.2,0.3,0.2,0.3,1,1, SURF_ID='HVAC' /",
            "&HVAC ID='N1', TYPE_ID='NODE', VENT_ID='HV' /", "&HVAC ID='N2', TYPE_ID='NODE', XYZ=0.5,0.5,1, AMBIENT=.TRUE. /",
            "&HVAC ID='D1', TYPE_ID='DUCT', NODE_ID='N1','N2', LOSS=1.5,2.0, AREA=0.1, LENGTH=3 /",
            "&HVAC ID='D2', TYPE_ID='DUCT', NODE_ID='N1','N2', DIAMETER=0.2, VOLUME_FLOW=0.5 /", "&TAIL /", ""));
        SwingUtilities.invokeAndWait(() -> {
            app.createTreeView();
            app.createViewModes();
            app.nowCreateMenuBar();
            try {
                tb.invoke(app);
            } catch (ReflectiveOperationException e) {
                throw new AssertionError(e);
            }
            assertTrue(ImportFDSFile.readFDSFile(null, app, in.toString(), mod, false));
        });
        for (String name : List.of("D1", "D2", "N2")) {
            IHvacGeomComp part = mod.getHvacList().find(name, IHvacGeomComp.class, true);
            // Edit (and a double-click) on the selected duct or node
            List<String> titles = ModelEditorDialogsTest.answering(new AbstractAction() {
                @Override
                public void actionPerformed(java.awt.event.ActionEvent e) {
                    try {
                        SwingUtilities.invokeAndWait(() -> {
                            mod.getSelectionModel().setSelection(List.of(part));
                            Actions.editSelectedNode();
                        });
                    } catch (Exception x) {
                        throw new AssertionError(x);
                    }
                }
            }, d -> d.getRootPane().getDefaultButton().doClick());
            assertEquals(List.of(part instanceof HvacDuct ? "HVAC Duct Properties" : "HVAC Node Properties"), titles);
        }
        File out = dir.resolve("out.fds").toFile();
        assertTrue(app.writeFDSFile(out, true, FDSRenderer.RENDER_ORIGIN.DEFAULT));
        String fds = Files.readString(out.toPath());
        assertTrue(fds.contains("&HVAC ID='D1', TYPE_ID='DUCT', NODE_ID='N1','N2', LOSS=1.5,2.0, AREA=0.1, LENGTH=3.0/"), fds);
        assertTrue(fds.contains("DIAMETER=0.2, VOLUME_FLOW=0.5/"), fds);
    }
}
