/*
 * Dialog for picking an integer refine or coarsen factor, shown with a 1 to 4 range check, through
 * two exclusive radio buttons that each have their own field. It shows the resulting cell count
 * for the selected meshes and for all meshes. Every radio toggle and field value change schedules
 * a recount on the event queue. getValue reports the factor as a multiplier: n for refine and 1/n
 * for coarsen.
 */
package eltabex.gui.grid;

import java.awt.Component;
import java.awt.EventQueue;
import java.awt.Window;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.Collection;

import javax.swing.SwingConstants;

import eltabex.Intl;
import eltabex.domain.Grid;

import melvotra.gui.GridBagHelper;
import melvotra.gui.LinkStatus;
import melvotra.gui.TitleSeparator;
import melvotra.gui.ValueField;
import melvotra.gui.ValueFields;
import melvotra.gui.guiButtonGroup;
import melvotra.gui.guiDialog;
import melvotra.gui.guiLabel;
import melvotra.gui.guiRadioButton;
import melvotra.gui.guiTextField;
import melvotra.util.IntVR;

public class RefineMeshDlg extends guiDialog implements ItemListener, PropertyChangeListener
{
   private static final long serialVersionUID = -3219072534524758124L;

   private guiRadioButton d_rbFine   = new guiRadioButton(Intl.intl("Refine Factor:"));
   private guiRadioButton d_rbCoarse;
   
   /**
    * Starts at 1, with a range check between 1 and 4.
    */
   private ValueField<Integer> d_fldFine   = ValueFields.intFld(1, IntVR.between(1, 4, true, true));
   private ValueField<Integer> d_fldCoarse;
   
   private Runnable d_updateCellCount;
   
   public RefineMeshDlg(Window owner, Collection<Grid> targetGrids, Collection<Grid> allOtherGrids)
   {
      super(owner, Intl.intl("Refine Mesh"), 9);
      
      d_fldFine.setCommitOnValidEdit(true);
      d_rbCoarse= new guiRadioButton(Intl.intl("Coarsen Factor:"));
      d_fldCoarse= ValueFields.intFld(1, IntVR.between(1, 4, true, true));
      d_fldCoarse.setCommitOnValidEdit(true);
      
      // The group makes the two radio buttons mutually exclusive; it is not stored because the
      // buttons keep the reference.
      new guiButtonGroup(d_rbFine, d_rbCoarse);
      
      // Refine is the default, so isRefine() is true until the user switches.
      d_rbFine.setSelected(true);
      
      d_rbCoarse.addItemListener(this);
      d_fldCoarse.addValueChangeListener(this);
      d_rbFine.addItemListener(this);
      d_fldFine.addValueChangeListener(this);
      
      final guiTextField numCells = new guiTextField();
      numCells.setHorizontalAlignment(SwingConstants.RIGHT);
      numCells.setEditable(false);

      final guiTextField totalCells = new guiTextField();
      totalCells.setHorizontalAlignment(SwingConstants.RIGHT);
      totalCells.setEditable(false);

      LinkStatus.link(d_rbFine, new Component[]{d_fldFine});
      LinkStatus.link(d_rbCoarse, new Component[]{d_fldCoarse});

      GridBagHelper baggins = new GridBagHelper(getDialogPane());
      
      baggins.addFilledRow(new guiLabel((Intl.intl("Please enter a value from 1 to 4:"))));
      baggins.addIdentRow(d_rbFine, d_fldFine);
      baggins.addIdentRow(d_rbCoarse, d_fldCoarse);
      baggins.addFilledRow(new TitleSeparator(Intl.intl("Resulting Cells")));
      baggins.addIdentRow(new guiLabel(Intl.intl("Selected Meshes:")), numCells);
      baggins.addIdentRow(new guiLabel(Intl.intl("All Meshes:")), totalCells);

      // Recounts from the selected radio button and its field. An invalid field returns early and
      // leaves the previous counts on screen, and if neither button is selected the factor stays
      // 1.0.
      d_updateCellCount = new Runnable()
      {
         @Override
         public void run()
         {
            double value = 1.0;
            if(isRefine())
            {
               if(!d_fldFine.validateData(false, false))
               {
                  return;
               }
               value = d_fldFine.getValue().intValue();
            }
            else if(isCoarsen())
            {
               if(!d_fldCoarse.validateData(false,false))
               {
                  return;
               }
               // A coarsen value of 2 gives a multiplier of 0.5.
               value = 1.0/d_fldCoarse.getValue().intValue();
            }
            
            // Only the target grids are scaled; the other grids are counted at 1.0, so the total
            // is the scaled selection plus the unchanged rest.
            long targetMeshCells = countCells(targetGrids,value);
            long otherCells = countCells(allOtherGrids,1.0);
            
            numCells.setValue(Long.toString(targetMeshCells));
            totalCells.setValue(Long.toString(targetMeshCells+otherCells));
         }
      };
      
      // Fills in the counts for the default factor before any user input, deferred like every
      // other recount.
      updateCellCount();
   }
   
   /**
    * Multiplies each axis's division count by the factor, raising each axis to at least 1. The
    * compound assignment narrows the running sum to long, so divisions of 10, 10 and 5 at 0.5 give
    * 5*5*2.5 = 62.5, which adds 62.
    */
   public static long countCells(Collection<Grid> grids, double factor)
   {
      long n = 0;
      for(Grid g : grids)
      {
         n += Math.max(1,g.getXDivisions().length*factor)*
            Math.max(1,g.getYDivisions().length*factor)*
            Math.max(1,g.getZDivisions().length*factor);
      }
      return n;
   }
   
   public boolean isCoarsen()
   {
      return d_rbCoarse.isSelected();
   }
   
   public boolean isRefine()
   {
      return d_rbFine.isSelected();
   }
   
   /**
    * Not validated here. Refine 3 returns 3.0, and coarsen 4 returns 0.25.
    */
   public double getValue()
   {
      if(isRefine())
      {
         return d_fldFine.getValue();
      }
      return 1.0/d_fldCoarse.getValue();
   }

   private void updateCellCount()
   {
      // Runs the recount after the current event has finished, so it reads the radio and field
      // state once the change is complete.
      EventQueue.invokeLater(d_updateCellCount);
   }

   /* (non-Javadoc)
    * @see ItemListener#itemStateChanged(ItemEvent)
    */
   @Override
   public void itemStateChanged(ItemEvent e)
   {
      // Switching options fires events for both the deselected and the selected button, so the
      // recount can be scheduled twice; each run reads the same state.
      updateCellCount();
   }

   /* (non-Javadoc)
    * @see PropertyChangeListener#propertyChange(PropertyChangeEvent)
    */
   @Override
   public void propertyChange(PropertyChangeEvent evt)
   {
      updateCellCount();
   }
   
}
