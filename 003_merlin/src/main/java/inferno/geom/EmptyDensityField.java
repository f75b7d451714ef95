/*
 * A density field that is zero everywhere. readResolve replaces any deserialized copy with the
 * single shared INSTANCE.
 */
package inferno.geom;

import java.io.ObjectStreamException;

import javax.vecmath.Point2d;

public class EmptyDensityField implements IDensityField {
	private static final long serialVersionUID = 1L;
	
	public static final EmptyDensityField INSTANCE = new EmptyDensityField();
	
	private EmptyDensityField() {}
	
	@Override
	public double getDensity(Point2d p) {
		return 0;
	}
	
	private Object readResolve() throws ObjectStreamException {
		return INSTANCE;
	}
}
