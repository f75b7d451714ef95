/*
 * Declares the steering contract for an agent: building a seek curve (which may throw
 * LostException), steering along it with a location rejector, reacting to door crossings, and
 * exposing path following and a time limit.
 */
package inferno.sim.steering;

import inferno.geom.SeekCurve;
import inferno.sim.DoorQueue;
import inferno.sim.KB;
import inferno.sim.OccAgent;

import java.util.function.Predicate;

/** Implements agent steering behavior */
public interface ISteeringBehavior
{
  void doorCrossed(double t, OccAgent oa, DoorQueue door);
  SeekCurve generateSeekCurve(KB kb, OccAgent oa) throws LostException;
  Steer steer(KB kb, OccAgent oa, SeekCurve initialCurve, Predicate<OccAgent> locationRejector);
  PathFollow getPathFollow(OccAgent oa);
  double getTimeLimit(KB kb, OccAgent oa);
}
