/*
 * Lists each non-static field of a class as a row and shows that field's value for one object in
 * column 1. initModel queues the fields as FieldNamePair entries and drains the queue into the
 * parallel d_fields and d_properties arrays, so row i always belongs to field i. update reads each
 * field reflectively, formatting Double and Tuple3d values as text.
 */
package inferno.vis;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.List;
import java.util.PriorityQueue;

import javax.vecmath.Tuple3d;

import melvotra.util.Global;

public class PropertiesTableAllFields extends AbstractPropertiesTable
{
	public PropertiesTableAllFields(Field[] classFields)
	{
		super(classFields);
	}
	
	@Override
	public void initModel(Field[] classFields) throws SecurityException, ClassNotFoundException
	{
		d_fields = classFields;
		d_properties = new String[d_fields.length];
		
		PriorityQueue<FieldNamePair> queue = new PriorityQueue<>();
		
		for (int i = 0; i < d_fields.length; i++) {
			// Access is opened before the static check, so private instance fields can be read in
			// update.
			d_fields[i].setAccessible(true);
			if (!Modifier.isStatic(d_fields[i].getModifiers())) {
				queue.add(new FieldNamePair(d_fields[i], d_fields[i].getName()));
			}
		}
		
		d_fields = new Field[queue.size()];
		d_properties = new String[queue.size()];
		
		for (int i = 0; i < d_fields.length; i++) {
			// poll yields pairs in the queue's priority order; iterating the queue would not.
			FieldNamePair pair = queue.poll(); 
			
			d_fields[i] = pair.field;
			d_properties[i] = pair.name;
		}               
	}
	
	@Override
	public void update(List<Object> data)
	{
		// With no object to inspect only the value column is blanked, leaving the field names in
		// place.
		if (data == null || data.get(0) == null) {
			for (int row = 0; row < d_table.getRowCount(); row++) {
				d_table.setValueAt("", row, 1);
			}
			return;
		} 
		
		int row = 0;
		for (Field field : d_fields) {
			try {
				Object value = field.get(data.get(0));
				
				if (value instanceof Double) {
					value = Global.format((double) value);
				} else if (value instanceof Tuple3d) {
					value = AbstractTable.format((Tuple3d)value);
				}
				
				d_table.setValueAt(value, row++, 1);
				
			} catch (IllegalArgumentException | IllegalAccessException e) {
				e.printStackTrace();
			}
		}
	}
}
