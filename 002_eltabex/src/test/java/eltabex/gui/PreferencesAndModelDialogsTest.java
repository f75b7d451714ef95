/*
 * Opens menu commands from a menu bar built once for the class and answers their dialogs through
 * ModelEditorDialogsTest.answering. That method passes each dialog to a callback, which fills it
 * in and clicks OK, or disposes it. The callbacks allow for being called again while a dialog
 * stays open: a Set of finished steps or a counter makes each step happen only once. Fields are
 * found next to their labels, and results are checked in the model and in the text of a written
 * FDS file. All tests share one app and model.
 */
package eltabex.gui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Component;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Consumer;

import javax.swing.JDialog;
import javax.swing.JMenuBar;
import javax.swing.JOptionPane;
import javax.swing.text.JTextComponent;

import org.jscience.physics.units.NonSI;
import org.jscience.physics.units.SI;
import org.jscience.physics.units.Unit;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import eltabex.EltaBex;
import eltabex.PyroMod;
import eltabex.domain.devices.sprayers.SprayModel;
import eltabex.gui.comboboxes.SprayModelComboBox;
import eltabex.io.fds.FDSRenderer;

import melvotra.gui.ValueField;
import melvotra.gui.guiLabel;
import melvotra.gui.table.guiTable;
import melvotra.units.UnitDouble;

/**
 * Dialogs of the menus behind the licence check: the Preferences show the version of the FDS
 * program found, two boundary quantities ticked are kept and written, and a new spray model is
 * edited with its flow rate (kept as it is when not edited) and sprays from a new nozzle; a new
 * device refuses a wrong entry on OK.
 */
class PreferencesAndModelDialogsTest {

    /**
     * One litre per minute, that is 0.001 m³ divided by a minute. For example, 0.0015 m³/s × 60 s
     * = 0.09 m³/min = 90 L/min, and 60 L/min is 0.001 m³/s.
     */
    static final Unit L_PER_MIN = SI.METER.pow(3).times(0.001).divide(NonSI.MINUTE);

    static EltaBex app;
    static PyroMod mod;
    static JMenuBar bar;

    @BeforeAll
    static void window() throws Exception {
        app = new EltaBex(false);
        mod = app.getMediator();
        // The menu bar is built through RecentFilesCountTest.menus; answering then finds items in
        // it by their text.
        bar = RecentFilesCountTest.menus(app);
    }

    static List<String> answering(String menuItem, Consumer<JDialog> answer) throws Exception {
        // Finds the item by text anywhere in the menu bar and passes its action to the dialog
        // answerer.
        return ModelEditorDialogsTest.answering(MainWindowTest.menuItem(bar, menuItem).getAction(), answer);
    }

    /** The field in the row of the label with the text. */
    @SuppressWarnings("unchecked")
    static <T> ValueField<T> field(JDialog d, String label) {
        // Found by exact text, colon included.
        guiLabel l = ModelEditorDialogsTest.find(d, guiLabel.class, x -> label.equals(x.getText()));
        List<Component> row = Arrays.asList(l.getParent().getComponents());
        // Expects the field to be the component right after its label in the same parent; any
        // other layout gives a wrong component or a ClassCastException.
        return (ValueField<T>) row.get(row.indexOf(l) + 1);
    }

    @Test
    void preferencesShowTheVersionOfTheFDSProgram() throws Exception {
        List<String> version = new ArrayList<>();
        // the version is read from the program's output (the FDS stand-in prints 6.7.4) on a thread
        // of its own: the dialog is answered once its label shows a result
        List<String> titles = answering("Preferences...", d -> {
            guiLabel fds = ModelEditorDialogsTest.find(d, guiLabel.class, l -> l.getText().equals("FDS:"));
            // Any dialog without an FDS: label is not the Preferences dialog, so it is closed.
            if (fds == null) {
                d.dispose();
                return;
            }
            // the last of the FDS program's row
            Component[] row = fds.getParent().getComponents();
            String shown = ((guiLabel) row[Arrays.asList(row).indexOf(fds) + 3]).getText();
            // An empty label means the version has not been read yet. Returning leaves the dialog
            // open so a later call can try again.
            if (shown.isEmpty())
                return;
            version.add(shown);
            d.dispose();
        });
        assertEquals(List.of("Preferences"), titles);
        assertEquals(List.of("Version 6.7.4"), version);
    }

