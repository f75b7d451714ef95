/*
 * Maps an older assisted-evacuation role enum onto the current one.
 */
package merlin.legacy.v0117.inferno.data2.ai;

import inferno.data2.ai.AssistedEvacTeam;

public class AssistedEvacuationData
	{
	////////////////////////////////////////////////////////////////////////
	//
	// CLASS Api: Public Interfaces
	//
	////////////////////////////////////////////////////////////////////////
	
	public enum AssistedEvacuationRoleType
		{
		ASSISTING,NEEDS_ASSISTANCE,NONE;

		public AssistedEvacTeam.AssistedEvacuationRoleType convert()
			{
			// Converts by position, so the current enum must keep the order ASSISTING,
			// NEEDS_ASSISTANCE, NONE; e.g. NONE, ordinal 2, maps to index 2.
			return AssistedEvacTeam.AssistedEvacuationRoleType.values()[ordinal()];
			}
		}
	}
