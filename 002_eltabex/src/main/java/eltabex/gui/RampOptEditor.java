package eltabex.gui;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Collections;
import java.util.Hashtable;

import javax.swing.JButton;

import eltabex.Intl;
import eltabex.domain.TimeFunction;
import eltabex.domain.ramp.Ramp;
import eltabex.domain.ramp.RampInputs;
import eltabex.unitsystem.UnitSystem;

import melvotra.gui.GridBagUtil;
import melvotra.gui.Modifiable;
import melvotra.gui.ValueField;
import melvotra.gui.ValueFields;
import melvotra.gui.guiComboBox;
import melvotra.gui.guiLabel;
import melvotra.gui.guiPanel;
import melvotra.units.UnitDouble;
import melvotra.util.theUtil;

/**
 * RampOptEditor allows a selection between either a standard default ramp or
 * the ability to edit a ramped table. The editor consists of
 * <ul>
 * <li>A label
 * <li>A combo with "Default" and/or "Custom" as options
 * <li>An editor section showing, depending on the selection, either
 * a read-only field with the default value or
 * a button that edits the current ramp in a table.
 * </ul>
 */
public class RampOptEditor {

  // indices into the combo
  public final int IX_DEFAULT;
  /**
   * Combo positions are assigned in the order the options are added, and an option that is absent
   * gets -1, which never matches a selected index.
   */
  public final int IX_FROM_TABLE;
  public static final int DEFAULT = 0x01; // default
  public static final int CUSTOM = 0x02; // user selected custom ramp
  public static final String STR_DEFAULT = Intl.intl("Default");
  public static final String STR_CUSTOM = Intl.intl("Custom");

  // private fields that contain the components
  private guiComboBox<String> d_combo;

  private guiLabel d_rampLab; // text label displayed to the left of the editor

  // read-only fields
  private ValueField<UnitDouble> d_defaultFld;
  private ValueField<UnitDouble> d_autoFld;

  // button that opens the table editor
  private JButton d_button;
  private guiPanel d_panel;

  // optional tool tips for each of the combo elements
  private Hashtable d_tipTable = null;

  // action associated with the d_button
  private RampAction d_rampAction;

  // initialize an editor
  // The combo options are defined by OR'ing the DEFAULT and CUSTOM flags
  // defined above.
  public RampOptEditor(String label, int comboOptions) {
    int comboIndex = 0;
    
	// This combo refreshes the visible editor before action listeners run, so listeners see a
	// consistent panel.
	d_combo  = new PreFireComboBox();

    GridBagLayout gbl = new GridBagLayout();
    GridBagConstraints gbc = new GridBagConstraints();
    gbc.fill = GridBagConstraints.HORIZONTAL;
    gbc.weightx = 1.0;

    d_rampLab = new guiLabel(label + ":");
    // Both read-only fields show unit type 28, the same type RampFuncDlg uses for its dependent
    // column.
    d_defaultFld = ValueFields.udFld(UnitSystem.getSource(28));
    d_autoFld = ValueFields.udFld(UnitSystem.getSource(28));
    d_defaultFld.setEditable(false);
    d_autoFld.setEditable(false);
    d_button = new JButton(Intl.intl("Edit Values") + "...");
    /** show the value of the default time function */
    d_defaultFld.setValue((UnitDouble)TimeFunction.newDefault().val);

		// set all editors to the same size
		Dimension d = d_defaultFld.getPreferredSize();
		// Every editor takes the button's width so switching the selection does not shift the
		// layout.
		d.width = d_button.getPreferredSize().width;
		d_defaultFld.setPreferredSize(d);
		d_autoFld.setPreferredSize(d);
		d_button.setPreferredSize(d);

    d_panel = new guiPanel(gbl);
    d_rampAction = new RampAction(d_panel);
    d_button.addActionListener(d_rampAction);

    // configure the combos
    if ((comboOptions & DEFAULT) != 0) {
      // Only the first added option starts visible; updateComponents then sets the visibility from
      // the actual selection.
      d_defaultFld.setVisible(comboIndex==0);
      d_combo.addItem(STR_DEFAULT);
      IX_DEFAULT = comboIndex++;

      d_panel.add(d_defaultFld, gbc);
    } else {
      IX_DEFAULT = -1;
    }

    if ((comboOptions & CUSTOM) != 0) {
      d_button.setVisible(comboIndex==0);
      d_combo.addItem(STR_CUSTOM);
      IX_FROM_TABLE = comboIndex++;

      d_panel.add(d_button, gbc);

    } else {
      IX_FROM_TABLE = -1;
    }
    
    /** keep the combo box from shrinking below its preferred size. */
    d_combo.setMinimumSize(d_combo.getPreferredSize());
    
    // The initial selection is Default, which fires the combo's event and updates the components.
    init(null); // initializing with null means that the default is "on"
  }
  
