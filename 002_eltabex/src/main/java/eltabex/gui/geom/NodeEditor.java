/*
 * Adds HVAC node settings to ModelObjectDialog: control input, colour and a button that edits flow
 * losses between the ducts meeting at the node. load remembers the node only when exactly one is
 * selected and reads its stored losses into a working list. editLosses edits that list in a
 * NodeLossDialog, and save swaps the stored losses in the domain's bridges for the working list. A
 * duct counts as meeting the node when its NODE_ID list contains that node.
 */
package eltabex.gui.geom;

import java.awt.Component;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import eltabex.Intl;
import eltabex.PyroMod;
import eltabex.domain.hvac.HvacDuct;
import eltabex.domain.hvac.HvacDuctLoss;
import eltabex.domain.hvac.HvacNode;
import eltabex.domain.hvac.HvacUtil;
import melvotra.gui.GridBagHelper;
import javax.swing.JButton;
import melvotra.gui.guiDialog;
import melvotra.gui.guiPanel;
import melvotra.units.UnitDouble;
import melvotra.util.Pair;

/**
 * Editor for HVAC nodes. Besides the control input and colour of the dialog,
 * a single node gets its flow losses between the ducts that meet at it, edited
 * in a {@link NodeLossDialog}.
 */
public class NodeEditor implements ModelObjectDialog.IEditor<HvacNode> {
    private final ModelObjectDialog d_owner;
    private final PyroMod d_domain;
    private final JButton d_lossBtn;
    /**
     * Set by load and read by editLosses and save; null when several nodes or none are being
     * edited.
     */
    private HvacNode d_node;
    private List<HvacDuctLoss> d_losses;

    public NodeEditor(ModelObjectDialog owner, PyroMod domain, IGeomEditor geomEditor) {
        d_owner = owner;
        d_domain = domain;
        d_lossBtn = new JButton(Intl.intl("Flow Losses..."));
        d_lossBtn.addActionListener(e -> editLosses());
    }

    /** @return the ducts that end at the node, in model order */
    private List<HvacDuct> getDucts(HvacNode node) {
        List<HvacDuct> ducts = new ArrayList<>();
        // Scans every HVAC duct in the obstructions, so the cost grows with the number of ducts in
        // the model.
        for (HvacDuct duct : d_domain.getObstructions().flatten(HvacDuct.class)) {
            List<?> nodes = (List<?>) duct.getProp("NODE_ID");
            if (nodes != null && nodes.contains(node))
                ducts.add(duct);
        }
        return ducts;
    }

    private List<HvacDuctLoss> getStoredLosses(HvacNode node) {
        List<HvacDuctLoss> losses = new ArrayList<>();
        // The same loss can be found through more than one duct, so duplicates are skipped with
        // contains.
        for (HvacDuct duct : getDucts(node))
            for (HvacDuctLoss loss : HvacUtil.getDuctLosses(d_domain.getBridges(), node, duct))
                if (!losses.contains(loss))
                    losses.add(loss);
        return losses;
    }

    private void editLosses() {
        List<HvacDuct> ducts = getDucts(d_node);
        // Column 0 holds the row labels, followed by one numeric column per duct; two ducts give
        // three columns.
        String[] header = new String[ducts.size() + 1];
        Class[] classes = new Class[ducts.size() + 1];
        header[0] = "";
        classes[0] = String.class;
        for (int m = 0; m < ducts.size(); ++m) {
            header[m + 1] = ducts.get(m).getName();
            classes[m + 1] = UnitDouble.class;
        }
        NodeLossDialog dlg = new NodeLossDialog(d_owner, header, classes);
        // The working list is loaded rather than the stored losses, so reopening the dialog shows
        // edits that are not saved yet.
        dlg.loadLosses(d_domain.getObstructions(), d_losses);
        // Cancel leaves the working list as it was.
        if (dlg.doModal() == guiDialog.OK)
            d_losses = dlg.getLosses(d_domain.getObstructions(), d_node);
    }

    @Override
    public String getDialogTitle() { return Intl.intl("HVAC Node Properties"); }

    @Override
    public Class<HvacNode> getType() { return HvacNode.class; }

    @Override
    public void add(ModelObjectDialog owner, GridBagHelper gb) {
        owner.addControlInput(gb);
        owner.addColor(gb);
        gb.addRow(d_lossBtn, 0);
    }

    @Override
    public List<Pair<String, guiPanel>> getExtraTabs() { return Collections.emptyList(); }

    @Override
    public boolean isControllable(HvacNode obj) { return false; }

    @Override
    public void load(PyroMod domain, Collection<? extends HvacNode> objs) {
        // losses are edited for one node at a time
        d_node = objs.size() == 1 ? objs.iterator().next() : null;
        // A loss lies between two ducts, so the button is enabled only for a single node with more
        // than one duct.
        d_lossBtn.setEnabled(d_node != null && getDucts(d_node).size() > 1);
        d_losses = d_node != null ? getStoredLosses(d_node) : null;
    }

    @Override
    public void save(PyroMod domain, Collection<? extends HvacNode> objs) {
        // With several nodes or none selected, the losses are not touched.
        if (d_node == null)
            return;
        // The stored losses are recomputed from the current ducts and removed, and then the
        // working list is added in their place.
        domain.getBridges().removeAll(getStoredLosses(d_node));
        domain.getBridges().addAll(d_losses);
    }

    @Override
    public boolean validateData(Component owner, boolean showWarn, boolean allowModify) { return true; }
}
