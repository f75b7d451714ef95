package merlin.data.egress.elevators;

public interface ITimingModel {
	/**
	 * Default of 1.2 accel, 2.5 max speed, and 3.5 each to open and close the doors.
	 */
	ITimingModel DEF_MODEL = new AccelModel(1.2, 2.5, 3.5, 3.5);
	abstract class AModel implements ITimingModel {
		public final double openDoorTime;
		public final double closeDoorTime;
		public AModel(final double openTime, final double closeTime) {
			openDoorTime = openTime;
			closeDoorTime = closeTime;
		}
		@Override
		public double[] getOpenCloseTimes() {return new double[] {openDoorTime, closeDoorTime};}
	}
	public class AccelModel extends AModel {
		public final double accel;
		public final double maxVel;
		public AccelModel(final double accel, final double maxVel,
			final double openTime, final double closeTime)
		{
			super(openTime, closeTime);
			this.accel = accel;
			this.maxVel = maxVel;
		}
		@Override
		public double getTime(double dist) {
			// Split up into two equal distances
			dist *= 0.5;
			// Find time & distance to top
			final double tAccelToMaxVel = maxVel / accel;
			final double distAccelToMaxVel = 0.5 * accel * tAccelToMaxVel * tAccelToMaxVel;
			final double time;
			// If max velocity reached...
			if (dist > distAccelToMaxVel) {
				// Travel at const vel for the rest of the distance
				final double distLinear = dist - distAccelToMaxVel;
				final double tLinear = distLinear / maxVel;
				time = tLinear + tAccelToMaxVel;
			} //travel at max vel
			else
				// Else find time to cover the distance while accelerating
				// d = .5 * accel * time^2
				// --> time = sqrt (d / (.5 * accel))
				time = Math.sqrt(dist / (0.5 * accel));
			// Multiply by two for full distance
			return 2. * time;
		}
	} // AccelModel
	public class VelModel extends AModel {
		public final double vel;
		public VelModel(final double vel, final double openDoorTime, final double closeDoorTime) {
			super(openDoorTime, closeDoorTime);
			this.vel = vel;
		}
		@Override
		public double getTime(final double dist) {
			// A vel of zero gives infinity, or NaN when dist is also zero.
			return dist / vel;
		}
	} // VelModel
	public double getTime(double dist);
	public double[] getOpenCloseTimes();
} // Time Model Interface
