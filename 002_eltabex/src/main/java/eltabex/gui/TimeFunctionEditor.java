/*
 * Builds a label, a combo box and an editor panel for choosing how a quantity ramps up over time,
 * and converts between that choice and a TimeFunction. The constructor adds one combo entry and
 * one editor widget per bit set in comboOptions and records each entry's combo index.
 * updateComponents shows only the editor whose index is selected, and the combo subclass calls it
 * before every action event it fires. loadFunction selects an entry and fills its field from a
 * TimeFunction, saveFunction builds one back from the current selection, and the custom entry
 * keeps its table in the nested RampAction.
 */
package eltabex.gui;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Collections;
import java.util.Hashtable;

import javax.swing.JButton;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import org.jscience.physics.units.SI;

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
import melvotra.units.UnitDoubleVR;
import melvotra.util.theUtil;

public class TimeFunctionEditor {
	/**
	 * Combo index of each option, or -1 when comboOptions omitted it; indices follow the fixed
	 * order default, auto, tanh, t squared, custom, not the bit values.
	 */
	public final int IX_DEFAULT, IX_TANH, IX_TSQUARED, IX_FROM_TABLE, IX_AUTO;
	/**
	 * Bit flags OR-ed together into comboOptions to choose which entries the combo offers.
	 */
	public static final int DEFAULT = 0x01, AUTO = 0x02,
		TANH = 0x04, TSQUARED = 0x08, CUSTOM = 0x10;
	
	/**
	 * saveFunction and validateData compare the selected item with these String instances by
	 * reference, so the combo items must be these exact constants.
	 */
	public static final String
		STR_DEFAULT = Intl.intl( "Default" ),
		STR_AUTO = Intl.intl( "Automatic" ),
		STR_TANH = Intl.intl( "Tanh" ),
		STR_TSQUARED = Intl.intl( "<html>t<sup>2</sup></html>" ),
		STR_CUSTOM = Intl.intl( "Custom" );
	
	private guiComboBox<String> d_combo;
	private final String d_label;
	private guiLabel d_rampLab;
	
	private ValueField<UnitDouble> d_tanhFld;
	private ValueField<UnitDouble> d_tsquaredFld;
	private ValueField<UnitDouble> d_defaultFld;
	private ValueField<UnitDouble> d_autoFld;
	private JButton d_button;
	private guiPanel d_panel;
	
	/**
	 * Maps a combo index to the tooltip text shown on the label; while it is null, the label gets
	 * no tooltip.
	 */
	private Hashtable d_tipTable = null;
	
	/**
	 * Holds the custom ramp table and opens its editing dialog when the button is pressed.
	 */
	private RampAction d_rampAction;
	
