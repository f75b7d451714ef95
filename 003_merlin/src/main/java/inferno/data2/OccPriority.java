package inferno.data2;

import inferno.sim.OccAgent;

import java.util.function.Predicate;

/**
 * An OccPriority defines how occupant priorities are stored as a single double and
 * compared. The integer part of the value is the level; the fractional part holds
 * "sublevel" information that can be used for tie-breaking.
 */
@SuppressWarnings("WeakerAccess")
public class OccPriority
{
 /**
  * Integer.MAX_VALUE as the level with the largest allowed sublevel gives the top priority.
  */
 public static double HIGHEST = init (Integer.MAX_VALUE, 1);

 public static double init (int level, double conflictResolve) {
  // Keep a scale of 1 from running into the next interval
  if (conflictResolve == 1) {
   // With a scale of 1 the result would be level + 0.5, which raise would leave unchanged.
   conflictResolve -= 1e-9;
  }

  // The priority is held as a continuous double: comparisons first
  // compare the levels (as ints) and then tie-break with the fractional part.
  return level + conflictResolve * 0.5;
 }

 /**
  * Compare the <b>level</b> of two priorities. Returns a negative value if
  * <code>agg1</code> has the higher level, positive if <code>agg2</code> has.
  */
 public static int compareLevels (double agg1, double agg2) {
  // Reversed order, so a higher level sorts first in ascending comparators.
  return getLevel (agg2) - getLevel (agg1);
 }

 /**
  * Compare the priorities of two OccAgents. If the agents are in different levels,
  * comparison is based purely on those integer levels. When they are equal, resolution
  * is based on whether the priorities are raised and on the raised-priority filters.
  * 
  * @param occ1 First agent to compare
  * @param agg1 Priority of first agent
  * @param raisedPriorityFilter1 Agents the first agent takes precedence over on a tie
  * @param occ2 Second agent to compare
  * @param agg2 Priority of second agent
  * @param raisedPriorityFilter2 Agents the second agent takes precedence over on a tie
  * @return Negative value if agent 1 should preempt agent 2, positive if agent 2 should
  *         preempt agent 1, zero otherwise.
  */
 public static int compare (
  OccAgent occ1, double agg1, Predicate<OccAgent> raisedPriorityFilter1,
  OccAgent occ2, double agg2, Predicate<OccAgent> raisedPriorityFilter2
 ) {
  // First, compare integer levels since those come first
  int level1 = getLevel (agg1);
  int level2 = getLevel (agg2);
  if (level1 == level2) {
   // A value counts as raised when lower changes it, which means its fraction is at least 0.5.
   boolean lowered1 = OccPriority.lower (agg1) == agg1;
   boolean lowered2 = OccPriority.lower (agg2) == agg2;
   if (lowered1 == lowered2) {
    // same flags, so we don't know which one to preempt.
    return 0;
   }
   else {
    // If one has a raised priority, it may take precedence over the other
    if (lowered1) {
     // Agent 2 is raised; it preempts agent 1 only if its filter accepts agent 1, otherwise the
     // result is a tie.
     return raisedPriorityFilter2.test (occ1) ? 1 : 0;
    }
    else {
     return raisedPriorityFilter1.test (occ2) ? -1 : 0;
    }
   }

  }
  else {
   // Highest priority has to be first in a comparator's sort (i.e., negative)
   return (level2 - level1);
  }
 }

 private static <T> boolean contains (T[] vals, T val) {
  for (T v : vals) {
   if (v == val) {
    return true;
   }
  }

  return false;
 }

 /**
  * Compare priorities <em>without</em> accounting for levels.
  */
 public static int compareStrict (double agg1, double agg2) {
  // need integer result--careful, agent priorities might be equalish but not equal!
  return (int)Math.signum (agg2 - agg1);
 }

 /**
  * Returns a value >= <code>agg</code> raised by 0.5 within its level. If that would
  * reach the next level, <code>agg</code> is returned unchanged.
  */
 public static double raise (double agg) {
  // Example: 2.2 becomes 2.7; 2.6 stays 2.6, since 3.1 would cross into level 3.
  double ceil = Math.floor (agg) + 1;
  double newVal = agg + 0.5;
  return (newVal < ceil) ? newVal : agg;
 }

 /**
  * Returns a value <= <code>agg</code> lowered by 0.5 within its level. If that would
  * drop below the {@link #getLevel(double) level}, <code>agg</code> is returned unchanged.
  */
 public static double lower (double agg) {
  double floor = Math.floor (agg);
  double newVal = agg - 0.5;
  // Example: 2.7 becomes 2.2; 2.3 stays 2.3, since 1.8 would fall below level 2.
  return (newVal >= floor) ? newVal : agg;
 }

 /**
  * returns the integer level of a priority
  */
 public static int getLevel (double priority) {
  // The cast truncates toward zero, so negative priorities do not match Math.floor here.
  return (int)priority;
 }

 /**
  * Returns a value in the range [0,1] representing a sublevel.
  * 
  * @see #lower(double)
  * @see #raise(double)
  */
 public static double getScale (double priority) {
  // Raised values are first lowered, so the raise flag is removed and only the scale remains.
  priority = lower (priority);
  return (priority - Math.floor (priority)) * 2;
 }

 /**
  * A locally highest priority cannot be raised any further within its level.
  */
 public static boolean isLocallyHighest (double priority) {
  // True for any fraction of 0.5 or more, including every raised value.
  return raise (priority) == priority;
 }
}
