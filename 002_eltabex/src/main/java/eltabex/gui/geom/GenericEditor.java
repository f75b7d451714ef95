/*
 * ModelObjectDialog editor for imported geometry: it asks the dialog for the colour row alone,
 * adds no tabs, and has no fields of its own, so load, save and validation do nothing.
 */
package eltabex.gui.geom;

import java.awt.Component;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import eltabex.Intl;
import eltabex.PyroMod;
import eltabex.domain.geom.GenericGeomSrc;
import melvotra.gui.GridBagHelper;
import melvotra.gui.guiPanel;
import melvotra.util.Pair;

/**
 * Editor for imported (CAD) geometry objects. They carry no FDS properties of
 * their own; only the colour is offered.
 */
public class GenericEditor implements ModelObjectDialog.IEditor<GenericGeomSrc> {

    @Override
    public String getDialogTitle() { return Intl.intl("Geometry Properties"); }

    @Override
    public Class<GenericGeomSrc> getType() { return GenericGeomSrc.class; }

    @Override
    public void add(ModelObjectDialog owner, GridBagHelper gb) {
        // Only the colour row is added; no control input is offered.
        owner.addColor(gb);
    }

    @Override
    public List<Pair<String, guiPanel>> getExtraTabs() { return Collections.emptyList(); }

    /**
     * Imported objects are never controllable, whatever the object.
     */
    @Override
    public boolean isControllable(GenericGeomSrc obj) { return false; }

    /**
     * The colour row belongs to the owner dialog, so nothing is loaded or saved here.
     */
    @Override
    public void load(PyroMod domain, Collection<? extends GenericGeomSrc> objs) { }

    @Override
    public void save(PyroMod domain, Collection<? extends GenericGeomSrc> objs) { }

    /**
     * Nothing of its own can be invalid.
     */
    @Override
    public boolean validateData(Component owner, boolean showWarn, boolean allowModify) { return true; }
}
