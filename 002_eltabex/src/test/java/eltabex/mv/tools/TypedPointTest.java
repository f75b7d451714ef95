package eltabex.mv.tools;

import static org.junit.jupiter.api.Assertions.assertEquals;

import javax.swing.Action;
import javax.swing.SwingUtilities;
import javax.vecmath.Point3d;

import org.junit.jupiter.api.Test;

import eltabex.EltaBex;
import eltabex.mv.gui.ValueEditorUtil;

import melvotra.gui.ValueEditor;
import melvotra.gui.tool.ToolManager;
import melvotra.gui.tool.Tool;

/**
 * A point typed into a model view tool's value editor, as the editor's field shows points, moves
 * the tool there (behind the licence check).
 */
class TypedPointTest {

    @Test
    void aPointTypedAsTheFieldShowsItMovesTheTool() throws Exception {
        EltaBex app = new EltaBex(false);
        // Swing components are built and driven on the event thread; invokeAndWait also lets
        // assertion failures end the test.
        SwingUtilities.invokeAndWait(() -> {
            app.createTreeView();
            app.createViewModes();
            ToolManager tools = app.getModelView().getToolManager();
            APyroTool vent = null;
            // The vent tool is found by the short description of its action.
            for (Tool t : tools.getTools())
                if ("Draw a Vent".equals(tools.getToolAction(t).getValue(Action.SHORT_DESCRIPTION)))
                    vent = (APyroTool) t;
            tools.setCurrentTool(vent);

            // the tool shows the cursor's point, before any is placed
            ValueEditor ed = vent.getValueEditor();
            ed.setValueType("LOCATION");
            ValueEditorUtil.setLocation(ed, new Point3d(1, 2, 0));
            // Points show as x; y; z, each with its unit.
            assertEquals("1 m; 2 m; 0 m", ed.getCurrentChoice().field.getText());

            // the user types a point the same way and presses Enter
            ed.beginEditing();
            // Typed in the same form the field shows, so it parses back to a point.
            ed.getCurrentChoice().field.setText("3 m; 3 m; 0 m");
            ed.endEditing(true);
            // The committed point, not the cursor's, is what moves the tool.
            assertEquals(new Point3d(3, 3, 0), vent.getMouseHistory().getLastCommitted());
        });
    }
}
