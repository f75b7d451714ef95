/*
 * Text field that holds one int kept within an IntValueRange, storing the int in d_value alongside
 * the text shown. setValue and setText reject out-of-range values by throwing, while validateData
 * parses what the user typed and either reports the problem in a message box or accepts the
 * number. isModified reports a change when validateData has set the flag or when the text no
 * longer parses to the stored value.
 */
package eltabex.legacy_2006_2.melvotra.gui;

import javax.swing.JTextField;

import eltabex.legacy_2006_2.melvotra.util.IntValueRange;

public class guiIntField extends guiField {
	////////////////////////////////////////////////////////////////
	//member fields
	////////////////////////////////////////////////////////////////
	private static final long serialVersionUID = -2018094539797374486L;
	private int d_value;
	private boolean d_modified;
	private IntValueRange d_range;
	////////////////////////////////////////////////////////////////
	//routines
	////////////////////////////////////////////////////////////////
	public guiIntField(){
		this(0);
	}
	public guiIntField(IntValueRange valueRange){
		// The field starts at the range's minimum after it has been passed through clampValue.
		this(valueRange.clampValue(valueRange.getMinValue()).intValue(),
				valueRange);
	}
	public guiIntField(int value){
		this(value, null);
	}
	public guiIntField(int value, IntValueRange valueRange){
		// d_range must be assigned before setValue runs, because setValue checks the value against
		// it.
		init();
		if(valueRange == null)
			d_range = IntValueRange.createUncheckedRange();
		else
			d_range = valueRange;
		setValue(value);
	}
	private void init(){
		d_value = 0;
		d_modified = false;
		setHorizontalAlignment(JTextField.LEFT);
	}
	public void setValueRange(IntValueRange range){
		d_range = range;
		// The current value goes through the new range's clampValue before setValue, so narrowing
		// the range leads to a clamped value rather than one that was never checked.
		setValue(d_range.clampValue(new Integer(d_value)).intValue());
	}
	public void setValue(int value){
		if(!d_range.checkValue(new Integer(value))){
			String msg = "Value out of range in guiIntField.setValue()";
			throw new IllegalArgumentException(msg);
		}
		// super.setText is used so that this class's setText, which parses the text and calls
		// setValue, is not called again.
		super.setText(Integer.toString(value));
		d_value = value;
	}
	public void setText(String text){
		// Text that is not a number throws NumberFormatException from parseInt, and an
		// out-of-range number throws IllegalArgumentException from setValue.
		int newValue = Integer.parseInt(text);
		setValue(newValue);
	}
	public int getValue(){
		return d_value;
	}
	public boolean validateData(boolean modify, boolean warn){
		//Skip validation when the field doesn't need it
		if(!shouldValidate())
			return true;
		
		int newValue;
		try{
			newValue = Integer.parseInt(getText());
		}catch(NumberFormatException e){
			if(warn){
				String msg = "The entry \"" + getText() + "\" is invalid." + 
				"\nPlease enter " + d_range.describeRange() + ".";
				showMessageBox(msg);
				requestFocusHack();
			}
			return false;
		}
		if(!d_range.checkValue(new Integer(newValue))){
			if(warn){
				String msg = "The entry \"" + getText() + "\" is out of range." + 
				"\nPlease enter " + d_range.describeRange() + ".";
				showMessageBox(msg);
				requestFocusHack();
			}
			return false;
		}
		// With modify, the value is stored and the modified flag set only when it differs from
		// d_value. Without modify, d_value is overwritten quietly, so isModified no longer sees
		// the typed change.
		if(modify){
			if(newValue != d_value){
				setValue(newValue);
				d_modified = true;
			}
		}else{
			d_value = newValue;
		}
		return true;
	}
	public boolean validateData() {
		return validateData(true, true);
	}
	public boolean isModified(){
		// Text that cannot be parsed counts as modified.
		if(d_modified)
			return true;
		else{
			try{
				int newValue = Integer.parseInt(getText());
				if(newValue != d_value)
					return true;
				else
					return false;
			}catch(NumberFormatException e){
				return true;
			}
		}
	}
	public void setModified(boolean modified){
		d_modified = modified;
	}
}
