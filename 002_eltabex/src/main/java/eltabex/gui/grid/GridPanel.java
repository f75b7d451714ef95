/*
 * Edits the bounding box of a grid as six min/max coordinate fields in a header panel, and hands
 * the cell layout to one of several GridCreator tabs chosen by integer codes at construction. The
 * superclass selection index picks which creator validates, builds and receives values. getGrid
 * passes the six field values to that creator as two UnitPoint3D corners. setValues picks the tab
 * from whether the grid is regular, fills the bounds, gives the grid to the selected creator and
 * passes null to the rest. A custom focus policy tabs through the fields axis by axis, min before
 * max.
 */
package eltabex.gui.grid;

import java.awt.Component;
import java.awt.Container;
import java.awt.FocusTraversalPolicy;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.beans.PropertyChangeListener;

import org.jscience.physics.units.Unit;

import eltabex.Intl;
import eltabex.EltaBex;
import eltabex.domain.Grid;
import eltabex.gui.PyroGuiUtil;
import eltabex.unitsystem.UnitSystem;

import melvotra.gui.GridBagUtil;
import melvotra.gui.ValueField;
import melvotra.gui.ValueFields;
import melvotra.gui.guiLabel;
import melvotra.gui.guiPanel;
import melvotra.units.UnitDouble;
import melvotra.units.UnitPoint3D;

public class GridPanel extends CreateGridPanel
{
   private static final long serialVersionUID = -8187637114237843941L;

   /**
    * One creator per constructor argument, in argument order. Each index matches the panel index
    * given to setPanels, so getSelection() indexes this array directly.
    */
   private GridCreator[]   d_creators;
   
   ValueField<UnitDouble> d_minX;
   ValueField<UnitDouble> d_minY;
   ValueField<UnitDouble> d_minZ;
   
   ValueField<UnitDouble> d_maxX;
   ValueField<UnitDouble> d_maxY;
   ValueField<UnitDouble> d_maxZ;
   
   /**
    * Axis codes accepted by getMin and getMax.
    */
   public static final int X = 0, Y = 1, Z = 2;
   
   public GridPanel(Integer... creators)
   {
      super();
      // At least one creator code is required; the check runs only when assertions are enabled.
      assert creators != null && creators.length > 0;
      // All six bound fields start in the unit of UnitSystem.getSource(0).
      d_minX = ValueFields.udFld(UnitSystem.getSource(0));
      d_minY = ValueFields.udFld(UnitSystem.getSource(0));
      d_minZ = ValueFields.udFld(UnitSystem.getSource(0));
      
      d_maxX = ValueFields.udFld(UnitSystem.getSource(0));
      d_maxY = ValueFields.udFld(UnitSystem.getSource(0));
      d_maxZ = ValueFields.udFld(UnitSystem.getSource(0));
      
      d_creators = new GridCreator[creators.length];
      for (int i = 0; i < creators.length; ++i)
      {
         // Code 0 builds a RegularGridCreator and code 1 a MeshmakerGridCreatorFDS; any other code
         // trips the assert, and with assertions off that slot stays null.
         switch(creators[i])
         {
         case 0:
            d_creators[i] = new RegularGridCreator(this);
            break;
         case 1:
            d_creators[i] = new MeshmakerGridCreatorFDS(this);
            break;
         default:
            assert false;
            break;
         }
      }
      
      guiPanel[] panels = new guiPanel[creators.length];
      String[]   names  = new String  [creators.length];
      for (int i = 0; i < creators.length; ++i)
      {
         panels[i] = d_creators[i].getPanel();
         names [i] = d_creators[i].getPanelName();
      }
      
      // The header with the shared bounds sits above the creator panels, which keep constructor
      // order together with their names.
      setPanels(panels,getHeaderPanel(),names);
   }
   
   @Override
   public boolean validateData(boolean showWarn, boolean allowModify)
   {
      // Superclass checks run first, and a failure there skips the bounds checks.
      if(!super.validateData(showWarn, allowModify))
      {
         return false;
      }
      // Axes are checked in X, Y, Z order with a 1e-6 tolerance, and only the first failing axis
      // is reported, on its min field.
      if (d_minX.getValue().ge(d_maxX.getValue(), 1e-6))
      {
         return PyroGuiUtil.invalidateFld(this, showWarn, allowModify, 
            d_minX, Intl.intl("Min X must be less than Max X."));
      }
      if (d_minY.getValue().ge(d_maxY.getValue(), 1e-6))
      {
         return PyroGuiUtil.invalidateFld(this, showWarn, allowModify, 
            d_minY, Intl.intl("Min Y must be less than Max Y."));
      }
      if (d_minZ.getValue().ge(d_maxZ.getValue(), 1e-6))
      {
         return PyroGuiUtil.invalidateFld(this, showWarn, allowModify, 
            d_minZ, Intl.intl("Min Z must be less than Max Z."));
      }
      // The selected creator validates its own inputs only after all three axes pass.
      return d_creators[super.getSelection()].validateData(showWarn,allowModify);
   }
   
