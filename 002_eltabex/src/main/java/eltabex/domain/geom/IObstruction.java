package eltabex.domain.geom;

import java.util.Collection;
import java.util.List;
import java.util.function.Supplier;

import eltabex.domain.Composite;

import melvotra.units.UnitDouble;
import melvotra.util.Pair;

/**
 * An FDS obstruction (OBST, or GEOM when written as geometry). The options are the flags of the
 * record: 1 thicken, 4 permit holes, 8 allow vents, 16 record BNDF, 32 outline, 64 removable,
 * 128 write as GEOM.
 */
public interface IObstruction extends ISurfObj {
	/** The bulk density (BULK_DENSITY), or null. */
	public UnitDouble getBulkDensity();

	public void setBulkDensity(UnitDouble dens);

	/**
	 * Sets or clears every bit in options at once; e.g. options 1 | 4 = 5 with set false clears
	 * both thicken and permit holes.
	 */
	public void setOptions(int options, boolean set);

	/** Whether all the given options are set. */
	public boolean getOptions(int options);

	/** The options that are set. */
	public int getSetOptions();

	public TexOrigin getTextureOrigin();

	public void setTextureOrigin(TexOrigin origin);

	public int getNumFaces();

	/**
	 * The pieces of this obstruction cut by the near holes: each piece inside a hole paired with
	 * that hole, and the rest paired with null.
	 */
	public List<Pair<IObstruction, IHole>> intersectHoles(Supplier<Collection<? extends IHole>> getNearHoles);

	/** The bulk density, as an editable property of a selection. */
	public static final Composite.IObjectProp<IObstruction, UnitDouble> bulkDensityProp =
		new Composite.AObjectProp<IObstruction, UnitDouble>(IObstruction.class) {
			@Override
			public void set(IObstruction obj, UnitDouble val) {
				obj.setBulkDensity(val);
			}

			@Override
			public Object get(IObstruction obj) {
				return obj.getBulkDensity();
			}
		};

	/** One option flag, as an editable property of a selection. */
	public static class OptionProp extends Composite.AObjectProp<IObstruction, Boolean> {
		private final int d_option;

		/**
		 * option is a flag value from the list above; a combination such as 5 reads as true only
		 * when all its bits are set.
		 */
		public OptionProp(int option) {
			super(IObstruction.class);
			d_option = option;
		}

		@Override
		public void set(IObstruction obj, Boolean val) {
			// val is unboxed here, so a null Boolean throws NullPointerException.
			obj.setOptions(d_option, val);
		}

		@Override
		public Object get(IObstruction obj) {
			return obj.getOptions(d_option);
		}
	}
}
