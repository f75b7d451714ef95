/*
 * Event kinds for camera reset, results attach or detach, and selection changes.
 */
package results.api;

public enum Events {
	CAMERA_RESET,
	
	PATHFINDER_RESULTS_ATTACHED,
	PATHFINDER_RESULTS_DETACHED,

	FDS_RESULTS_ATTACHED,
	FDS_RESULTS_DETACHED,
	
	SELECTION_CHANGED, 

}