    @Test
    void twoBoundaryQuantitiesAreKeptAndWritten(@TempDir Path dir) throws Exception {
        Set<String> done = new HashSet<>();
        List<String> titles = answering("Boundary Quantities...", d -> {
            if (d.getTitle().equals("Animated Boundary Quantities") && done.add("ok")) {
                guiTable table = ModelEditorDialogsTest.find(d, guiTable.class, t -> true);
                // Ticks column 0 of the first two rows, choosing two quantities.
                table.setValueAt(true, 0, 0);
                table.setValueAt(true, 1, 0);
                d.getRootPane().getDefaultButton().doClick();
            } else
                d.dispose();
        });
        assertEquals(List.of("Animated Boundary Quantities"), titles);
        assertEquals(2, mod.getBoundaryOutput().getQuantities().size());
        File fds = dir.resolve("model.fds").toFile();
        assertTrue(app.writeFDSFile(fds, true, FDSRenderer.RENDER_ORIGIN.DEFAULT));
        // With limit -1, split keeps trailing empty pieces, so the number of pieces minus one
        // counts the occurrences of "&BNDF ". Two records give three pieces.
        assertEquals(2, Files.readString(fds.toPath()).split("&BNDF ", -1).length - 1, Files.readString(fds.toPath()));
    }

    @Test
    void newSprayModelShowsAndTakesItsFlowRate(@TempDir Path dir) throws Exception {
        Set<String> done = new HashSet<>();
        List<Object> shown = new ArrayList<>();
        List<String> titles = answering("Edit Spray Models...", d -> {
            try {
                // Steps in order: New... in the editor, name the model, then back in the editor
                // read and type the flow rate and click OK.
                if (d.getTitle().equals("Edit Spray Models") && done.add("new"))
                    ModelEditorDialogsTest.button(d, "New...").doClick();
                else if (d.getTitle().equals("New Spray Model") && done.add("name")) {
                    ModelEditorDialogsTest.find(d, JTextComponent.class, t -> true).setText("SPRAY1");
                    d.getRootPane().getDefaultButton().doClick();
                } else if (d.getTitle().equals("Edit Spray Models") && done.contains("name") && done.add("ok")) {
                    ValueField<UnitDouble> rate = field(d, "Flow Rate:");
                    // Rounding to six decimals absorbs floating-point error; 0.001 m³/s reads as
                    // 60.0 L/min.
                    shown.add(Math.round(rate.getValue().getValue(L_PER_MIN) * 1e6) / 1e6);
                    rate.setText("0.0015"); // typed: 90 L/min in the cubic metres per second shown
                    d.getRootPane().getDefaultButton().doClick();
                } else if (!d.getTitle().equals("Edit Spray Models"))
                    d.dispose();
            } catch (RuntimeException e) {
                // A lookup failure is recorded in shown, so the assertion below shows it, and the
                // dialog is closed so the menu command returns.
                shown.add(e);
                d.dispose();
            }
        });
        assertEquals(List.of("Edit Spray Models", "New Spray Model"), titles);
        // a new spray model flows 60 L/min
        assertEquals(List.of(60.0), shown);
        SprayModel spray = mod.getSprayModels().find("SPRAY1", SprayModel.class, true);
        // The typed 0.0015 m³/s reads back as 90 L/min.
        assertEquals(90, ((SprayModel.ExplicitFlowRate) spray.getFlowRate()).d_rate.getValue(L_PER_MIN), 1e-9);

        // Devices > New Nozzle... opens (the spray model sprays the model's WATER), OK, exported with its PART
        titles = answering("New Nozzle...", d -> {
            if (d.getTitle().equals("Nozzle") && done.add("nozzle")) {
                // Chooses the new spray model for the nozzle before clicking OK.
                ModelEditorDialogsTest.find(d, SprayModelComboBox.class, c -> true).setSelectedItem(spray);
                d.getRootPane().getDefaultButton().doClick();
            } else
                d.dispose();
        });
        assertEquals(List.of("Nozzle"), titles);
        File fds = dir.resolve("model.fds").toFile();
        assertTrue(app.writeFDSFile(fds, true, FDSRenderer.RENDER_ORIGIN.DEFAULT));
        String text = Files.readString(fds.toPath());
        assertTrue(text.contains("&PART ID='WATER'") && text.contains("&PROP ID='SPRAY1',\n      PART_ID='WATER',\n      FLOW_RATE=90.0")
                && text.contains("PROP_ID='SPRAY1'"), text);
    }

