/*
 * Lists problem runs kept outside NightlyTests, building them on each call instead of storing them
 * in a static list. Most entries come from TestUtil.newTimedTest with a .pth path, an integer and
 * a decimal value. One entry uses newTimedTestSFPE, and the last builds a Prob directly with
 * interval checks.
 */
package inferno.test;

import inferno.test.tests.TestNoReentry;
import inferno.test.tests.TestUtil;

import java.util.Arrays;
import java.util.Collection;

/**
 * Problems held apart from the nightly suite.
 */
public class NightlyTestsPurgatory implements ITestSuite {
	
	/**
	 * Each call runs the factory calls again and wraps the results with Arrays.asList. The result
	 * is a fixed-size list: add or remove on it throws UnsupportedOperationException, while set
	 * still works.
	 */
	@Override
	public Collection<Prob> getTests() {
		// The leading folders of the paths appear in alphabetical order. The WaypointVis Prob is
		// built with new so that two TestNoReentry interval checks can be attached, each pairing a
		// name with a room name. The list holds whatever setIntervalTests returns.
		return Arrays.asList(
				TestUtil.newTimedTest("assisted_evacuation/ae-refuge_more_c.pth", 320, 1410.5),
				TestUtil.newTimedTest("assisted_evacuation/multi_stage_assist_waypoint.pth", 20, 497.3),
				TestUtil.newTimedTest("assisted_evacuation/stair_assist.pth", 10, 239.0),
				TestUtil.newTimedTest("assisted_evacuation/twoteamassist.pth", 20, 327.1),
				TestUtil.newTimedTest("door_activation/door_activation.pth", 10, 103.9),
				TestUtil.newTimedTest("dynamic_queuing/dynamic_queuing_counterflow2.pth", 500, 1327.28),
				TestUtil.newTimedTest("dynamic_queuing/dynamic_queuing_counterflow4.pth", 500, 686.28),
				TestUtil.newTimedTest("elevators/disabled_doors/disabled_doors.pth", 120, 706.03),
				TestUtil.newTimedTest("elevators/elevator-test-prob/elevators.pth", 10, 113.1),
				TestUtil.newTimedTest("elevators/floor_priority/floor_priority.pth", 60, 662.53),
				TestUtil.newTimedTest("elevators/funky_elevator/funkey_elevator.pth", 20, 393.03),
				TestUtil.newTimedTest("elevators/funky_elevator/funkey_elevator2.pth", 45, 821.4),
				TestUtil.newTimedTest("elevators/misc/split_level2.pth", 15, 319.7),
				TestUtil.newTimedTest("elevators/misc/split_level3.pth", 15, 338.78),
				TestUtil.newTimedTest("elevators/slanted/slanted.pth", 30, 714.28),
				TestUtil.newTimedTest("elevators/split_elevator/split_elevator.pth", 30, 660.4),
				TestUtil.newTimedTest("examples/Elevator Refuge Floor/elevator tower refuge floor.pth", 240, 487.0),
				TestUtil.newTimedTest("examples/Elevator Tower/elevator tower simpler no problems.pth", 120, 517.03),
				TestUtil.newTimedTest("examples/Elevator Tower/elevator tower simpler.pth", 120, 567.53),
				TestUtil.newTimedTest("locally_quickest/8_any.pth", 15, 125.78),
				TestUtil.newTimedTest("locally_quickest/Subway Low Detail.pth", 150, 342.0),
				TestUtil.newTimedTest("locally_quickest/dd1.pth", 10, 97.03),
				TestUtil.newTimedTest("locally_quickest/exit_pref2.pth", 10, 34.03),
				TestUtil.newTimedTest("oneway_doors/swap.pth", 56, 1012.78),
				TestUtil.newTimedTest("scripting/crowd_pushing/untitled11.pth", 10, 82.78), 
				TestUtil.newTimedTest("scripting/elevator/elevator.pth", 40, 662.8), 
				TestUtil.newTimedTest("scripting/misc/wait_dist.pth", 10, 196.5), 
				TestUtil.newTimedTest("scripting/room_filling/fill2.pth", 5, 68.78),
				TestUtil.newTimedTest("scripting/room_filling/long_refuge.pth", 20, 267.0),
				TestUtil.newTimedTest("scripting/room_filling/refuge_counterflow.pth", 50, 227.5),
				TestUtil.newTimedTest("scripting/sinks/sinks1.pth", 40, 387.7),
				TestUtil.newTimedTest("sources/noexit.pth", 40, 384.9),
				TestUtil.newTimedTest("stadiums/ArteVeldeStadionGent-Simplified-g01-e16.pth", 600, 525.8),
				TestUtil.newTimedTest("stadiums/merging_flow.pth", 45, 186.78),
				TestUtil.newTimedTestSFPE("stadiums/problem1d.pth", 600, 778.03),
				TestUtil.newTimedTest("stadiums/optim3-modif-01.pth", 4000, 1007.8),
				TestUtil.newTimedTest("steering/stuck_counterflow2.pth", 10, 29.03),
				TestUtil.newTimedTest("vehicles/wheelchairs-Getting Started.pth", 70, 194.78),
				new Prob("WaypointVis.pth", 60, Tweaks.STEERING_MODE).setIntervalTests(
						new TestNoReentry("RebelA", "Room00A"), 
						new TestNoReentry("RebelB", "Room00B")
						)
				);
	}

}
