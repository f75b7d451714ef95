/*
 * Builds the nightly regression list once, when the class is first initialized, by joining the
 * problem lists of many problem groups. The static block appends each group's getTestProbs result
 * in a fixed order, so the list's order follows the order of the addAll calls below. getTests then
 * returns that one shared list, so every user of the suite sees the same Prob objects.
 */
package inferno.test;

import inferno.test.probs.AssistedEvacuation;
import inferno.test.probs.Blockages;
import inferno.test.probs.BlockedDoor;
import inferno.test.probs.CanUseStairs;
import inferno.test.probs.Case49213;
import inferno.test.probs.ChangeBehaviorTests;
import inferno.test.probs.ChangeProfileTests;
import inferno.test.probs.ChecksOtherRoom;
import inferno.test.probs.ComponentCapacity;
import inferno.test.probs.ComponentRestrictions;
import inferno.test.probs.Cornering;
import inferno.test.probs.Counterflow;
import inferno.test.probs.CrowdedSmallDoor;
import inferno.test.probs.DividedDoorRevised;
import inferno.test.probs.DoorActivation;
import inferno.test.probs.DoorFlowRate;
import inferno.test.probs.DynamicQueuing;
import inferno.test.probs.ElevatorCornerTouch;
import inferno.test.probs.ElevatorTowerStagger;
import inferno.test.probs.Elevators;
import inferno.test.probs.Encounter;
import inferno.test.probs.Escalators;
import inferno.test.probs.Examples;
import inferno.test.probs.Flowrate;
import inferno.test.probs.Frustration;
import inferno.test.probs.Geometry;
import inferno.test.probs.IMO_01;
import inferno.test.probs.IMO_02;
import inferno.test.probs.IMO_03;
import inferno.test.probs.IMO_04;
import inferno.test.probs.IMO_05;
import inferno.test.probs.IMO_06;
import inferno.test.probs.IMO_07;
import inferno.test.probs.IMO_08;
import inferno.test.probs.IMO_09;
import inferno.test.probs.IMO_10;
import inferno.test.probs.IMO_11;
import inferno.test.probs.Joel;
import inferno.test.probs.LectureHall;
import inferno.test.probs.LocallyQuickest;
import inferno.test.probs.LongDoorPath;
import inferno.test.probs.LongDoorTailEst;
import inferno.test.probs.MixedSizes;
import inferno.test.probs.MovementGroups;
import inferno.test.probs.MultiFloorStairwell;
import inferno.test.probs.NarrowDoor;
import inferno.test.probs.NarrowDoor2;
import inferno.test.probs.OnewayDoors;
import inferno.test.probs.Paths;
import inferno.test.probs.SFPE1;
import inferno.test.probs.SFPE2;
import inferno.test.probs.Scripting;
import inferno.test.probs.SideRoom;
import inferno.test.probs.Sources;
import inferno.test.probs.SpeedModifier;
import inferno.test.probs.Stadiums;
import inferno.test.probs.Steering;
import inferno.test.probs.Stuck;
import inferno.test.probs.Stuck2;
import inferno.test.probs.Stuck3;
import inferno.test.probs.StuckDoorQueues;
import inferno.test.probs.StuckOvercrowded;
import inferno.test.probs.TwoOptions;
import inferno.test.probs.Vehicles;
import inferno.test.probs.WaypointVis;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Nightly test suite.
 */
public class NightlyTests implements ITestSuite {
	