   public Grid getGrid()
   {
      UnitPoint3D minPt = new UnitPoint3D(
         d_minX.getValue(),
         d_minY.getValue(),
         d_minZ.getValue());
      
      UnitPoint3D maxPt = new UnitPoint3D(
         d_maxX.getValue(),
         d_maxY.getValue(),
         d_maxZ.getValue());
      
      // The field values are read as they stand, without calling validateData here.
      return d_creators[super.getSelection()].createGrid(minPt, maxPt);
   }
   
   public void setValues(Grid g)
   {
      if(g != null)
      {
         // A regular grid selects tab 0 and any other grid tab 1, so this relies on the creators
         // having been built with code 0 first and code 1 second.
         if(RegularGridCreator.isGridRegular(g))
         {
            super.setSelection( 0);
         }
         else
         {
            super.setSelection( 1);
         }   
         d_minX.setValue(g.getMinPoint().xu());
         d_minY.setValue(g.getMinPoint().yu());
         d_minZ.setValue(g.getMinPoint().zu());
         
         d_maxX.setValue(g.getMaxPoint().xu());
         d_maxY.setValue(g.getMaxPoint().yu());
         d_maxZ.setValue(g.getMaxPoint().zu());
         
      }
      else
      {
         // With no grid, the panel resets to the first tab and a unit cube from 0 to 1 on each
         // axis, in the source unit.
         Unit u = UnitSystem.getSource(0).getUnit();
         super.setSelection( 0);
         d_minX.setValue(new UnitDouble(0.0,u));
         d_minY.setValue(new UnitDouble(0.0,u));
         d_minZ.setValue(new UnitDouble(0.0,u));
         
         d_maxX.setValue(new UnitDouble(1.0,u));
         d_maxY.setValue(new UnitDouble(1.0,u));
         d_maxZ.setValue(new UnitDouble(1.0,u));
         
      }
      
      // The selected creator receives g, which may be null, and every other creator receives null,
      // so the tabs that are not shown are reset.
      d_creators[super.getSelection()].setValues(g);
      for (int m = 0; m < d_creators.length; ++m)
      {
         if (m != super.getSelection())
         {
            d_creators[m].setValues(null);
         }
      }
   
   }

   /**
    * Only the six bound fields get the listener; edits inside the creator panels do not reach it.
    */
   public void addBoundsValueChangeListener(PropertyChangeListener listener)
   {
      d_minX.addValueChangeListener(listener);
      d_minY.addValueChangeListener(listener);
      d_minZ.addValueChangeListener(listener);

      d_maxX.addValueChangeListener(listener);
      d_maxY.addValueChangeListener(listener);
      d_maxZ.addValueChangeListener(listener);
   }

   private guiPanel getHeaderPanel()
   {
      guiPanel panel = new guiPanel(new GridBagLayout());
      // As a policy provider, the panel's own traversal order is used for its children without
      // making the panel a focus cycle root.
      panel.setFocusTraversalPolicy(new CoordsFocusTP());
      panel.setFocusTraversalPolicyProvider(true);

      GridBagUtil.add(panel, new guiLabel(Intl.intl("Mesh Boundary:")), 0,0, 2,1, 0,0, 12,0, 0,0.0,0.0, GridBagConstraints.WEST);
      
      // Min values
      GridBagUtil.add(panel, new guiLabel(Intl.intl("Min X")+":"), 0,1, 1,1, 0, 18, 6, 12, 0, 0.0, 0.0, GridBagConstraints.WEST);
      GridBagUtil.add(panel, d_minX, 1, 1, 1, 1, 0, 0, 6, 12);
      GridBagUtil.add(panel, new guiLabel(Intl.intl("Min Y")+":"), 2,1, 1,1, 0, 0, 6, 12, 0, 0.0, 0.0, GridBagConstraints.WEST);
      GridBagUtil.add(panel, d_minY, 3, 1, 1, 1, 0, 0, 6, 12);
      GridBagUtil.add(panel, new guiLabel(Intl.intl("Min Z")+":"), 4, 1, 1, 1, 0, 0, 6, 12, 0, 0.0, 0.0, GridBagConstraints.WEST);
      GridBagUtil.add(panel, d_minZ, 5, 1, 1, 1, 0, 0, 6, 0);
      
      // Max values
      GridBagUtil.add(panel, new guiLabel(Intl.intl("Max X")+":"), 0,2, 1,1, 0, 18, 12, 12, 0, 0.0, 0.0, GridBagConstraints.WEST);
      GridBagUtil.add(panel, d_maxX, 1, 2, 1, 1, 0, 0, 12, 12);
      GridBagUtil.add(panel, new guiLabel(Intl.intl("Max Y")+":"), 2,2, 1,1, 0, 0, 12, 12, 0, 0.0, 0.0, GridBagConstraints.WEST);
      GridBagUtil.add(panel, d_maxY, 3, 2, 1, 1, 0, 0, 12, 12);
      GridBagUtil.add(panel, new guiLabel(Intl.intl("Max Z")+":"), 4, 2, 1, 1, 0, 0, 12, 12, 0, 0.0, 0.0, GridBagConstraints.WEST);
      GridBagUtil.add(panel, d_maxZ, 5, 2, 1, 1, 0, 0, 12, 0);
      
      return panel;
  }

