/*
 * Holds together a 3D parametric curve, a wall slider, a filter over path changes and a seeking
 * flag, keeping the given references unchanged in final fields.
 */
package inferno.geom;

import inferno.sim.path.PathChange;

import java.io.Serializable;
import java.util.function.Predicate;

import melvotra.geometry.IParametric3D;

public class SeekCurve implements Serializable
{
	
	public final IParametric3D curve;

	public final WallSlider wallSlider;
	
	public final Predicate<PathChange> transientPathFilter;
	
	public final boolean seeking;
	
	public SeekCurve(final IParametric3D curve, final WallSlider wallSlider, final Predicate<PathChange> transientPathFilter, final boolean seeking)
	{
		this.wallSlider=wallSlider;
		this.curve=curve;
		this.transientPathFilter=transientPathFilter;
		this.seeking=seeking;
	}
}