	// adds the label, the combo and the editor to three consecutive columns
	// of the panel's GridBagLayout
	public void addToPanel (guiPanel panel, int beginCol, int beginRow, int top, int left, int bottom, int right) {
	  // The label gets a fixed right inset of 6 and does not grow. The combo and editor fill
	  // horizontally, but none of the three takes extra width.
	  GridBagUtil.add(panel, getLabel(), beginCol+0, beginRow, 1, 1, top, left, bottom, 6,
				GridBagConstraints.NONE, 0.0, 0.0,
				GridBagConstraints.WEST);
	  GridBagUtil.add(panel, getCombo(), beginCol+1, beginRow, 1, 1, top, 0, bottom, 6,
				GridBagConstraints.HORIZONTAL, 0.0, 0.0,
				GridBagConstraints.WEST);
	  GridBagUtil.add(panel, getEditor(), beginCol+2, beginRow, 1, 1, top, 0, bottom, right,
			  	GridBagConstraints.HORIZONTAL, 0.0, 0.0,
			  	GridBagConstraints.WEST);
	}
	
    private class PreFireComboBox extends guiComboBox {
    	private static final long serialVersionUID = 4742729770060033745L;

    	/**
    	 * Updates the editor components before the action listeners
    	 * are notified.
    	 */
    	protected void fireActionEvent() {
    		updateComponents();
    		super.fireActionEvent();
    	}
    }

    // show the editor and tool tip for the selected combo item
    public void updateComponents () {

      boolean def = d_combo.getSelectedIndex() == IX_DEFAULT;
      boolean table = d_combo.getSelectedIndex() == IX_FROM_TABLE;

      d_defaultFld.setVisible(def);
      d_button.setVisible(table);

      // A tip is looked up by the selected index boxed as an Integer; with no table or no entry,
      // any previous tip is cleared.
      if (d_tipTable != null && d_tipTable.containsKey(new Integer(d_combo.getSelectedIndex()))) {
        d_rampLab.setToolTipText((String)d_tipTable.get(new Integer(d_combo.getSelectedIndex())));
      }
      else d_rampLab.setToolTipText(null);

      d_panel.revalidate();
    }
    
    /**
     * Return the ramp for the selection (if any) 
     */ 
    public Ramp getRamp() {
    	Ramp rateRampup = null;
        String selectedItem = (String)d_combo.getSelectedItem();
        // This compares the combo items by reference to the constants they were added as, and
        // returns null for Default.
        if (selectedItem == STR_CUSTOM) {
          rateRampup = d_rampAction.d_ramp;
        } else if (selectedItem == STR_DEFAULT) {
          rateRampup = null;
        }
        return rateRampup;
    }

    // display the right response based on what the data indicates
    public void init(Ramp r) {
      if (r == null)
        d_combo.setSelectedItem(STR_DEFAULT);
      else if (r != null) {
        // The ramp is stored before Custom is selected, so the button edits the given ramp;
        // init(null) keeps the previous custom ramp.
        d_rampAction.d_ramp = r;
        d_combo.setSelectedItem(STR_CUSTOM);
      }
    }

    public Component[] getComponents() {
      return new Component[] {(Component)d_rampLab, (Component)d_combo, d_panel};
    }
    
    public guiLabel getLabel() { return d_rampLab;  }
    public guiComboBox getCombo() { return d_combo;  }
    public guiPanel getEditor() { return d_panel;  }
    public JButton getButton() { return d_button;  }
    public ValueField getAutoField() { return d_autoFld;  }

    public void setToolTipLookUp(Hashtable h) {
      d_tipTable = h;
    }
    
    /**
     * Tool used to fire off the event that sets up the ramp dlg.
     * It opens a ramp function dialog on the current ramp, and keeps the
     * edited ramp if the dialog is confirmed.
     * Flags the owner if the ramp table was modified.
     */
    public static class RampAction implements ActionListener {

      private Modifiable d_owner;
      private Ramp d_ramp;

      public RampAction(Modifiable owner) {
        d_owner = owner;
        // Starts with an empty time-based ramp of unit type 28 so the dialog can open before any
        // ramp is set.
        d_ramp = new Ramp(Collections.EMPTY_LIST,
      		RampInputs.TIME,28);
      }

      public Ramp getRamp() {
        return d_ramp;
      }
      public void setRamp(Ramp ramp) {
        d_ramp = ramp;
      }

		public void actionPerformed(ActionEvent e) {
			RampFuncDlg rampDlg = RampFuncDlg.newTimeFracDlg(d_ramp);
			// The dialog result 1 is taken as confirmation. The owner is flagged only when the
			// edited ramp differs from the current one.
			if (rampDlg.doModal() == 1) {
				Ramp postRamp = rampDlg.getRamp();
				if (!theUtil.equal(d_ramp, postRamp)) {
					d_ramp = postRamp;
					d_owner.setModified(true);
				}
			}
		}
	}

}
