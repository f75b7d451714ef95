package inferno.data2.ai;

/**
 * Order for AssistOccupantsGoal. 
 *
 */
public enum AssistOccupantsOrder { 
	
	/** use input order */
	INPUT_PREFERENCE, 
	
	/** use distance (shortest first) */
	DISTANCE }
