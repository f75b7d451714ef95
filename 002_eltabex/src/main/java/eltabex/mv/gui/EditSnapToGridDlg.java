/*
 * Shows a dialog with a single labeled field for editing the snap-to grid spacing. The constructor
 * fills the field from a plain double taken to be in Geometry.LU. The field is limited by
 * UnitDoubleVR.above(0, SI.METER, false). getSpacing reads the edited value back, converted to the
 * same unit, so callers deal only in raw doubles.
 */
package eltabex.mv.gui;

import java.awt.GridBagLayout;

import javax.swing.JFrame;

import org.jscience.physics.units.SI;

import eltabex.Intl;
import eltabex.geom.Geometry;
import eltabex.unitsystem.UnitSystem;

import melvotra.gui.GridBagUtil;
import melvotra.gui.ValueField;
import melvotra.gui.ValueFields;
import melvotra.gui.guiDialog;
import melvotra.gui.guiLabel;
import melvotra.gui.guiPanel;
import melvotra.units.UnitDouble;
import melvotra.units.UnitDoubleVR;

//==================================================================================================
public class EditSnapToGridDlg extends guiDialog
{
  private static final long serialVersionUID = 151788149972902196L;

  /**
   * Keeps the spacing as a unit-tagged value, so the caller's plain double is interpreted in
   * Geometry.LU only here at construction and again in getSpacing.
   */
  private ValueField<UnitDouble>  d_snapSpacing;

  //------------------------------------------------------------------------------------------------
  // Construction
  //------------------------------------------------------------------------------------------------

  //------------------------------------------------------------------------------------------------
  public EditSnapToGridDlg(JFrame parent, double spacing)
  {
    super(parent, Intl.intl("Snap-to Grid"), 9);
    // The incoming double is wrapped in Geometry.LU, the unit getSpacing converts back to, so an
    // unedited dialog returns the spacing it was given.
    d_snapSpacing = ValueFields.udFld(new UnitDouble(spacing, Geometry.LU), UnitDoubleVR.above(0, SI.METER, false),
                                      UnitSystem.getSource(0));

    // The label and the field are placed side by side in one GridBagLayout row, the label in
    // column 0 and the field in column 1.
    guiPanel dlgPane = getDialogPane();
    dlgPane.setLayout(new GridBagLayout());

    GridBagUtil.add(dlgPane, new guiLabel(Intl.intl("Snap Spacing:")), 0,0, 1, 1, 0,0, 0,12, 0, 0,0, 17);
    GridBagUtil.add(dlgPane, d_snapSpacing,                       1,0, 1, 1, 0,0, 0,0);
  }

  //------------------------------------------------------------------------------------------------
  // Access
  //------------------------------------------------------------------------------------------------

  //------------------------------------------------------------------------------------------------
  public double getSpacing()
  { return d_snapSpacing.getValue().get(Geometry.LU); }
}
//==================================================================================================