	/**
	 * Public, static and mutable: anything added to or removed from it, directly or through
	 * getTests, changes the suite for every later caller in the same JVM. Duplicates are kept, so
	 * a problem returned by two groups is listed twice.
	 */
	public static final List<Prob> TESTS = new ArrayList<>();
	static {
		// Each group's getTestProbs runs exactly once here. If one throws, class initialization
		// fails and NightlyTests cannot be used in that JVM.
		TESTS.addAll(Stadiums.getTestProbs());
		TESTS.addAll(Elevators.getTestProbs());
		TESTS.addAll(DoorActivation.getTestProbs());
		TESTS.addAll(OnewayDoors.getTestProbs());
		TESTS.addAll(Scripting.getTestProbs());
		TESTS.addAll(LocallyQuickest.getTestProbs());
		TESTS.addAll(DynamicQueuing.getTestProbs());
		TESTS.addAll(Blockages.getTestProbs());
		TESTS.addAll(CanUseStairs.getTestProbs());
		TESTS.addAll(Examples.getTestProbs());
		TESTS.addAll(Flowrate.getTestProbs());
		TESTS.addAll(Geometry.getTestProbs());
		TESTS.addAll(Paths.getTestProbs());
		TESTS.addAll(SpeedModifier.getTestProbs());
		TESTS.addAll(Steering.getTestProbs());
		TESTS.addAll(Stuck.getTestProbs());
		TESTS.addAll(Sources.getTestProbs());
		TESTS.addAll(BlockedDoor.getTestProbs());
		TESTS.addAll(ChecksOtherRoom.getTestProbs());
		TESTS.addAll(Cornering.getTestProbs());
		TESTS.addAll(Counterflow.getTestProbs());
		TESTS.addAll(CrowdedSmallDoor.getTestProbs());
		TESTS.addAll(DividedDoorRevised.getTestProbs());
		TESTS.addAll(Encounter.getTestProbs());
		TESTS.addAll(Frustration.getTestProbs());
		// The IMO_ groups go in numeric order from 01 to 11, so their problems sit next to each
		// other in the list.
		TESTS.addAll(IMO_01.getTestProbs());
		TESTS.addAll(IMO_02.getTestProbs());
		TESTS.addAll(IMO_03.getTestProbs());
		TESTS.addAll(IMO_04.getTestProbs());
		TESTS.addAll(IMO_05.getTestProbs());
		TESTS.addAll(IMO_06.getTestProbs());
		TESTS.addAll(IMO_07.getTestProbs());
		TESTS.addAll(IMO_08.getTestProbs());
		TESTS.addAll(IMO_09.getTestProbs());
		TESTS.addAll(IMO_10.getTestProbs());
		TESTS.addAll(IMO_11.getTestProbs());
		TESTS.addAll(Joel.getTestProbs());
		TESTS.addAll(LectureHall.getTestProbs());
		TESTS.addAll(MixedSizes.getTestProbs());
		TESTS.addAll(MultiFloorStairwell.getTestProbs());
		TESTS.addAll(NarrowDoor.getTestProbs());
		TESTS.addAll(NarrowDoor2.getTestProbs());
		TESTS.addAll(SFPE1.getTestProbs());
		TESTS.addAll(SFPE2.getTestProbs());
		TESTS.addAll(SideRoom.getTestProbs());
		TESTS.addAll(Stuck2.getTestProbs());
		TESTS.addAll(Stuck3.getTestProbs());
		TESTS.addAll(StuckDoorQueues.getTestProbs());
		TESTS.addAll(StuckOvercrowded.getTestProbs());
		TESTS.addAll(TwoOptions.getTestProbs());
		TESTS.addAll(WaypointVis.getTestProbs());
		// A group added at the end of this block lands at the end of the list, after every group
		// above it.
		TESTS.addAll(LongDoorPath.getTestProbs());
		TESTS.addAll(ElevatorCornerTouch.getTestProbs());
		TESTS.addAll(ElevatorTowerStagger.getTestProbs());
		TESTS.addAll(LongDoorTailEst.getTestProbs());
		TESTS.addAll(Vehicles.getTestProbs());
		TESTS.addAll(AssistedEvacuation.getTestProbs());
		TESTS.addAll(ComponentRestrictions.getTestProbs());
		TESTS.addAll(ComponentCapacity.getTestProbs());
		TESTS.addAll(MovementGroups.getTestProbs());
		TESTS.addAll(ChangeBehaviorTests.getTestProbs());
		TESTS.addAll(ChangeProfileTests.getTestProbs());
		TESTS.addAll(Case49213.getTestProbs());
		TESTS.addAll(DoorFlowRate.getTestProbs());
		TESTS.addAll(Escalators.getTestProbs());
	}

	/**
	 * Comprehensive's problems are not part of this suite; ComprehensiveTests supplies them.
	 */
	@Override
	public Collection<Prob> getTests() {
		// Returns the static list itself, not a copy, so a caller that sorts or filters it in
		// place changes the shared suite.
		return TESTS;
	}
}
