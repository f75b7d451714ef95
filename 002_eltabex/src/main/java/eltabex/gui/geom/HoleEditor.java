/*
 * ModelObjectDialog editor for holes: it adds the control input and colour rows, and when FDS+Evac
 * is enabled an "Evac" tab whose panel loads and saves the holes' evacuation settings. Whether
 * that tab exists is decided once, when the editor is built.
 */
package eltabex.gui.geom;

import java.awt.Component;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import eltabex.Intl;
import eltabex.PyroMod;
import eltabex.domain.geom.IHole;
import melvotra.gui.GridBagHelper;
import melvotra.gui.guiPanel;
import melvotra.util.Pair;

/**
 * Editor for holes (FDS HOLE): a hole takes a control input (DEVC_ID/CTRL_ID),
 * a colour, and with FDS+Evac on, the evacuation settings.
 */
public class HoleEditor implements ModelObjectDialog.IEditor<IHole> {
    private final EvacPanel d_evacPanel;

    public HoleEditor(PyroMod domain) {
        // Read once from the model at construction; enabling Evac later does not add the tab to
        // this editor.
        d_evacPanel = domain.getFdsEvacEnabled() ? new EvacPanel() : null;
    }

    @Override
    public String getDialogTitle() { return Intl.intl("Hole Properties"); }

    @Override
    public Class<IHole> getType() { return IHole.class; }

    @Override
    public void add(ModelObjectDialog owner, GridBagHelper gb) {
        owner.addControlInput(gb);
        owner.addColor(gb);
    }

    @Override
    public List<Pair<String, guiPanel>> getExtraTabs() {
        // A new list on each call; it is empty when Evac is off.
        List<Pair<String, guiPanel>> tabs = new ArrayList<>();
        if (d_evacPanel != null)
            tabs.add(new Pair<String, guiPanel>(Intl.intl("Evac"), d_evacPanel));
        return tabs;
    }

    /**
     * Every hole takes a control input, whatever the object.
     */
    @Override
    public boolean isControllable(IHole obj) { return true; }

    @SuppressWarnings("unchecked")
    @Override
    public void load(PyroMod domain, Collection<? extends IHole> objs) {
        // The raw Collection cast hands the hole collection to EvacPanel, hence the unchecked
        // suppression.
        if (d_evacPanel != null)
            d_evacPanel.load(domain, (Collection) objs);
    }

    @SuppressWarnings("unchecked")
    @Override
    public void save(PyroMod domain, Collection<? extends IHole> objs) {
        if (d_evacPanel != null)
            d_evacPanel.save(domain, (Collection) objs);
    }

    /**
     * The Evac panel's values are not checked here; validation always passes.
     */
    @Override
    public boolean validateData(Component owner, boolean showWarn, boolean allowModify) { return true; }
}
