/*
 * Configurable ModelObjectDialog editor: the two flags decide whether it asks the dialog for the
 * control input row and the colour row, and the control flag also answers isControllable. It has
 * no fields of its own, so it adds no tabs and its load, save and validation do nothing.
 */
package eltabex.gui.geom;

import java.awt.Component;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import eltabex.PyroMod;
import eltabex.domain.geom.IModelObj;
import melvotra.gui.GridBagHelper;
import melvotra.gui.guiPanel;
import melvotra.util.Pair;

/**
 * The editor for objects that have no properties of their own beyond those of
 * the dialog: groups and mixed selections. It shows the colour and the control
 * input when asked to.
 */
public class DefModelObjEditor<T extends IModelObj> implements ModelObjectDialog.IEditor<T> {
    private final Class<T> d_type;
    private final String d_title;
    private final boolean d_color;
    private final boolean d_control;

    public DefModelObjEditor(Class<T> type, String title, boolean color, boolean control) {
        d_type = type;
        d_title = title;
        d_color = color;
        d_control = control;
    }

    @Override
    public String getDialogTitle() { return d_title; }

    @Override
    public Class<T> getType() { return d_type; }

    @Override
    public void add(ModelObjectDialog owner, GridBagHelper gb) {
        // The control input is added before the colour.
        if (d_control)
            owner.addControlInput(gb);
        if (d_color)
            owner.addColor(gb);
    }

    @Override
    public List<Pair<String, guiPanel>> getExtraTabs() { return Collections.emptyList(); }

    /**
     * The object is not inspected: every object counts as controllable exactly when the control
     * row is shown.
     */
    @Override
    public boolean isControllable(T obj) { return d_control; }

    /**
     * Nothing to load or save here; the rows added in add belong to the owner dialog.
     */
    @Override
    public void load(PyroMod domain, Collection<? extends T> objs) { }

    @Override
    public void save(PyroMod domain, Collection<? extends T> objs) { }

    /**
     * With no fields of its own there is nothing that can be invalid.
     */
    @Override
    public boolean validateData(Component owner, boolean showWarn, boolean allowModify) { return true; }
}
