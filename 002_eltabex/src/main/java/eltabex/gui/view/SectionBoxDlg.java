/*
 * Edits the color and geometry of every SectionBox found by flattening the given objects, showing
 * one shared value for the whole selection. The constructor builds the widgets and then loads them
 * from the same objects. taskSave packages the write-back as a task, so the caller decides when it
 * runs. The geometry section is laid out only when GeomGuiUtil returns an editor for the boxes.
 */
package eltabex.gui.view;

import java.awt.Color;
import java.awt.Window;
import java.util.ArrayList;
import java.util.Collection;

import eltabex.Intl;
import eltabex.domain.Composite;
import eltabex.domain.Hierarchy;
import eltabex.domain.IPyroGeomSrc;
import eltabex.domain.view.SectionBox;
import eltabex.gui.geom.GeomGuiUtil;
import eltabex.gui.geom.IGeomEditor;

import melvotra.geometry.objs.IGeom;
import melvotra.gui.GridBagHelper;
import melvotra.gui.TitleSeparator;
import melvotra.gui.colorscheme.ColorButton;
import melvotra.gui.guiDialog;
import melvotra.util.AOneTimeTask;
import melvotra.util.Task;

public class SectionBoxDlg extends guiDialog {
    private static final long serialVersionUID = 7868312739617375409L;

    private final ColorButton d_colorEditor;
    /**
     * Null when GeomGuiUtil yields no editor for the selection; every use is guarded, so the
     * dialog then edits color alone.
     */
    private final IGeomEditor<IGeom> d_geomEditor;

    public SectionBoxDlg(Window owner, Collection<? extends IPyroGeomSrc> objs) {
        super(owner, Intl.intl("Section Box Properties"), 9);

        Collection<? extends SectionBox> boxes =
            Hierarchy.flatten(objs, SectionBox.class);
        d_geomEditor = GeomGuiUtil.newEditor(boxes);
        d_colorEditor = new ColorButton();

        GridBagHelper gb = new GridBagHelper(getDialogPane());
        gb.addRow(Intl.intl("Color:"), d_colorEditor);
        if (d_geomEditor != null) {
            gb.addFilledRow(new TitleSeparator(Intl.intl("Geometry")));
            gb.indent();
            gb.addFilledRow(d_geomEditor);
        }
        gb.finalizeRows();
        // Runs after the rows are finalized, so the widgets already exist when load fills them
        // from the same objects used to build the geometry editor.
        load(objs);
    }

    private void load(Collection<? extends IPyroGeomSrc> objs) {
        Collection<? extends SectionBox> boxes =
            Hierarchy.flatten(objs, SectionBox.class);

        if (d_geomEditor != null) {
            d_geomEditor.load(boxes);
        }
        loadColor(d_colorEditor, boxes);
    }

    public Task taskSave(Collection<? extends IPyroGeomSrc> objs) {
        // The boxes are copied into a list when the task is created, so the task writes to the
        // selection as it stood at this call even if it runs later.
        final Collection<? extends SectionBox> boxes =
            new ArrayList<SectionBox>(Hierarchy.flatten(objs, SectionBox.class));
        return new AOneTimeTask() {
            @Override
            public void run() {
                if (d_geomEditor != null) {
                    d_geomEditor.save(boxes);
                }
                saveColor(d_colorEditor, boxes);
            }
        };
    }

    /**
     * Reads and writes a SectionBox color through the Composite property helpers, letting
     * loadColor and saveColor treat many boxes as one value.
     */
    public static final Composite.IObjectProp<SectionBox, Color> colorProp =
        new Composite.AObjectProp<SectionBox, Color>(SectionBox.class) {

        @Override
        public void set(SectionBox obj, Color prop) {
            obj.setColor(prop);
        }

        @Override
        public Object get(SectionBox obj) {
            return obj.getColor();
        }
    };

    private void loadColor(ColorButton btn, Collection<? extends SectionBox> boxes) {
        // getProperty returns one value for the whole collection; any result that is not a Color
        // leaves the button with no color.
        Object result = Composite.getProperty(colorProp, boxes);
        if (result instanceof Color) {
            btn.setColor((Color) result);
        }
        else {
            btn.setColor(null);
        }
    }

    private void saveColor(ColorButton btn, Collection<? extends SectionBox> boxes) {
        Color color = btn.getColor();
        // A button without a color means nothing was chosen, so the boxes keep their current
        // colors instead of being set to null.
        if (color != null) {
            Composite.setProperty(colorProp, color, boxes);
        }
    }
}