	public TimeFunctionEditor( String label, int comboOptions ) {		

		int comboIndex = 0;
		d_label = label;
		d_combo = new PreFireComboBox();
		
		GridBagLayout gbl = new GridBagLayout();
		GridBagConstraints gbc = new GridBagConstraints();
		gbc.fill = GridBagConstraints.HORIZONTAL;
		gbc.weightx = 1.0;
		
		// ramp field components
		d_rampLab = new guiLabel( label + ":" );
		d_tanhFld = ValueFields.udFld( 
			UnitSystem.getSource( 2 ), 
			UnitDoubleVR.above( 0.0, SI.SECOND, true ) );
		d_tsquaredFld = ValueFields.udFld(
			UnitSystem.getSource( 2 ), 
			UnitDoubleVR.above( 0.0, SI.SECOND, true ) ); 		
		
		// The default and automatic fields only display a value and cannot be edited.
		d_defaultFld = ValueFields.udFld( 
			UnitSystem.getSource( 2 ) );
		d_autoFld = ValueFields.udFld( 
			UnitSystem.getSource( 2 ) );
		d_defaultFld.setEditable( false );
		d_autoFld.setEditable( false );

		d_button = new JButton( Intl.intl("Edit Values") + "..." );
		
		// populate fields
		d_defaultFld.setValue( ( (UnitDouble) TimeFunction.newDefault().val ) );
		d_tanhFld.setValue( new TimeFunction.TanH().val );
		d_tsquaredFld.setValue( new TimeFunction.TSquared().val );

		// set the preferred width of the value fields 
		// to be the preferred width of the button
		Dimension d = d_defaultFld.getPreferredSize();
		d.width = d_button.getPreferredSize().width;
		d_tanhFld.setPreferredSize( d );
		d_tsquaredFld.setPreferredSize( d );
		d_defaultFld.setPreferredSize( d );
		d_autoFld.setPreferredSize( d );
		d_button.setPreferredSize( d );
		
		// finish gui
		d_panel = new guiPanel( gbl );				
		d_rampAction = new RampAction( d_panel );
		d_button.addActionListener( d_rampAction );
		
		// Example: comboOptions = TANH | CUSTOM (0x14) gives IX_TANH 0 and IX_FROM_TABLE 1, with
		// all others -1; only the tanh field starts visible because it took index 0.
		if ( ( comboOptions & DEFAULT ) != 0 ) {
			d_defaultFld.setVisible( comboIndex == 0 );
			d_combo.addItem( STR_DEFAULT );
			IX_DEFAULT = comboIndex++;
			d_panel.add( d_defaultFld, gbc );
		} else {
			IX_DEFAULT = -1;
		}
		
		if ( ( comboOptions & AUTO ) != 0 ) {
			d_autoFld.setVisible( comboIndex == 0 );
			d_combo.addItem( STR_AUTO );
			IX_AUTO = comboIndex++;
			d_panel.add( d_autoFld, gbc );
		} else {
			IX_AUTO = -1;
		}
		
		if ( ( comboOptions & TANH ) != 0 ) {
			d_tanhFld.setVisible( comboIndex == 0 );
			d_combo.addItem( STR_TANH );
			IX_TANH = comboIndex++;
			d_panel.add( d_tanhFld, gbc );
		} else {
			IX_TANH = -1;
		}
		
		if ( ( comboOptions & TSQUARED ) != 0 ) {
			d_tsquaredFld.setVisible( comboIndex == 0 );
			d_combo.addItem( STR_TSQUARED );
			IX_TSQUARED = comboIndex++;
			d_panel.add( d_tsquaredFld, gbc );
		} else {
			IX_TSQUARED = -1;
		}
		
		if ( ( comboOptions & CUSTOM ) != 0 ) {
			d_button.setVisible( comboIndex == 0 );
			d_combo.addItem( STR_CUSTOM );
			IX_FROM_TABLE = comboIndex++;
			d_panel.add( d_button, gbc );
		} else {
			IX_FROM_TABLE = -1;
		}

		d_combo.setMinimumSize( d_combo.getPreferredSize() );
		
		// Selects the Default entry so a new editor starts on the default function.
		loadFunction( TimeFunction.newDefault() );
	}
	
	/**
	 * Places label, combo and editor in three adjacent columns from beginCol on one row, with a
	 * 6-pixel gap after the first two; only the editor gets the caller's right inset.
	 */
	public void addToPanel( guiPanel panel, int beginCol, int beginRow,
			int top, int left, int bottom, int right ) {
		
		GridBagUtil.add( panel, getLabel(), beginCol + 0, beginRow,
			1, 1, top, left, bottom, 6, GridBagConstraints.NONE, 
			0.0, 0.0, GridBagConstraints.WEST );
		GridBagUtil.add( panel, getCombo(), beginCol + 1, beginRow,
			1, 1, top, 0, bottom, 6, GridBagConstraints.HORIZONTAL, 
			0.0, 0.0, GridBagConstraints.WEST );
		GridBagUtil.add( panel, getEditor(), beginCol + 2, beginRow,
			1, 1, top, 0, bottom, right, GridBagConstraints.HORIZONTAL, 
			0.0, 0.0, GridBagConstraints.WEST );
	}
	
