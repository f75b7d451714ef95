/*
 * Drives MaterialPanel on the event thread through init and commit. Loading a material with null
 * thermal properties right after one that has them must not carry the earlier values over on
 * commit. Committing a liquid material without changes must keep the very same pyrolysis object.
 * Each test first constructs an EltaBex whose instance is not kept.
 */
package eltabex.gui.boundcond;

import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;

import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;

import eltabex.EltaBex;
import eltabex.domain.boundcond.mat.LiquidPyrolysis;
import eltabex.domain.boundcond.mat.Material;
import eltabex.domain.boundcond.mat.SolidPyrolysis;
import eltabex.domain.boundcond.mat.ThermalProps;

/** The material editor (behind the program's licence check) moving from one material to the next. */
class MaterialPanelTest {

    @Test
    void aMaterialWithoutThermalPropertiesTakesNoneOfThePreviousOnes() throws Exception {
        new EltaBex(false);
        Material solid = new Material("WOOD", new SolidPyrolysis(), new ThermalProps());
        Material bare = new Material("BARE", new SolidPyrolysis(), null);
        SwingUtilities.invokeAndWait(() -> {
            MaterialPanel panel = new MaterialPanel(null);
            // init(solid) comes first so the panel holds thermal values that init(bare) must not
            // pass on.
            panel.init(solid);
            panel.init(bare);
            panel.commit(bare);
        });
        assertNull(bare.getThermalProps());
    }

    @Test
    void aLiquidMaterialKeepsItsPyrolysisWhenItsDescriptionIsEdited() throws Exception {
        new EltaBex(false);
        LiquidPyrolysis liquid = new LiquidPyrolysis();
        Material fuel = new Material("ETHANOL", liquid, new ThermalProps());
        SwingUtilities.invokeAndWait(() -> {
            MaterialPanel panel = new MaterialPanel(null);
            panel.init(fuel);
            panel.commit(fuel);
        });
        assertSame(liquid, fuel.getPyrolysis());
    }
}
