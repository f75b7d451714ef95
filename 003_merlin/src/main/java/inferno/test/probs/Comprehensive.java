/*
 * Builds one large batch of test problems by crossing a fixed list of model files with three
 * movement modes. getTestProbs walks MODELS in order and adds an SFPE, a steering and a
 * steering-plus problem for each file, so the result is grouped by model. Every problem gets the
 * same settings, 300 and an AllExitedTest from 0 to 1200, whatever the model's own class uses.
 */
package inferno.test.probs;

import inferno.test.Prob;
import inferno.test.Tweaks;
import inferno.test.tests.TestUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Every model of the other problem classes, each run in SFPE, steering and steering-plus modes;
 * each run must see all occupants leave.
 */
public class Comprehensive {

	/**
	 * The array holds 65 file names, so the method returns 3 × 65 = 195 problems, and adding a
	 * model here needs no other change in this class.
	 */
	private static final String[] MODELS = {
		"stadiums.txt",
		"elevators.txt",
		"door_activation.txt",
		"oneway_doors.txt",
		"scripting.txt",
		"locally_quickest.txt",
		"dynamic_queuing.txt",
		"blockages.txt",
		"can_use_stairs.txt",
		"examples.txt",
		"flowrate.txt",
		"geometry.txt",
		"paths.txt",
		"speed_modifier.txt",
		"steering.txt",
		"stuck.txt",
		"sources.txt",
		"blocked_door.txt",
		"checks_other_room.txt",
		"cornering.txt",
		"counterflow.txt",
		"crowded_small_door.txt",
		"divided_door_revised.txt",
		"encounter.txt",
		"frustration.txt",
		"imo_01.txt",
		"imo_02.txt",
		"imo_03.txt",
		"imo_04.txt",
		"imo_05.txt",
		"imo_06.txt",
		"imo_07.txt",
		"imo_08.txt",
		"imo_09.txt",
		"imo_10.txt",
		"imo_11.txt",
		"joel.txt",
		"lecture_hall.txt",
		"mixed_sizes.txt",
		"multi_floor_stairwell.txt",
		"narrow_door.txt",
		"narrow_door2.txt",
		"sfpe1.txt",
		"sfpe2.txt",
		"side_room.txt",
		"stuck2.txt",
		"stuck3.txt",
		"stuck_door_queues.txt",
		"stuck_overcrowded.txt",
		"two_options.txt",
		"waypoint_vis.txt",
		"long_door_path.txt",
		"elevator_corner_touch.txt",
		"elevator_tower_stagger.txt",
		"long_door_tail_est.txt",
		"vehicles.txt",
		"assisted_evacuation.txt",
		"component_restrictions.txt",
		"component_capacity.txt",
		"movement_groups.txt",
		"change_behavior_tests.txt",
		"change_profile_tests.txt",
		"case49213.txt",
		"door_flow_rate.txt",
		"escalators.txt"
	};

	public static Collection<Prob> getTestProbs() {
		List<Prob> probs = new ArrayList<>();
		for (String model : MODELS) {
			for (Tweaks.ITweak tweak : new Tweaks.ITweak[] {Tweaks.SFPE_MODE, Tweaks.STEERING_MODE, Tweaks.STEERING_PLUS_MODE}) {
				// Unlike the per-model classes, this attaches no FlowLimitTest or DoorUnusedTest,
				// and it runs models in modes their own classes skip, such as SFPE for
				// encounter.txt.
				probs.add(new Prob(model, 300, tweak).setFinalTests(new TestUtil.AllExitedTest(0, 1200)));
			}
		}
		return probs;
	}
}
