/*
 * Shows and sets the texture origin of surface objects with a three-state check box and X, Y, Z
 * fields. load reads the objects' texOriginProp value: an origin that is set checks the box and
 * fills the fields, a TexOrigin without an origin or null unchecks it, and anything else shows the
 * mixed state. save writes nothing while the box is mixed, and otherwise writes one origin to the
 * given objects.
 */
package eltabex.gui.geom;

import java.util.Collection;

import eltabex.Intl;
import eltabex.PyroMod;
import eltabex.domain.Composite;
import eltabex.domain.geom.ISurfObj;
import eltabex.domain.geom.TexOrigin;
import eltabex.unitsystem.UnitSystem;
import melvotra.gui.GridBagHelper;
import melvotra.gui.LinkStatus;
import melvotra.gui.ValueField;
import melvotra.gui.ValueFields;
import melvotra.gui.guiMultiStateCheckBox;
import melvotra.gui.guiPanel;
import melvotra.units.UnitDouble;
import melvotra.units.UnitPoint3D;

/**
 * Sets the texture origin of surface objects: unchecked, the objects use the
 * model's texture origin.
 */
public class TexMapperPnl extends guiPanel {
    private static final long serialVersionUID = 2946290120386337117L;

    private final guiMultiStateCheckBox d_specifyCB;
    private final ValueField<UnitDouble> d_x, d_y, d_z;

    public TexMapperPnl() {
        d_specifyCB = new guiMultiStateCheckBox(Intl.intl("Specify Texture Origin"));
        d_x = ValueFields.udFld(UnitSystem.getSource(0));
        d_y = ValueFields.udFld(UnitSystem.getSource(0));
        d_z = ValueFields.udFld(UnitSystem.getSource(0));
        LinkStatus.link(d_specifyCB, d_x, d_y, d_z);

        GridBagHelper gb = new GridBagHelper(this, false);
        gb.addRow(d_specifyCB, 0);
        gb.addRow(Intl.intl("X:"), d_x, Intl.intl("Y:"), d_y, Intl.intl("Z:"), d_z, 0);
        gb.finalizeRows();
    }

    public void load(Collection<? extends ISurfObj> objs) {
        Object origin = Composite.getProperty(ISurfObj.texOriginProp, objs);
        if (origin instanceof TexOrigin && ((TexOrigin) origin).getOrigin() != null) {
            UnitPoint3D p = ((TexOrigin) origin).getOrigin();
            d_specifyCB.setSelected(true);
            d_x.setValue(p.xu());
            d_y.setValue(p.yu());
            d_z.setValue(p.zu());
        } else if ((origin == null || origin instanceof TexOrigin) && !objs.isEmpty()) {
            // all objects use the model origin
            d_specifyCB.setSelected(false);
        } else {
            // Any other value ends here, and so does an empty collection that reaches this test.
            // Either way the box is left mixed, which save treats as no change.
            d_specifyCB.setMixed();
        }
    }

    public void save(PyroMod mediator, Collection<? extends ISurfObj> objs) {
        if (d_specifyCB.isMixed())
            return;
        TexOrigin origin = TexOrigin.defaultWorld();
        // A checked box with any blank field falls back to the world default, the same as an
        // unchecked box.
        if (d_specifyCB.isSelected() && d_x.getValue() != null && d_y.getValue() != null && d_z.getValue() != null)
            origin = new TexOrigin(new UnitPoint3D(d_x.getValue(), d_y.getValue(), d_z.getValue()));
        Composite.setProperty(ISurfObj.texOriginProp, origin, objs);
    }
}
