/*
 * Builds an OK/Cancel dialog with a label above one ValueField and gives back the entered value.
 * The static helpers construct the dialog, pick the field by type (whole number, decimal, or
 * number with a unit), run doModal and return null unless OK ends it. Checking the entry is left
 * to the field's own validateData.
 */
package melvotra.gui;

import java.awt.Window;
import java.util.function.Predicate;

import melvotra.units.IUnitSrc;
import melvotra.units.UnitDouble;
import melvotra.units.UnitDoubleVR;
import melvotra.units.ConstantUnitSrc;
import melvotra.util.DoubleVR;
import melvotra.util.IntVR;

/**
 * A dialog asking for one value: a message over a value field.
 */
public class guiInputDlg<T> extends guiDialog
{
	private static final long serialVersionUID = 1L;

	private final ValueField<T> d_field;

	/** Asks for a value in the given field, starting from value. */
	public guiInputDlg(Window owner, String title, String msg, ValueField<T> field, T value,
		Class<T> type)
	{
		super(owner, title, OK | CANCEL);
		d_field = field;
		// A null value leaves the field at whatever it already holds.
		if (value != null)
			d_field.setValue(value);
		GridBagHelper gb = new GridBagHelper(getDialogPane());
		gb.addRow(new guiLabel(msg));
		gb.addRow(d_field, 1.0);
		gb.finalizeRows();
	}

	/** Asks for a whole or decimal number (type Integer or Double) within filter. */
	@SuppressWarnings("unchecked")
	public guiInputDlg(Window owner, String title, String msg, T value, Predicate<T> filter,
		Class<T> type)
	{
		// The cast holds because numberField builds an Integer field for Integer.class and a
		// Double field for Double.class, matching T.
		this(owner, title, msg, (ValueField<T>) numberField(value, filter, type), value, type);
	}

	@SuppressWarnings("unchecked")
	private static <T> ValueField<?> numberField(T value, Predicate<T> filter, Class<T> type)
	{
		if (type == Integer.class)
			return ValueFields.intFld((Integer) value, (Predicate<Integer>) filter);
		if (type == Double.class)
			return ValueFields.doubleFld((Double) value, (Predicate<Double>) filter);
		// Any other type, UnitDouble included, is refused here; unit values come through the
		// constructor that takes a field.
		throw new IllegalArgumentException("no number field for " + type);
	}

	public T getValue()
	{
		return d_field.getValue();
	}

	@Override
	public boolean validateData(boolean showWarn, boolean allowModify)
	{
		return d_field.validateData(showWarn, allowModify);
	}

	/** The value entered, or null when the dialog was cancelled. */
	public static Double getDouble(Window owner, String title, String msg, DoubleVR range,
		double value)
	{
		guiInputDlg<Double> dlg = new guiInputDlg<>(owner, title, msg, value, range, Double.class);
		return dlg.doModal() == OK ? dlg.getValue() : null;
	}

	public static Integer getInteger(Window owner, String title, String msg, int value)
	{
		// IntVR.UNBOUNDED puts no bound on the whole number.
		return getInteger(owner, title, msg, IntVR.UNBOUNDED, value);
	}

	public static Integer getInteger(Window owner, String title, String msg, IntVR range, int value)
	{
		guiInputDlg<Integer> dlg = new guiInputDlg<>(owner, title, msg, value, range, Integer.class);
		return dlg.doModal() == OK ? dlg.getValue() : null;
	}

	public static UnitDouble getUnitDouble(Window owner, String title, String msg, UnitDouble value)
	{
		return getUnitDouble(owner, title, msg, UnitDoubleVR.UNBOUNDED, value);
	}

	public static UnitDouble getUnitDouble(Window owner, String title, String msg,
		UnitDoubleVR range, UnitDouble value)
	{
		// The value must not be null, since its unit becomes the fixed unit source of the field.
		IUnitSrc src = new ConstantUnitSrc(value.getUnit());
		guiInputDlg<UnitDouble> dlg = new guiInputDlg<>(owner, title, msg,
			ValueFields.udFld(value, range, src), value, UnitDouble.class);
		return dlg.doModal() == OK ? dlg.getValue() : null;
	}
}