	public void setEnabled( boolean enable ) {
		Component[] comps = getComponents();
		
		for ( Component comp : comps ) {
			comp.setEnabled( enable );
		}
	}
	
	/**
	 * Reports true as soon as any of the label, combo or panel is enabled, and false only when all
	 * three are disabled.
	 */
	public boolean isEnabled() {
		Component[] comps = getComponents();
		
		for ( Component comp : comps ) {
			if ( comp.isEnabled() ) {
				return true;
			}
		}
		
		return false;
	}
	
	/**
	 * Updating before the event is passed on means listeners already see the matching editor
	 * shown.
	 */
	private class PreFireComboBox extends guiComboBox {		
		private static final long serialVersionUID = 1111741296664998502L;

		protected void fireActionEvent() {
			updateComponents();
			super.fireActionEvent();
		}
	}
	
	/**
	 * Showing makes every component visible first, then updateComponents hides the editors not
	 * selected; hiding skips that step.
	 */
	public void setVisible( boolean isVisible ) {
		if ( isVisible ) {
			Component[] comps = getComponents();
			for ( Component comp : comps ) {
				comp.setVisible( true );
			}

			updateComponents();
		} else {
			Component[] comps = getComponents();
			for ( Component comp : comps ) {
				comp.setVisible( false );
			}
		}
	}
	
	/**
	 * Each editor is visible exactly when the selected index equals its IX field, and the panel is
	 * revalidated so the layout reflects the change.
	 */
	public void updateComponents() {
		boolean 
			def = d_combo.getSelectedIndex() == IX_DEFAULT,
			auto = d_combo.getSelectedIndex() == IX_AUTO,
			tanh = d_combo.getSelectedIndex() == IX_TANH,
			tsquared = d_combo.getSelectedIndex() == IX_TSQUARED,
			table = d_combo.getSelectedIndex() == IX_FROM_TABLE;
		
		d_defaultFld.setVisible( def );
		d_autoFld.setVisible( auto );
		d_tanhFld.setVisible( tanh );
		d_tsquaredFld.setVisible( tsquared );
		d_button.setVisible( table );
		
		// The lookup key is the selected index autoboxed to an Integer; a missing key clears the
		// tooltip.
		if ( d_tipTable != null 
				&& d_tipTable.containsKey( 
					d_combo.getSelectedIndex() ) ) {
			
			d_rampLab.setToolTipText( (String) 
				d_tipTable.get( 
					d_combo.getSelectedIndex() ) );
		} else {
			d_rampLab.setToolTipText( null );
		}
		
		d_panel.revalidate();
	}
	
	/**
	 * Tanh and t squared take their value from their field, Custom wraps the ramp held by the
	 * RampAction, and Automatic or no selection returns null because no branch builds a function
	 * for them.
	 */
	public TimeFunction<?> saveFunction() {
		TimeFunction rateRampup = null;
		
		String selectedItem = d_combo.getSelectedItem();
		
		if ( selectedItem == STR_CUSTOM ) {
			rateRampup = new TimeFunction.Custom( d_rampAction.d_ramp );
		} else if( selectedItem == STR_TSQUARED ) {
			rateRampup = new TimeFunction.TSquared( d_tsquaredFld.getValue() );
		} else if( selectedItem == STR_TANH ) {
			rateRampup = new TimeFunction.TanH( d_tanhFld.getValue() );
		} else if( selectedItem == STR_DEFAULT ) {
			rateRampup = TimeFunction.newDefault();
		}

		return rateRampup;
	}
	
	@SuppressWarnings("unchecked")
	public void loadFunction( TimeFunction func ) {
		// Equality with the default is tested first, so a function equal to the default selects
		// Default even when it is a TanH or TSquared.
		TimeFunction defFunc = TimeFunction.newDefault();
		if ( defFunc.equals( func ) ) {
			d_combo.setSelectedItem( STR_DEFAULT );
		} else if( func instanceof TimeFunction.TanH ) {
			d_tanhFld.setValue( (UnitDouble) func.val );
			d_combo.setSelectedItem( STR_TANH );
		} else if( func instanceof TimeFunction.TSquared ) {
			d_tsquaredFld.setValue( (UnitDouble) func.val );
			d_combo.setSelectedItem( STR_TSQUARED );
		} else if( func instanceof TimeFunction.Custom ) {
			d_rampAction.d_ramp = (Ramp) func.val;
			d_combo.setSelectedItem( STR_CUSTOM );
		} else {
			d_combo.setSelectedIndex( -1 ); // no selection
		}		
	}

