/*
 * A contract for components that show a value in a unit and redisplay it when given a new one.
 */
package merlin.unitsystem;

import org.jscience.physics.units.Unit;

public interface UnitUpdatableComponent {
	
	public void update(Unit unit);
	
	public Unit getDisplayUnit();
	
}