   /**
    * Orders focus as minX, maxX, minY, maxY, minZ, maxZ, which runs down the label columns rather
    * than across the min and max rows. Any component outside the six maps to minX in both
    * directions.
    */
   private class CoordsFocusTP extends FocusTraversalPolicy
   {
      @Override
      public Component getComponentAfter(Container focusCycleRoot,
         Component aComponent)
      {
         if(aComponent.equals(d_minX))
         {
            return d_maxX;
         }
         else if(aComponent.equals(d_maxX))
         {
            return d_minY;
         }
         else if(aComponent.equals(d_minY))
         {
            return d_maxY;
         }
         else if(aComponent.equals(d_maxY))
         {
            return d_minZ;
         }
         else if(aComponent.equals(d_minZ))
         {
            return d_maxZ;
         }
         else if(aComponent.equals(d_maxZ))
         {
            // Null marks the end of the sequence, just as getComponentBefore returns null for
            // minX.
            return null;
         }
         return d_minX;
      }

      @Override
      public Component getComponentBefore(Container focusCycleRoot,
         Component aComponent)
      {
         if(aComponent.equals(d_minX))
         {
            return null;
         }
         else if(aComponent.equals(d_maxX))
         {
            return d_minX;
         }
         else if(aComponent.equals(d_minY))
         {
            return d_maxX;
         }
         else if(aComponent.equals(d_maxY))
         {
            return d_minY;
         }
         else if(aComponent.equals(d_minZ))
         {
            return d_maxY;
         }
         else if(aComponent.equals(d_maxZ))
         {
            return d_minZ;
         }
         return d_minX;
      }

      @Override
      public Component getDefaultComponent(Container focusCycleRoot)
      {
         return d_minX;
      }

      @Override
      public Component getLastComponent(Container focusCycleRoot)
      {
         return d_maxZ;
      }

      @Override
      public Component getFirstComponent(Container focusCycleRoot)
      {
         return d_minX;
      }
   }
   
  
   /**
    * Reads the length unit of the application's current unit system, unlike the fields' initial
    * unit, which comes from UnitSystem.getSource(0).
    */
   public Unit getUnit()
   {
      return EltaBex.getApp().getUnitSystem().getLengthUnit();
   }
   
   /**
    * Validates quietly, with no warning and no modification, and returns null for invalid input,
    * so callers can read partly entered bounds during editing.
    */
   private UnitDouble tryGetVal(ValueField<UnitDouble> field)
   {
      if(field.validateData(false, false))
      {
         return field.getValue();
      }
      return null;
   }
   
   public UnitDouble tryGetMinX()
   {
      return tryGetVal(d_minX);
   }
   
   public UnitDouble tryGetMinY()
   {
      return tryGetVal(d_minY);
   }
   
   public UnitDouble tryGetMinZ()
   {
      return tryGetVal(d_minZ);
   }
   
   public UnitDouble tryGetMaxX()
   {
      return tryGetVal(d_maxX);
   }
   
   public UnitDouble tryGetMaxY()
   {
      return tryGetVal(d_maxY);
   }
   
   public UnitDouble tryGetMaxZ()
   {
      return tryGetVal(d_maxZ);
   }
   
   /**
    * An axis outside X, Y and Z yields +infinity here and -infinity from getMax, an empty range
    * where min exceeds max.
    */
   public UnitDouble getMin(int axis)
   {
      switch(axis)
      {
      case X: return d_minX.getValue();
      case Y: return d_minY.getValue();
      case Z: return d_minZ.getValue();
      }
      return new UnitDouble(Double.POSITIVE_INFINITY, 
         UnitSystem.getSource(0).getUnit());
   }
   
   public UnitDouble getMax(int axis)
   {
      switch(axis)
      {
      case X: return d_maxX.getValue();
      case Y: return d_maxY.getValue();
      case Z: return d_maxZ.getValue();
      }
      return new UnitDouble(Double.NEGATIVE_INFINITY, 
         UnitSystem.getSource(0).getUnit());
   }

   /**
    * Initial focus goes to min X, the first field in the traversal order.
    */
   public void giveFocus()
   {
      d_minX.requestFocusInWindow();
   }
   
}