    @Test
    void untouchedFlowRateStaysAsItIs() throws Exception {
        // a new spray model, OK with its flow rate (60 L/min, shown in cubic metres per second) not edited
        Set<String> done = new HashSet<>();
        answering("Edit Spray Models...", d -> {
            if (d.getTitle().equals("Edit Spray Models") && done.add("new"))
                ModelEditorDialogsTest.button(d, "New...").doClick();
            else if (d.getTitle().equals("New Spray Model") && done.add("name")) {
                ModelEditorDialogsTest.find(d, JTextComponent.class, t -> true).setText("SPRAY2");
                d.getRootPane().getDefaultButton().doClick();
            } else if (d.getTitle().equals("Edit Spray Models") && done.contains("name") && done.add("ok"))
                d.getRootPane().getDefaultButton().doClick();
            else if (!d.getTitle().equals("Edit Spray Models"))
                d.dispose();
        });
        SprayModel spray = mod.getSprayModels().find("SPRAY2", SprayModel.class, true);
        // Exact equality: an unedited rate keeps its value and is not passed through the m³/s
        // shown in the field.
        assertEquals(new UnitDouble(60, L_PER_MIN), ((SprayModel.ExplicitFlowRate) spray.getFlowRate()).d_rate);
    }

    @Test
    void newDeviceRefusesAWrongEntryOnOK(@TempDir Path dir) throws Exception {
        // Devices > New Thermocouple: "ten" as its bead diameter, then as its X, clicked OK, then 2 mm at X 2.5 m
        String[][] typed = {{"ten", "0"}, {"2", "ten"}, {"2", "2.5"}};
        List<Object> shown = new ArrayList<>();
        // An array, so the lambda can count the OKs.
        int[] oks = {0};
        List<String> titles = answering("New Thermocouple...", d -> {
            if (d.getTitle().equals("Invalid Entry")) {
                shown.add(ModelEditorDialogsTest.find(d, JOptionPane.class, o -> true).getMessage());
                d.dispose();
            } else if (oks[0] < typed.length) {
                String[] t = typed[oks[0]++];
                field(d, "Bead Diameter:").setText(t[0]);
                field(d, "X:").setText(t[1]);
                d.getRootPane().getDefaultButton().doClick();
                // Records whether the device dialog is still open after OK. The expected list is
                // the message and true for each refused entry, then false once the valid entry
                // closes the dialog.
                shown.add(d.isShowing());
            }
        });
        assertEquals(List.of("Thermocouple", "Invalid Entry"), titles);
        String entry = "The entry \"ten\" is invalid.";
        assertEquals(List.of(entry, true, entry, true, false), shown);
        File fds = dir.resolve("model.fds").toFile();
        assertTrue(app.writeFDSFile(fds, true, FDSRenderer.RENDER_ORIGIN.DEFAULT));
        String text = Files.readString(fds.toPath());
        // A diameter of 2 typed in millimetres is written as 0.002 m, and X as 2.5.
        assertTrue(text.contains("XYZ=2.5,") && text.contains("BEAD_DIAMETER=0.002"), text);
    }
}
