/*
 * Editors for a few value types, each built on ARowEditor, which keeps its components in a row and
 * gives each one column. Subclasses convert between their fields and the value. The getValue() of
 * the unit-field editors runs validateData(false, true) first, so typed text is taken in without a
 * warning box before it is read.
 */
package melvotra.gui;

import java.awt.Component;

import javax.vecmath.Point3d;

import org.jscience.physics.units.Unit;

import melvotra.units.UnitDouble;

/**
 * Property editors of the usual value types.
 */
public class PropEditors
{
	/**
	 * Never instantiated; the class only holds the nested editors.
	 */
	private PropEditors()
	{
	}

	/** An editor of a label followed by its fields, each one column. */
	private abstract static class ARowEditor<T> implements IPropEditor<T>
	{
		protected final Component[] d_comps;

		protected ARowEditor(Component... comps)
		{
			d_comps = comps;
		}

		@Override
		public int getNumComponents()
		{
			return d_comps.length;
		}

		@Override
		public Component getEditorComponent(int index)
		{
			// The index must lie from 0 to getNumComponents() - 1, or the array access throws.
			return d_comps[index];
		}

		@Override
		public int getComponentWidth(int index)
		{
			return 1;
		}
	}

	public static class UnitDoublePropEditor extends ARowEditor<UnitDouble>
	{
		private final guiUnitDoubleField d_field;

		public UnitDoublePropEditor(String label, guiUnitDoubleField field)
		{
			super(new guiLabel(label), field);
			d_field = field;
		}

		@Override
		public UnitDouble getValue()
		{
			// Takes in text the user typed but did not commit, so the value returned matches the
			// field's text.
			d_field.validateData(false, true);
			return d_field.getValue();
		}

		@Override
		public void setValue(UnitDouble value)
		{
			d_field.setValue(value);
		}
	}

	public static class StringPropEditor extends ARowEditor<String>
	{
		private final guiTextField d_field;

		public StringPropEditor(String label)
		{
			// The private constructor lets one new field go both to super() and into d_field; a
			// field cannot be stored before the super call.
			this(label, new guiTextField());
		}

		private StringPropEditor(String label, guiTextField field)
		{
			super(new guiLabel(label), field);
			d_field = field;
		}

		@Override
		public String getValue()
		{
			return d_field.getText();
		}

		@Override
		public void setValue(String value)
		{
			d_field.setText(value);
		}
	}

	/** A check box over the label's and the field's columns. */
	public static class BoolPropEditor extends ARowEditor<Boolean>
	{
		private final guiCheckBox d_box;

		public BoolPropEditor(String label)
		{
			this(new guiCheckBox(label));
		}

		private BoolPropEditor(guiCheckBox box)
		{
			super(box);
			d_box = box;
		}

		@Override
		public int getComponentWidth(int index)
		{
			// The lone check box spans two columns, where the other editors place a label and a
			// field.
			return 2;
		}

		@Override
		public Boolean getValue()
		{
			return d_box.isSelected();
		}

		@Override
		public void setValue(Boolean value)
		{
			// Null is shown as unchecked.
			d_box.setSelected(Boolean.TRUE.equals(value));
		}
	}

	/** A point edited as three values in the unit given (the point's coordinates are in it). */
	public static class Point3dPropEditor extends ARowEditor<Point3d>
	{
		private final Unit d_unit;
		private final guiUnitDoubleField[] d_fields;

		/** @param fieldType a field class with a constructor taking the unit */
		public Point3dPropEditor(String label, Unit unit, Class<? extends guiUnitDoubleField> fieldType)
		{
			// Three separate fields are made, one each for x, y and z.
			this(label, unit, newField(fieldType, unit), newField(fieldType, unit), newField(fieldType, unit));
		}

		private Point3dPropEditor(String label, Unit unit, guiUnitDoubleField x, guiUnitDoubleField y,
			guiUnitDoubleField z)
		{
			super(new guiLabel(label), x, y, z);
			d_unit = unit;
			d_fields = new guiUnitDoubleField[] {x, y, z};
		}

		private static guiUnitDoubleField newField(Class<? extends guiUnitDoubleField> type, Unit unit)
		{
			try
			{
				// getConstructor finds only a public constructor taking a Unit; if there is none,
				// or it fails, the reflective error is wrapped in an IllegalArgumentException.
				return type.getConstructor(Unit.class).newInstance(unit);
			}
			catch (ReflectiveOperationException e)
			{
				throw new IllegalArgumentException("no field of " + type + " for a unit", e);
			}
		}

		@Override
		public Point3d getValue()
		{
			double[] v = new double[3];
			for (int i = 0; i < 3; i++)
			{
				d_fields[i].validateData(false, true);
				// Each field's value is converted with getValue(d_unit), so the point's
				// coordinates come back in d_unit.
				v[i] = d_fields[i].getValue().getValue(d_unit);
			}
			return new Point3d(v);
		}

		@Override
		public void setValue(Point3d p)
		{
			// The fields are filled in the same x, y, z order that the constructor placed them in.
			d_fields[0].setValue(new UnitDouble(p.x, d_unit));
			d_fields[1].setValue(new UnitDouble(p.y, d_unit));
			d_fields[2].setValue(new UnitDouble(p.z, d_unit));
		}
	}
}
