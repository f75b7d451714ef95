package eltabex.gui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Container;
import java.io.File;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Function;

import javax.swing.AbstractAction;
import javax.swing.JLabel;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import eltabex.EltaBex;
import eltabex.PyroMod;
import eltabex.domain.hvac.HvacDuct;
import eltabex.domain.hvac.IHvacGeomComp;
import eltabex.gui.actions.Actions;
import eltabex.gui.geom.PointGeomEditor;
import eltabex.io.ImportFDSFile;
import eltabex.io.fds.FDSRenderer;

import melvotra.gui.ValueField;

/**
 * HVAC ducts and nodes imported from an FDS file, and a node made in the program, behind the
 * licence check: Edit on a selected one opens its editor, and OK applies what was typed (a duct's
 * loss, a node's X) while the duct keeps its nodes, area and flow device as they were read.
 */
class ImportedHvacDuctEditTest {

    @Test
    void importedAndMadeHvacPartsAreEditedWithOK(@TempDir Path dir) throws Exception {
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
            // The file is imported on the event thread, after the tree, the views and the menus
            // are built.
            assertTrue(ImportFDSFile.readFDSFile(null, app, in.toString(), mod, false));
        });
        // New HVAC Node..., OK
        assertEquals(List.of("HVAC Node Properties"), edit(mod, null, null, null));
        // the parts wherever the model keeps them
        Function<String, IHvacGeomComp> part = name -> mod.getAllGeom().stream()
            .filter(g -> g instanceof IHvacGeomComp && ((IHvacGeomComp) g).getName().equals(name)).map(IHvacGeomComp.class::cast).findFirst().get();
        // The label must match the dialog's text exactly. D1's first loss changes from 1.5 to 3,
        // and its second loss, 2.0, stays.
        edit(mod, part.apply("D1"), "Foward Loss:", "3");
        // D2 is opened and accepted without any change.
        edit(mod, part.apply("D2"), null, null);
        edit(mod, part.apply("N2"), null, "2");
        // HvacNode01 is the node made by New HVAC Node... above.
        edit(mod, part.apply("HvacNode01"), null, "2");
        File out = dir.resolve("out.fds").toFile();
        assertTrue(app.writeFDSFile(out, true, FDSRenderer.RENDER_ORIGIN.DEFAULT));
        String fds = Files.readString(out.toPath());
        // LENGTH=3 is written back as 3.0, and the nodes, the area and the second loss are kept as
        // read.
        assertTrue(fds.contains("&HVAC ID='D1', TYPE_ID='DUCT', NODE_ID='N1','N2', LOSS=3.0,2.0, AREA=0.1, LENGTH=3.0/"), fds);
        // D2 was never given a loss, so it is written with 0.0,0.0 beside its diameter and flow.
        assertTrue(fds.contains("NODE_ID='N1','N2', LOSS=0.0,0.0, DIAMETER=0.2, VOLUME_FLOW=0.5/"), fds);
        // Only X was changed: N2 keeps its Y and Z, and the new node keeps 0 for both.
        assertTrue(fds.contains("ID='N2', TYPE_ID='NODE', XYZ=2.0,0.5,1.0") && fds.contains("ID='HvacNode01', TYPE_ID='NODE', XYZ=2.0,0.0,0.0"), fds);
    }

    /**
     * Edit on the selected part (New HVAC Node... with none): in its dialog the value is typed in the
     * first field after the label (a node's X without one), then OK; any other dialog is closed.
     */
    private static List<String> edit(PyroMod mod, IHvacGeomComp part, String label, String value) throws Exception {
        // Only the first HVAC dialog is answered with OK; any later one, and every other dialog,
        // is disposed.
        Set<String> done = new HashSet<>();
        List<String> titles = ModelEditorDialogsTest.answering(new AbstractAction() {
            @Override
            public void actionPerformed(java.awt.event.ActionEvent e) {
                if (part == null)
                    ((javax.swing.Action) Actions.ADD_HVAC_NODE_ACTION).actionPerformed(null);
                else {
                    mod.getSelectionModel().setSelection(List.of(part));
                    Actions.editSelectedNode();
                }
            }
        }, d -> {
            if (d.getTitle().startsWith("HVAC") && done.add("ok")) {
                if (value != null) {
                    // Without a label, the field used is the first one in the point editor, which
                    // is the node's X.
                    Container in = label != null ? ModelEditorDialogsTest.find(d, JLabel.class, l -> label.equals(l.getText())).getParent()
                        : ModelEditorDialogsTest.find(d, PointGeomEditor.class, p -> true);
                    ValueField<?> f = ModelEditorDialogsTest.find(in, ValueField.class, v -> true);
                    f.setText(value);
                    // The field is committed so the typed text is its value before OK is clicked.
                    f.commit();
                }
                d.getRootPane().getDefaultButton().doClick();
            } else
                d.dispose();
        });
        // An edited part opens exactly one dialog, and its title depends on whether the part is a
        // duct or a node.
        if (part != null)
            assertEquals(List.of(part instanceof HvacDuct ? "HVAC Duct Properties" : "HVAC Node Properties"), titles);
        return titles;
    }
}
