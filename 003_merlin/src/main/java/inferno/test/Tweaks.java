/*
 * Defines named tweaks that switch the simulation between a density-driven flow mode and a
 * steering mode. Each tweak writes its settings into both a KB's params and a MerlinData's sim
 * params, through the two `ITweak` overloads. `SfpeMode` turns off inertia, steering and
 * collisions, derives speed and door flow from density, caps specific flow at 1.32 and enables
 * door queues. `SteeringMode` does the reverse, with unbounded flow. `SteeringPlusMode` keeps the
 * steering settings but adds the 1.32 cap and door queues.
 */
package inferno.test;

import inferno.sim.KB;

import merlin.data.MerlinData;

public class Tweaks
{
	public static ITweak SFPE_MODE = new SfpeMode();
	public static ITweak STEERING_MODE = new SteeringMode();
	public static ITweak STEERING_PLUS_MODE = new SteeringPlusMode();

    /**
     * These change nothing in either target but report the same label as the matching mode; for
     * example, `NOCHANGE_STEERING_FLOWLIMIT` prints STEERING-FSMAX.
     */
    public static final ITweak NOCHANGE_SFPE = new Unchanged(VariantId.SFPE);
    public static final ITweak NOCHANGE_STEERING = new Unchanged(VariantId.STEERING);
    public static final ITweak NOCHANGE_STEERING_FLOWLIMIT = new Unchanged(VariantId.STEERING_FLOWLIMIT);

    public enum VariantId
    {
        SFPE("SFPE"),
        STEERING("STEERING"),
        /**
         * Labels need not equal the constant names; every tweak's `toString` returns this label,
         * not `name()`.
         */
        STEERING_FLOWLIMIT("STEERING-FSMAX");

        private final String value;
        private VariantId(String value)
        {
            this.value = value;
        }
    }

    public static class Unchanged implements ITweak
    {
        private final VariantId d_variantId;

        public Unchanged(VariantId variantId)
        {
            d_variantId = variantId;
        }

        @Override
        public void tweak(MerlinData md)
        {
            // do nothing
        }

        @Override
        public void tweak(KB kb)
        {
            // do nothing
        }

        @Override
        public String toString()
        {
            return d_variantId.value;
        }
    };

	private static class SfpeMode implements ITweak
	{
		@Override
		public void tweak(KB kb)
		{
			kb.getParams().inertia = false;
			kb.getParams().vel_from_density = true;
			kb.getParams().reactive_steering = false;
			kb.getParams().handle_collisions = false;
			kb.getParams().door_flow_from_density = true;
			kb.getParams().specific_flowrate_max = 1.32;
			kb.getParams().dt_snapshot = 0.0;
		}

		@Override
		public void tweak(MerlinData md)
		{
			md.simParams.useDoorQueues = true;
		}

        @Override
        public String toString()
        {
            return VariantId.SFPE.value;
        }
	}
	
	private static class SteeringMode implements ITweak
	{
		@Override
		public void tweak(KB kb)
		{
			kb.getParams().inertia = true;
			kb.getParams().vel_from_density = false;
			kb.getParams().reactive_steering = true;
			kb.getParams().handle_collisions = true;
			kb.getParams().door_flow_from_density = false;
			kb.getParams().specific_flowrate_max = Double.POSITIVE_INFINITY;
			kb.getParams().dt_snapshot = 0.0;
		}

		@Override
		public void tweak(MerlinData md)
		{
			md.simParams.useDoorQueues = false;
		}

        @Override
        public String toString()
        {
            return VariantId.STEERING.value;
        }
	}

	private static class SteeringPlusMode extends SteeringMode
	{
		private SteeringPlusMode()
		{
			super();
		}

		@Override
		public void tweak(KB kb)
		{
			// The steering settings are applied first so that this flow cap overwrites their
			// infinite value; reversing the order would leave flow unbounded.
			super.tweak(kb);
			kb.getParams().specific_flowrate_max = 1.32;
		}

		@Override
		public void tweak(MerlinData md)
		{
			// This does not call super, so door queues end enabled rather than taking the steering
			// value of false.
			md.simParams.useDoorQueues = true;
		}

        @Override
        public String toString()
        {
            return VariantId.STEERING_FLOWLIMIT.value;
        }
	}


	//////////////////////////////////////////////////////////////////////
	// nested types
	//////////////////////////////////////////////////////////////////////
	
	public interface ITweak
	{
		void tweak(MerlinData md);
		void tweak(KB kb);
	}
}
