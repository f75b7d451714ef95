package merlin.legacy.v0118.data.egress.agents;

import inferno.data2.ai.AssistedEvacTeam;

import java.io.Serializable;

/**
 * <strong>De</strong> serialization classes for occupant profile data.
 * 
 * <ul><li> <i><b>SERIALIZATION</b></i>
 * <ul>
 * <li>Does contain static {@link AssistedEvacRole#serialVersionUID}
 * </ul>
 * </ul>
 * 
 */
public class OccProfile
	{
	////////////////////////////////////////////////////////////////////////
	// 
	// SECTION: AssistedEvac
	// 
	////////////////////////////////////////////////////////////////////////
	
	/**
	 * Defines an occupant role regarding assisted evacuation. <strong>DE</strong> serialiation
	 */
	public static class AssistedEvacRole implements Serializable
		{
		//<editor-fold defaultstate="collapsed" desc=" SERIALIZATION ">
		public static final long serialVersionUID_old = 1541259293717479369L;
		/**
		 * Only serialVersionUID decides stream compatibility. The _old constant is an ordinary
		 * field that serialization ignores.
		 */
		public static final long serialVersionUID = -2393726934323289716L;
		//</editor-fold>
		
		public static final AssistedEvacRole NONE = new AssistedEvacRole(false,null);
		
		public Boolean d_requiresAssistance;
		public merlin.data.AssistedEvacTeam d_assistWithTeam;
		/**
		 * Deserialization does not run this initializer. A stream without this field leaves type
		 * null rather than NONE.
		 */
		public AssistedEvacTeam.AssistedEvacuationRoleType type = AssistedEvacTeam.AssistedEvacuationRoleType.NONE;
		
		private AssistedEvacRole(Boolean requiresAssistance, merlin.data.AssistedEvacTeam assistWithTeam)
			{
			d_requiresAssistance = requiresAssistance;
			d_assistWithTeam = assistWithTeam;
			// requiresAssistance is unboxed here, so null throws NullPointerException. Needing
			// assistance wins over having a team, and with neither the type stays NONE.
			if (requiresAssistance)
				type = AssistedEvacTeam.AssistedEvacuationRoleType.NEEDS_ASSISTANCE;
			else if (assistWithTeam != null)
				type = AssistedEvacTeam.AssistedEvacuationRoleType.ASSISTING;
			}
		}
	}