	/**
	 * Returns the three top-level widgets; the individual editors are reached only through the
	 * panel.
	 */
	public Component[] getComponents() {
		return new Component[] { d_panel, d_combo, d_rampLab };
	}

	public guiLabel getLabel() {
		return d_rampLab;
	}
	
	public guiComboBox getCombo() {
		return d_combo;
	}
	
	public guiPanel getEditor() {
		return d_panel;
	}
	
	public JButton getButton() {
		return d_button;
	}
	
	public ValueField getTanhField() {
		return d_tanhFld;
	}
	
	public ValueField getTsquaredField() {
		return d_tsquaredFld;
	}
	
	public ValueField getAutoField() {
		return d_autoFld;
	}
	
	public void setToolTipLookUp( Hashtable h ) {
		d_tipTable = h;
	}
	
	/**
	 * Only a Custom selection whose button is enabled and visible is checked. An empty ramp fails,
	 * optionally warning with the label in the message and focusing the button, and every other
	 * case passes.
	 */
	public boolean validateData( boolean showWarn, boolean allowModify ) {
		Window parentComponent = SwingUtilities.getWindowAncestor( d_combo );
		String selectedItem = d_combo.getSelectedItem();
		
		if ( selectedItem == STR_CUSTOM ) {
			if ( d_button.isEnabled() && d_button.isVisible() ) {
				Ramp r = d_rampAction.getRamp();
									
				if ( r.isEmpty() ) {
					if ( showWarn ) {
						String msg = 
							String.format( 
								Intl.intl("Custom %s table must not be empty."), 
								d_label );
						JOptionPane.showMessageDialog( parentComponent, msg,
							Intl.intl("Ramp Error"), JOptionPane.ERROR_MESSAGE );
					}
					
					if ( allowModify ) {
						d_button.requestFocus();
					}
					
					return false;
				}
			}
		}
		
		return true;
	}
	
	/**
	 * Opens a ramp dialog on the current ramp and keeps its result only when the user accepts a
	 * changed ramp.
	 */
	public static class RampAction implements ActionListener {
		public RampAction( Modifiable owner ) {
			d_owner = owner;
			// Starts with an empty time-based ramp, so validateData rejects Custom until a table
			// is entered.
			d_ramp = new Ramp( 
				Collections.EMPTY_LIST, 
				RampInputs.TIME, 
				28 );
		}
		
		public Ramp getRamp() {
			return d_ramp;
		}
		
		public void setRamp( Ramp ramp ) {
			d_ramp = ramp;
		}
		
		public void actionPerformed( ActionEvent e ) {
			RampFuncDlg rampDlg = RampFuncDlg.newTimeFracDlg( d_ramp );
			if ( rampDlg.doModal() == 1 ) {
				// user accepts the ramp
				Ramp postRamp = rampDlg.getRamp();
				
				// An accepted but unchanged ramp counts as not committed, so the owner stays
				// unmodified.
				if ( !theUtil.equal( d_ramp, postRamp ) ) {
					d_ramp = postRamp;
					rampEdited( true );
				} else {
					rampEdited( false );
				}					
			} else {
				rampEdited( false );
			}
		}
		
		/**
		 * Only a committed edit marks the owner modified; cancelled or unchanged edits do nothing
		 * here, and a subclass can override this to react to either case.
		 */
		protected void rampEdited( boolean committed ) {	
			if ( committed ) {
				d_owner.setModified( true );
			}
		}
		
		private Modifiable d_owner;
		private Ramp d_ramp;
	}
}
